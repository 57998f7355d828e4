package com.zaltator;

import android.content.Intent;

/**
 * Tells the listener how a purchase flow ended: a result with data succeeded.
 */
class PurchaseResultTask implements Runnable
{
    private final Intent data;
    private final ZaltatorListener listener;

    PurchaseResultTask(final Intent data, final ZaltatorListener listener)
    {
        this.data = data;
        this.listener = listener;
    }

    public void run()
    {
        // Only the presence of data counts, not a result code. The listener must be non-null.
        if (data != null)
        {
            listener.onSuccess();
        }
        else
        {
            listener.onFailure();
        }
    }
}
