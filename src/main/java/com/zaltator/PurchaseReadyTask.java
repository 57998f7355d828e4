package com.zaltator;

/**
 * The web app is ready for the purchase: creates it on the server (PrimaryActivity.PurchaseTask,
 * with its retries) and tells the plug-in's kept callback whether it was created.
 */
public class PurchaseReadyTask implements Runnable
{
    private final ZaltatorWebApp plugin;

    public PurchaseReadyTask(final ZaltatorWebApp plugin)
    {
        this.plugin = plugin;
    }

    public void run()
    {
        final PrimaryActivity activity = (PrimaryActivity) plugin.cordova.getActivity();
        try
        {
            if (activity.new PurchaseTask().execute(false).get())
            {
                plugin.callbackContext.success();
                return;
            }
        }
        catch (Exception e)
        {
            MyLog.logError("PurchaseReadyTask: purchase task failed", e);
        }
        plugin.callbackContext.error("Purchase not created");
    }
}
