/*
 * Copies the three notification extras out of a Bundle once, when it is built, and only hands them
 * out afterwards. A key that is missing from the Bundle leaves its field null.
 */
package com.zaltator;

import android.os.Bundle;

/**
 * The Zaltator notification that PrimaryActivity was opened with, read from the push data extras.
 */
public class Notification
{
    /**
     * These keys are shared with NotificationsEngine.SyncTask, which writes the server's
     * notification under the same names, and with PrimaryActivity, which tests EXTRA_PURCHASE_ID
     * to tell a notification launch apart.
     */
    public static final String EXTRA_PURCHASE_ID = "purchase_id";
    public static final String EXTRA_REPLY_OPTION_ID = "reply_option_id";
    public static final String EXTRA_CONTACT_NAME = "contact_name";

    private final String purchaseId;
    private final String replyOptionId;
    private final String contactName;

    public Notification(final Bundle extras)
    {
        purchaseId = extras.getString(EXTRA_PURCHASE_ID);
        replyOptionId = extras.getString(EXTRA_REPLY_OPTION_ID);
        contactName = extras.getString(EXTRA_CONTACT_NAME);
    }

    public String getPurchaseId()
    {
        return purchaseId;
    }

    public String getReplyOptionId()
    {
        return replyOptionId;
    }

    public String getContactName()
    {
        return contactName;
    }
}
