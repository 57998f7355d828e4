package com.zaltator;

/**
 * One request of the web app to the Zaltator server, run on the plug-in's thread pool: the
 * server's answer, or the failure, goes to the plug-in's kept callback.
 */
abstract class WebAppRequestTask implements Runnable
{
    private final ZaltatorWebApp plugin;
    private final PrimaryActivity activity;
    private final String name;

    WebAppRequestTask(final ZaltatorWebApp plugin, final PrimaryActivity activity, final String name)
    {
        this.plugin = plugin;
        this.activity = activity;
        this.name = name;
    }

    public void run()
    {
        try
        {
            plugin.callbackContext.success(WebRequestManager.getInstance(activity)
                    .send(WebRequests.createRequest(activity, name)).get());
        }
        catch (Exception e)
        {
            MyLog.logError("ZaltatorWebApp: " + name + " request failed", e);
            plugin.callbackContext.error(e.getMessage());
        }
    }
}
