/*
 * Shares a file through a chooser that lists other apps but not this one. sendFile converts the
 * path into a FileProvider content URI, builds an ACTION_SEND intent with a MIME type and URI
 * grant flags, and hands it to createCustomChooserAndStartActivity. That method turns every
 * matching app into its own targeted intent, sorted by label. Both methods return false on each
 * failure path and true only after the chooser is started from the Qt activity.
 */
package ru.gardavex.starline_master.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.qtproject.qt5.android.QtNative;

public class ShareUtils {
    /**
     * getUriForFile throws IllegalArgumentException for files outside the paths configured for
     * this authority, and sendFile catches that.
     */
    private static String AUTHORITY = "ru.gardavex.starline_master.fileprovider";
    private static final String LOG_TAG = "ShareUtils.java";

    protected ShareUtils() {}

    public static boolean createCustomChooserAndStartActivity(Intent sendIntent, String title, Uri uri) {
        Context context = QtNative.activity();

        PackageManager packageManager = context.getPackageManager();
        // A null result means no app can handle the send intent at all.
        if (packageManager.resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            Log.w(LOG_TAG, "PackageManager cannot resolve Activity");
            return false;
        }

        List<ResolveInfo> resolvedAppInfoList = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolvedAppInfoList.isEmpty()) {
            Log.w(LOG_TAG, "AppInfoList.isEmpty");
            return false;
        }

        Log.d(LOG_TAG, "AppInfoList: " + resolvedAppInfoList.size());

        Collections.sort(resolvedAppInfoList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                // Labels are compared case-insensitively, so "drive" sorts before "Gmail".
                return a.loadLabel(packageManager).toString().compareToIgnoreCase(b.loadLabel(packageManager).toString());
            }
        });

        List<Intent> intentList = new ArrayList<>();
        for (ResolveInfo app: resolvedAppInfoList) {
            String packageName = app.activityInfo.packageName;

            // Skip this app so it never offers to share with itself.
            if (packageName.equals(context.getPackageName()))
                continue;

            // Copying keeps the stream, type and flags of the send intent for each target.
            Intent intent = new Intent(sendIntent);
            intent.setPackage(packageName);

            intentList.add(intent);
        }

        if (intentList.isEmpty()) {
            Log.w(LOG_TAG, "TargetedIntents.isEmpty");
            return false;
        }

        // The last target becomes the chooser's main intent and the rest go in as initial intents;
        // with targets A, B, C, C is primary and A, B are extras.
        Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), title);

        if (intentList.isEmpty()) {
            Log.d(LOG_TAG, "Only one Intent left for Chooser");
        } else {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        // Checking resolution first avoids an ActivityNotFoundException from startActivity.
        if (chooserIntent.resolveActivity(QtNative.activity().getPackageManager()) != null) {
            QtNative.activity().startActivity(chooserIntent);
            return true;
        }

        Log.w(LOG_TAG, "Chooser Intent not resolved. Should never happen");

        return false;
    }

    public static boolean sendFile(String filePath, String title) {
        if (QtNative.activity() == null) {
            Log.w(LOG_TAG, "Main Activity is null!");
            return false;
        }

        Intent sendIntent = ShareCompat.IntentBuilder.from(QtNative.activity()).getIntent();
        sendIntent.setAction(Intent.ACTION_SEND);

        Uri fileUri = null;

        File file = new File(filePath);
        try {
            fileUri = FileProvider.getUriForFile(QtNative.activity(), AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "SendFile - cannot be shared: " + filePath);
            e.printStackTrace();
            return  false;
        }

        Log.d(LOG_TAG, "SendFile: " + fileUri.toString());

        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        String mimeType = getMimeType(filePath);
        if (mimeType == null || mimeType.isEmpty()) {
            ContentResolver resolver = QtNative.activity().getContentResolver();
            mimeType = resolver.getType(fileUri);
            Log.d(LOG_TAG, "SendFile guessed mimeType:" + mimeType);
        } else {
            Log.d(LOG_TAG, "SendFile mimeType: " + mimeType);
        }

        sendIntent.setType(mimeType);
        // The grants let the chosen app read and write the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return createCustomChooserAndStartActivity(sendIntent, title, fileUri);
    }

    private static String getMimeType(String path) {
        if (path == null || path.isEmpty())
            return "";

        if (path.endsWith(".bin"))
            return "application/octet-stream";

        if (path.endsWith(".zip"))
            return "application/zip";

        return "*/*";
    }
}
