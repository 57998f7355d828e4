package com.zaltator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The device's Google account, as the Zaltator user.
 */
public class ZaltatorAccount
{
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;

    private ZaltatorAccount(final Context context)
    {
        this.context = context;
    }

    public static ZaltatorAccount getInstance(final Context context)
    {
        // A new instance is made per call, keeping the given context.
        return new ZaltatorAccount(context);
    }

    /**
     * The id (account name) of the device's first Google account, or null without one
     */
    public String getGoogleUserId()
    {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        // "First" is AccountManager's order. An empty array gives null.
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
