/*
 * Provides a settings action that does nothing and an all-files-access check that always returns
 * true.
 */
package ru.gardavex.starline_master.util;

import android.content.Context;

public class StorageWrapper 
{
    private static final String LOG_TAG = "StorageWrapper.java";

    public void showSettings(Context context)
    {
    }

    public static boolean isAllFilesAccessEnabled(Context context)
    {
        return true;
    }
}
