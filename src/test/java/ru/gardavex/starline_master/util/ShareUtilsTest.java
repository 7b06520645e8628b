/*
 * Tests ShareUtils.sendFile with a live MainActivity under Robolectric. Intent filters registered
 * on the shadow package manager stand for a mail app, this app and the system chooser, and the
 * test reads back the chooser intent the activity started. A file under the app's files directory
 * must be offered as a content URI of the app's FileProvider, with read permission and a MIME type
 * from its extension, and only the mail app as target. With no target, or a path outside the
 * provider's roots, sendFile must return false.
 */
package ru.gardavex.starline_master.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import ru.gardavex.starline_master.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read for the life of the process, and each test has a
        // data directory of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The flag is static and would keep a previous test's value, so it is reset before each
        // activity is built.
        MainActivity.hasInstance = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
    }

    /** An activity that takes intents of that action, as an installed app or the system has. */
    private void handles(String action, ComponentName activity) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents resolved for starting an activity must match CATEGORY_DEFAULT, so each
        // filter carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_SEND)) {
            // Any type is accepted, so the same filter takes both application/octet-stream and
            // application/zip.
            filter.addDataType("*/*");
        }
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    private void installMailAndChooser() throws Exception {
        handles(Intent.ACTION_SEND, new ComponentName("com.example.mail", "com.example.mail.Compose"));
        // MainActivity also takes ACTION_SEND, so the check that this app is left out of the
        // chooser has something to exclude.
        handles(Intent.ACTION_SEND, new ComponentName(activity.getPackageName(), MainActivity.class.getName()));
        handles(Intent.ACTION_CHOOSER, new ComponentName("android", "com.android.internal.app.ChooserActivity"));
    }

    private Intent share(String name) {
        File file = new File(activity.getFilesDir(), name);
        // The file is never created, so sendFile is tested on the path alone.
        assertTrue(ShareUtils.sendFile(file.getPath(), "Send"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // This app is left out, so the mail app is the only target.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void fileUnderAppFilesIsOfferedThroughTheProvider() throws Exception {
        installMailAndChooser();

        Intent send = share("log.bin");

        assertEquals("com.example.mail", send.getPackage());
        // A file directly under getFilesDir() maps to the provider root named files, followed by
        // its file name.
        assertEquals(Uri.parse("content://ru.gardavex.starline_master.fileprovider/files/log.bin"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/octet-stream", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The type follows the extension: .bin gives application/octet-stream and .zip gives
        // application/zip.
        assertEquals("application/zip", share("logs.zip").getType());
    }

    @Test
    public void nothingToSendToOrPathOutsideProviderGivesFalse() throws Exception {
        String path = new File(activity.getFilesDir(), "log.bin").getPath();
        // No handlers are registered yet, so nothing takes ACTION_SEND and sendFile returns false
        // even for a path under the files directory.
        assertFalse(ShareUtils.sendFile(path, "Send"));

        installMailAndChooser();
        // With handlers present, a path outside every provider root still gives false, and it does
        // not raise the exception that FileProvider.getUriForFile throws for such a path.
        assertFalse(ShareUtils.sendFile("/data/other/log.bin", "Send"));
    }
}
