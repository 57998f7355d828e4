package com.zaltator;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CordovaPlugin;

/**
 * Ends the plug-in's activity with a result; run on the main thread. A result intent also carries
 * the activity's start extras (the result's own extras win), so the caller gets its values back.
 */
public class SetResultRunnable implements Runnable
{
    private final CordovaPlugin plugin;
    private final Intent intent;
    private final int resultCode;

    public SetResultRunnable(final CordovaPlugin plugin, final Intent intent, final int resultCode)
    {
        this.plugin = plugin;
        this.intent = intent;
        this.resultCode = resultCode;
    }

    public void run()
    {
        final Activity activity = plugin.cordova.getActivity();
        Intent result = null;
        // Without an intent, the caller gets the result code with null data.
        if (intent != null)
        {
            result = new Intent().putExtras(activity.getIntent()).putExtras(intent);
        }
        // setResult must come before finish for the result to reach the caller.
        activity.setResult(resultCode, result);
        activity.finish();
    }
}
