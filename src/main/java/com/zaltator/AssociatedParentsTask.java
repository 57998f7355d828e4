package com.zaltator;

/**
 * Asks for the user's associated parents.
 */
public class AssociatedParentsTask extends WebAppRequestTask
{
    public AssociatedParentsTask(final ZaltatorWebApp plugin, final PrimaryActivity activity)
    {
        // Differs from the base task only in the name parents.
        super(plugin, activity, "parents");
    }
}
