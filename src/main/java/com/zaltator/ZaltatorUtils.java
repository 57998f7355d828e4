/*
 * Static helpers that turn a drawable into a bitmap, check whether this package holds a
 * permission, and write a bitmap into StorageUtils' storage folder. Writing a file never throws to
 * the caller.
 */
package com.zaltator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Small helpers of the SDK.
 */
class ZaltatorUtils
{
    static Bitmap drawableToBitmap(final Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            // Returns the drawable's own backing bitmap without drawing anything.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a color drawable, report -1. Math.max turns
        // that into a 1x1 bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing. Otherwise the drawable keeps its default empty bounds
        // and draws nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    static boolean hasPermission(final Context context, final String permission)
    {
        // Checks the grant for this package by name rather than for the calling process.
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the bitmap as that file of StorageUtils.getStorageDir; a failure is only logged.
     */
    static void saveBitmap(final Context context, final Bitmap bitmap, final String fileName, final Bitmap.CompressFormat format)
    {
        try
        {
            final FileOutputStream out = new FileOutputStream(new File(StorageUtils.getStorageDir(context), fileName));
            try
            {
                // The quality of 90 only matters for JPEG. PNG is lossless and ignores it.
                bitmap.compress(format, 90, out);
            }
            finally
            {
                // The stream is closed even when compress throws, and that exception then reaches
                // the outer catch.
                out.close();
            }
        }
        catch (Exception e)
        {
            MyLog.logError("ZaltatorUtils: could not save " + fileName, e);
        }
    }
}
