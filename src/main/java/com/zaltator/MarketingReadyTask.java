package com.zaltator;

/**
 * Marks the marketing screen ready; the answer holds the purchase's paid state.
 */
public class MarketingReadyTask extends WebAppRequestTask
{
    public MarketingReadyTask(final ZaltatorWebApp plugin)
    {
        // The Cordova activity must be a PrimaryActivity, or the cast throws.
        super(plugin, (PrimaryActivity) plugin.cordova.getActivity(), "marketing");
    }
}
