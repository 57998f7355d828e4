package com.zaltator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GcmBroadcastReceiver's local promo and sync broadcasts while the host is registered,
 * so the notification reaches the listener at once.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // deliver clears both pending flags, so a notification received here is not delivered
        // again at the next onResume.
        NotificationsEngine.getInstance().deliver(context, intent);
    }
}
