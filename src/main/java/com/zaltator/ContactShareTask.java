package com.zaltator;

/**
 * Shares the purchase with the selected Zaltator user.
 */
public class ContactShareTask extends WebAppRequestTask
{
    public ContactShareTask(final ZaltatorWebApp plugin, final PrimaryActivity activity)
    {
        // Differs from the base task only in the name contact_share.
        super(plugin, activity, "contact_share");
    }
}
