package com.zaltator;

/**
 * Shares the purchase with the selfie (after any SMS to a phone contact).
 */
public class SelfieShareTask extends WebAppRequestTask
{
    public SelfieShareTask(final ZaltatorWebApp plugin, final PrimaryActivity activity)
    {
        // This is the request name. The body is the flow state that WebRequests builds.
        super(plugin, activity, "selfie_share");
    }
}
