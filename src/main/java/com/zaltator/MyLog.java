/*
 * Every method writes under the tag "Zaltator"; log, d and debug all write at debug level, and the
 * error methods pass the exception along so that its stack trace is logged too.
 */
package com.zaltator;

import android.util.Log;

/**
 * Zaltator SDK logging over android.util.Log, under one tag.
 */
public class MyLog
{
    private static final String TAG = "Zaltator";

    public static void log(final String message)
    {
        Log.d(TAG, message);
    }

    public static void d(final String message)
    {
        Log.d(TAG, message);
    }

    public static void debug(final String message)
    {
        Log.d(TAG, message);
    }

    public static void info(final String message)
    {
        Log.i(TAG, message);
    }

    public static void warn(final String message)
    {
        Log.w(TAG, message);
    }

    public static void error(final String message, final Exception e)
    {
        Log.e(TAG, message, e);
    }

    public static void logError(final String message, final Exception e)
    {
        Log.e(TAG, message, e);
    }

    public static void logException(final String message, final Exception e, final String detail)
    {
        // Example: logException("Upload failed", e, "code 3") logs "Upload failed (code 3)" with
        // e's stack trace.
        Log.e(TAG, message + " (" + detail + ")", e);
    }
}
