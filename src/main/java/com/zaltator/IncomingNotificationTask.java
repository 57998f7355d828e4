package com.zaltator;

import android.content.Intent;

/**
 * Tells the listener which screen the user chose when closing a notification
 * (see ZaltatorWebApp.buildPostNotificationIntent); a result without one counts as closed.
 */
class IncomingNotificationTask implements Runnable
{
    private static final String EXTRA_SCREEN = "com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SCREEN";
    private static final String EXTRA_SKU = "com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SKU";

    private final ZaltatorListener listener;
    private final Intent data;

    IncomingNotificationTask(final ZaltatorListener listener, final Intent data)
    {
        this.listener = listener;
        this.data = data;
    }

    public void run()
    {
        // A missing result or extra counts as 1, which means closed. 2 opens the shop, and 3
        // starts the flow for the sku sent with it.
        final int screen = data == null ? 1 : data.getIntExtra(EXTRA_SCREEN, 1);
        if (screen == 2)
        {
            listener.goToShop();
        }
        else if (screen == 3)
        {
            // data is never null here, because a null result gives screen 1.
            listener.startZaltatorFlow(data.getStringExtra(EXTRA_SKU));
        }
        else
        {
            listener.onNotificationClosed();
        }
    }
}
