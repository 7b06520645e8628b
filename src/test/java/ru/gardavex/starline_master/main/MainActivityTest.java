/*
 * Launches MainActivity under Robolectric with file, content and plain intents and checks what
 * reaches NativeSide. An intent given at launch waits until checkPendingIntents is called with a
 * working directory. A content document with no file path is copied there first, unless its
 * reported size is too large. An intent that arrives while the activity runs is opened at once.
 */
package ru.gardavex.starline_master.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import ru.gardavex.starline_master.stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File workingDir;

    @Before
    public void setUp() throws Exception {
        NativeSide.CALLS.clear();
        // These flags are static and outlive each test, so they are reset before every launch.
        MainActivity.hasInstance = false;
        MainActivity.isInitialized = false;
        MainActivity.isIntentPending = false;
        workingDir = temp.newFolder("work");
        // Registers block counts for external storage in ShadowStatFs, so any StatFs query on it
        // reads these figures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void fileIntentAtLaunchIsOpenedOnceNativeSideAsks() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/car.slc"))).get();
        // Launching alone reports nothing.
        assertEquals(Collections.emptyList(), NativeSide.CALLS);

        activity.checkPendingIntents(workingDir.getPath());

        // A file URI is passed on as its path.
        assertEquals(Arrays.asList("openInputFile(/sdcard/Download/car.slc)"), NativeSide.CALLS);
    }

    /** Answers for a document that has a name and a size but no file path. */
    public static class DocumentProvider extends ContentProvider {
        /**
         * Served by openFile; its length need not match reportedSize, so a large size can be
         * tested with one byte.
         */
        File content;
        long reportedSize;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Files.FileColumns.DATA});
            // DATA is null, so the activity gets no file path and must read the content through
            // openFile; the display name is the URI's last segment.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), reportedSize, null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private DocumentProvider document(byte[] bytes, long reportedSize) throws Exception {
        DocumentProvider provider = Robolectric.setupContentProvider(DocumentProvider.class, "docs");
        provider.content = temp.newFile();
        Files.write(provider.content.toPath(), bytes);
        provider.reportedSize = reportedSize;
        return provider;
    }

    @Test
    public void contentWithoutFilePathIsCopiedIntoWorkingDir() throws Exception {
        byte[] bytes = "settings".getBytes();
        document(bytes, bytes.length);
        File old = new File(workingDir, "old.bin");
        // A file already in the working directory, which shows that it is removed when a document
        // is copied in.
        Files.write(old.toPath(), bytes);

        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/1/car.slc"))).get();
        activity.checkPendingIntents(workingDir.getPath());

        // The copy takes the display name, car.slc, and its bytes match the document's.
        File copy = new File(workingDir, "car.slc");
        assertEquals(Arrays.asList("openInputFile(" + copy.getPath() + ")"), NativeSide.CALLS);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertFalse(old.exists());
    }

    @Test
    public void contentOverHundredMegabytesGivesDiskSizeError() throws Exception {
        // 104857601 is 100 × 1048576 + 1, one byte over the limit in the test's name; only the
        // reported size counts, since the content is one byte.
        document(new byte[1], 104857601L);

        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/1/car.slc"))).get();
        activity.checkPendingIntents(workingDir.getPath());

        // The error takes the place of the open, and no openInputFile call follows.
        assertEquals(Arrays.asList("showActivityError(-1)"), NativeSide.CALLS);
    }

    @Test
    public void newIntentWhileRunningIsOpenedAtOnceAndOneWithoutActionIgnored() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // The first check after an ACTION_MAIN launch finds nothing to open.
        controller.get().checkPendingIntents(workingDir.getPath());
        controller.newIntent(new Intent());
        assertEquals(Collections.emptyList(), NativeSide.CALLS);

        // Arrives while running and after the check, so it is opened without another
        // checkPendingIntents call.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/car.frc")));

        assertEquals(Arrays.asList("openInputFile(/sdcard/car.frc)"), NativeSide.CALLS);
    }
}
