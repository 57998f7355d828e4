package com.zaltator;

/**
 * Marks the status screen ready; the answer holds the purchase's paid state.
 */
public class StatusReadyTask extends WebAppRequestTask
{
    public StatusReadyTask(final ZaltatorWebApp plugin)
    {
        // The cast requires the plug-in's activity to be a PrimaryActivity.
        super(plugin, (PrimaryActivity) plugin.cordova.getActivity(), "status");
    }
}
