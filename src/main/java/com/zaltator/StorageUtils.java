package com.zaltator;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the Zaltator SDK keeps its settings and files.
 */
public class StorageUtils
{
    /**
     * This file is kept apart from NotificationsEngine's preferences file.
     */
    private static final String PREFERENCES_NAME = "com.zaltator";

    public static SharedPreferences getPreferences(final Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The folder of the app icon, the screenshot and the sharing apps' icons
     */
    public static File getStorageDir(final Context context)
    {
        // The system may clear the cache. The files are written again when flows start.
        return context.getCacheDir();
    }
}
