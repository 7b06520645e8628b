/*
 * Receives file-open intents for a Qt Android app, turns each into a local file path and passes
 * that path to native code through openInputFile. Intents that arrive before checkPendingIntents
 * has run are only marked with isIntentPending, then handled once the working directory is known.
 * Content URIs are resolved from the MediaStore data column, by rewriting the URI path, or by
 * copying the stream into the working directory after a size check. A failed size check sets
 * activityError, which processIntent reports through showActivityError. State is kept in static
 * fields, and onDestroy and exitActivity end the whole process.
 */
package ru.gardavex.starline_master.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    private final String LOG_TAG = "MainActivity.java";
    /**
     * Set by the first onCreate; any later onCreate sees it true and ends the process through
     * onDestroy.
     */
    public static boolean hasInstance = false;
    public static boolean isInitialized = false;
    /**
     * True while an intent with an action is stored but not yet processed; checkPendingIntents
     * clears it when it handles that intent.
     */
    public static boolean isIntentPending = false;
    /**
     * Stored in activityError when the source is larger than the free space or than maxFileSize.
     */
    public final int ERROR_DISK_SIZE = -1;
    /**
     * Reset to 0 at the start of each ACTION_VIEW; a nonzero value after path resolution fails is
     * passed to showActivityError.
     */
    public static int activityError = 0;
    /**
     * Empty until checkPendingIntents runs; temp copies are written here, and its regular files
     * are deleted before each copy.
     */
    public static String workingDirPath = "";
    /**
     * 104857600 bytes is 100 × 1024 × 1024, the largest source createTempCopyFile will copy.
     */
    private final long maxFileSize = 104857600; // 100Mb

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "Create MainActivity");

        if (hasInstance)
        {
            // onDestroy calls System.exit, so a second activity stops the whole process, not just
            // itself.
            onDestroy();
            return;
        }

        hasInstance = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                // Only intents with an action are marked pending; processIntent later ignores
                // every action except ACTION_VIEW.
                setIntent(intent);
                Log.d(LOG_TAG, "Input Action - " + action);
                isIntentPending = true;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(LOG_TAG, "MainActivity destroy");
        // super.onDestroy is never reached; exiting also stops the native side running in this
        // process.
        System.exit(0);
    }

    public void exitActivity()
    {
        Log.d(LOG_TAG, "Exit MainActivity");
        System.exit(0);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Log.d(LOG_TAG, "Detected new intent");

        String action = intent.getAction();
        String scheme = intent.getScheme();
        String mimeType = intent.getType();
        String dataString = intent.getDataString();

        // processIntent reads getIntent(), so storing the newest intent here means a later intent
        // replaces one that is still pending.
        setIntent(intent);
        Log.d(LOG_TAG, "File intent detected: " + " Action - " + action + ", Data - " + dataString + ", MimeType - " + mimeType + ", Scheme - " + scheme);

        if (isInitialized)
        {
            processIntent();
        }
        else
        {
            isIntentPending = true;
        }
    }

    /**
     * Until this runs, workingDirPath is empty and onNewIntent only marks intents pending;
     * afterwards onNewIntent processes them at once.
     */
    public void checkPendingIntents(String workingDir)
    {
        workingDirPath = workingDir;
        Log.d(LOG_TAG, "Working directory - " + workingDirPath);

        isInitialized = true;
        Log.d(LOG_TAG, "Allow load start file");
        if (isIntentPending)
        {
            if (getIntent() != null)
            {
                isIntentPending = false;
                processIntent();
            }
        }
    }

    private void processIntent()
    {
        Log.d(LOG_TAG, "Start ProcessIntent");
        String action = getIntent().getAction();
        String inputFilePath;

        if (!Intent.ACTION_VIEW.equals(action))
        {
            Log.d(LOG_TAG, "Intent unknown action - " + action);
        }
        else // Процесс открытия файла
        {
            activityError = 0;
            inputFilePath = getRealFilePath();
            // A null or empty path skips opening; an error is shown only if createTempCopyFile set
            // activityError along the way.
            if (inputFilePath != null && !inputFilePath.isEmpty())
            {
                Log.d(LOG_TAG, "Intent filePath - " + inputFilePath);
                openInputFile(inputFilePath);
            }
            else
            {
                Log.d(LOG_TAG, "FilePath is NULL ");
                if (activityError != 0)
                {
                    showActivityError(activityError);
                }
            }
        }
    }

    private String getRealFilePath()
    {
        Uri uri = getIntent().getData();
        if (uri == null)
        {
            Log.d(LOG_TAG, "Not found uri");
            return null;
        }

        Log.d(LOG_TAG, "Get real file path");
        String inputFilePath = null;

        String dataString = getIntent().getDataString();

        if("content".equalsIgnoreCase(uri.getScheme()))
        {
            // Any query failure is caught and leaves inputFilePath null, so the fallback below
            // still runs.
            String[] projection = { MediaStore.Files.FileColumns.DATA };

            Cursor cursor = null;
            try
            {
                cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    inputFilePath = cursor.getString(column_index);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else if("file".equalsIgnoreCase(uri.getScheme()))
        {
            inputFilePath = uri.getPath();
        }
        if (inputFilePath == null)
        {
            // dataString is the whole URI string, so these extensions can match anywhere in it,
            // not just at the end.
            if (dataString.contains(".slc") || dataString.contains(".bin") || dataString.contains(".frc"))
            {
                String uriPath = uri.getPath();
                if (uriPath.contains("/media"))
                {
                    // Example: "/media/external/a.slc" becomes
                    // "/storage/emulated/0/external/a.slc" and is then kept from "/storage" on.
                    uriPath = uriPath.replace("/media", "/storage/emulated/0");
                }
                if (uriPath.contains("/storage"))
                {
                    // Drops any prefix before "/storage"; for example "/root/storage/x.bin"
                    // becomes "/storage/x.bin".
                    inputFilePath = uriPath.substring(uriPath.indexOf("/storage"), uriPath.length());
                }
                else
                {
                    inputFilePath = createTempCopyFile(uri);
                }
            }
        }

        if (inputFilePath != null)
            Log.d(LOG_TAG, "Result FILE PATH ---->" + inputFilePath);

        return inputFilePath;
    }

    // Create temporary copy parsing file
    public String createTempCopyFile(Uri uri)
    {
        ContentResolver resolver = getContentResolver();
        InputStream is = null;

        try
        {
            is = resolver.openInputStream(uri);
            if (is == null)
            {
                return null;
            }
            String fileName = getContentName(resolver, uri);
            if (fileName != null)
            {
                // getName keeps only the last path element, so a display name cannot point the
                // copy outside workingDirPath.
                fileName = new File(fileName).getName();
                if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
                {
                    is.close();
                    return null;
                }
            }
            if (is != null)
            {
                // delete old copies of input files
                File dirFiles = new File(workingDirPath);
                // Only regular files are removed, so at most one copy lives in the directory at a
                // time and subdirectories stay.
                File[] listFiles = dirFiles.listFiles();
                for (File f: listFiles)
                    if (f.isFile())
                        f.delete();

                Log.d(LOG_TAG, "Create temp file");

                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

                // Free bytes are free blocks times block size; for example 1000 blocks of 4096
                // bytes give 4096000.
                long availableSpace = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong());

                Log.d(LOG_TAG, "Available space in device - " + availableSpace);

                long necessarySpace = getRealSizeFromUri(uri);

                Log.d(LOG_TAG, "Necessary space for file - " + necessarySpace);

                // Either limit rejects the copy; a 150 MB source is refused even with 2 GB free.
                if (necessarySpace > availableSpace || necessarySpace > maxFileSize)
                {
                    Log.d(LOG_TAG, "Not enough disk space!");
                    activityError = ERROR_DISK_SIZE;
                    is.close();
                    return null;
                }

                String file = workingDirPath + "/" + fileName;
                File destFile = new File(file);
                Log.d(LOG_TAG, "Create temp file - " + file);

                OutputStream os = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1024-byte chunks until read returns a value that is not positive,
                // which ends the stream.
                while ((read = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, read);
                }

                os.close();
                is.close();
                // The returned absolute path becomes the inputFilePath handed to openInputFile.
                return file;
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Every exception ends here with null; activityError keeps whatever value it already had.
        return null;
    }

    // Get file name from uri
    public String getContentName(ContentResolver resolver, Uri uri)
    {
        // All columns are queried and only the first row is read; null is returned when no
        // DISPLAY_NAME column exists.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0)
        {
            String name = cursor.getString(nameIndex);
            cursor.close();
            return name;
        }
        else
        {
            cursor.close();
            return null;
        }
    }

    // Get file size from uri
    private long getRealSizeFromUri(Uri inputUri)
    {
        Cursor returnCursor = null;
        String sizeFile = "";
        try
        {
            String[] projection = { OpenableColumns.SIZE };
            returnCursor = getContentResolver().query(inputUri, projection, null, null, null);
            // The size column is read as a string and parsed in base 10; any exception goes to the
            // caller, createTempCopyFile, which catches it and returns null.
            int indexId = returnCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
            returnCursor.moveToFirst();

            sizeFile = returnCursor.getString(indexId);
            return Long.parseLong(sizeFile, 10);
        }
        finally
        {
            if (returnCursor != null)
            {
                returnCursor.close();
            }
        }
    }

    /**
     * Both methods are implemented in native code; openInputFile receives the resolved path and
     * showActivityError receives the activityError code.
     */
    public static native void openInputFile(String filePath);
    public static native void showActivityError(int errorNumber);
}
