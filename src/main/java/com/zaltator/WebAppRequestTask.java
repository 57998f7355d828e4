package com.zaltator;

import org.apache.cordova.CallbackContext;

/**
 * One request of the web app to the Zaltator server, run on the plug-in's thread pool: the
 * server's answer, or the failure, goes to the plug-in's callback kept when the task was made.
 */
abstract class WebAppRequestTask implements Runnable
{
    private final CallbackContext callbackContext;
    private final PrimaryActivity activity;
    private final String name;

    WebAppRequestTask(final ZaltatorWebApp plugin, final PrimaryActivity activity, final String name)
    {
        this.callbackContext = plugin.callbackContext;
        this.activity = activity;
        this.name = name;
    }

    public void run()
    {
        try
        {
            // The request is built at run time, so it carries the flow state of that moment. get()
            // blocks this pool thread.
            callbackContext.success(WebRequestManager.getInstance(activity)
                    .send(WebRequests.createRequest(activity, name)).get());
        }
        catch (Exception e)
        {
            MyLog.logError("ZaltatorWebApp: " + name + " request failed", e);
            // The message may be null.
            callbackContext.error(e.getMessage());
        }
    }
}
