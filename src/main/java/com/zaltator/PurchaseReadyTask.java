package com.zaltator;

import org.apache.cordova.CallbackContext;

/**
 * The web app is ready for the purchase: creates it on the server (PrimaryActivity.PurchaseTask,
 * with its retries) and tells the plug-in's callback, kept when the task was made, whether it was
 * created.
 */
public class PurchaseReadyTask implements Runnable
{
    private final ZaltatorWebApp plugin;
    private final CallbackContext callbackContext;

    public PurchaseReadyTask(final ZaltatorWebApp plugin)
    {
        this.plugin = plugin;
        // The callback is taken now, so the answer goes to this call's callback even if the
        // plug-in's callbackContext is replaced meanwhile.
        this.callbackContext = plugin.callbackContext;
    }

    public void run()
    {
        final PrimaryActivity activity = (PrimaryActivity) plugin.cordova.getActivity();
        try
        {
            // get() blocks the running thread through all of PurchaseTask's retries.
            if (activity.new PurchaseTask().execute(false).get())
            {
                callbackContext.success();
                return;
            }
        }
        catch (Exception e)
        {
            MyLog.logError("PurchaseReadyTask: purchase task failed", e);
        }
        callbackContext.error("Purchase not created");
    }
}
