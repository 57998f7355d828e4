package com.zaltator;

import android.app.Activity;
import android.content.Intent;

/**
 * Tells the listener what was picked in the menu: the result carries the menu's sku, item type and
 * developer payload.
 */
class MenuResultTask implements Runnable
{
    private final int resultCode;
    private final ZaltatorListener listener;
    private final Intent data;

    MenuResultTask(final int resultCode, final ZaltatorListener listener, final Intent data, final Activity activity)
    {
        this.resultCode = resultCode;
        this.listener = listener;
        this.data = data;
    }

    public void run()
    {
        // Any code other than RESULT_OK counts as cancelled. On OK, data must not be null, and a
        // missing extra arrives as null.
        if (resultCode == Activity.RESULT_OK)
        {
            listener.onMenuSelectedGooglePlay(data.getStringExtra(ZaltatorManager.EXTRA_SKU),
                    data.getStringExtra(ZaltatorManager.EXTRA_ITEM_TYPE),
                    data.getStringExtra(ZaltatorManager.EXTRA_DEVELOPER_PAYLOAD));
        }
        else
        {
            listener.onMenuCancelled();
        }
    }
}
