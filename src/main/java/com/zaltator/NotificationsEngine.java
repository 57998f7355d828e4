/*
 * Remembers, in its own preferences file, whether a promo or a normal push is still waiting, and
 * hands it to the listener once the host resumes. onResume registers a local receiver for the
 * promo and sync actions, tells the listener it is registered, then replays at most one stored
 * flag, promo first. While the receiver is registered, broadcasts reach deliver directly. deliver
 * clears both flags before acting, so a later onResume will not replay what was already handed
 * over. A sync runs SyncTask on a background thread, and its intent reaches the listener in
 * onPostExecute.
 */
package com.zaltator;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Keeps promo and normal notifications pending until the host is registered (between
 * ZaltatorSDK.onResume and onPause), then hands them to the listener as onIncomingNotification.
 * A sync (normal message) first fetches the pending notification from the server.
 */
public class NotificationsEngine
{
    /**
     * deliver tells these apart by ACTION_SYNC alone, so an intent with any other action is handed
     * over as a promo.
     */
    static final String ACTION_SYNC = "com.zaltator.intent.ACTION.SYNC";
    static final String ACTION_PROMO = "com.zaltator.intent.ACTION.PROMO";

    private static final String PREFERENCES_NAME = "com.zaltator.notifications";
    private static final String PROMO_PENDING_KEY = "promo_pending";
    private static final String NORMAL_PENDING_KEY = "normal_pending";

    private static NotificationsEngine instance;

    /**
     * Non-null exactly while registered with LocalBroadcastManager. onResume and onPause test it
     * so they never register twice or unregister a receiver that is not registered.
     */
    private NotificationBroadcastReceiver receiver;

    public static synchronized NotificationsEngine getInstance()
    {
        if (instance == null)
        {
            instance = new NotificationsEngine();
        }
        return instance;
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns and a later onResume
     * in another component sees it.
     */
    public static void onPromoMessage(final Context context, final boolean pending)
    {
        getPreferences(context).edit().putBoolean(PROMO_PENDING_KEY, pending).commit();
    }

    public static void onNormalMessage(final Context context, final boolean pending)
    {
        getPreferences(context).edit().putBoolean(NORMAL_PENDING_KEY, pending).commit();
    }

    public synchronized void onResume(final Context context)
    {
        if (receiver == null)
        {
            receiver = new NotificationBroadcastReceiver();
            final IntentFilter filter = new IntentFilter(ACTION_PROMO);
            filter.addAction(ACTION_SYNC);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
        final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null)
        {
            listener.onRegistered();
        }

        final SharedPreferences preferences = getPreferences(context);
        // Promo wins. With both flags set, only the promo is delivered, and since deliver clears
        // both flags, the pending sync is dropped rather than replayed later.
        if (preferences.getBoolean(PROMO_PENDING_KEY, false))
        {
            deliver(context, new Intent(ACTION_PROMO));
        }
        else if (preferences.getBoolean(NORMAL_PENDING_KEY, false))
        {
            deliver(context, new Intent(ACTION_SYNC));
        }
    }

    public synchronized void onPause(final Context context)
    {
        if (receiver != null)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
        final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null)
        {
            listener.onUnregistered();
        }
    }

    /**
     * Hands a notification to the listener; nothing stays pending.
     */
    void deliver(final Context context, final Intent intent)
    {
        // Clearing comes first so that an intent arriving by broadcast, whose flag was also
        // stored, is not delivered a second time by the next onResume.
        getPreferences(context).edit().putBoolean(PROMO_PENDING_KEY, false).putBoolean(NORMAL_PENDING_KEY, false).commit();
        // For example, new Intent(ACTION_SYNC) goes to the server through SyncTask, while new
        // Intent(ACTION_PROMO) reaches the listener right away on the calling thread.
        if (ACTION_SYNC.equals(intent.getAction()))
        {
            new SyncTask(context).execute(intent);
        }
        else
        {
            notifyListener(intent);
        }
    }

    /**
     * The listener is looked up when the intent is delivered, not when it arrived, so a listener
     * set later by ZaltatorManager.init still gets it. With no listener, the notification is
     * dropped.
     */
    private static void notifyListener(final Intent intent)
    {
        final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null)
        {
            listener.onIncomingNotification(intent);
        }
    }

    /**
     * Fetches the pending notification from the server and hands the sync intent to the listener
     * with the notification under Notification's extras; without one the intent goes as it is.
     */
    private static class SyncTask extends AsyncTask<Intent, Void, Intent>
    {
        private final Context context;

        SyncTask(final Context context)
        {
            // Holds the application context so the task does not keep an activity alive until the
            // request returns.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Intent doInBackground(final Intent... intent)
        {
            try
            {
                final JSONObject params = new JSONObject().put("package", context.getPackageName());
                // get() blocks this background thread until WebRequestManager's single worker has
                // run the request.
                final JSONObject notification = WebRequestManager.getInstance(context)
                        .send(new WebRequest("notification", params)).get().optJSONObject("notification");
                if (notification != null)
                {
                    for (final String key : new String[] {Notification.EXTRA_PURCHASE_ID, Notification.EXTRA_REPLY_OPTION_ID, Notification.EXTRA_CONTACT_NAME})
                    {
                        // optString with a null fallback means a key missing from the server's
                        // object is put as a null extra.
                        intent[0].putExtra(key, notification.optString(key, null));
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure still falls through to return the intent unchanged, so the listener
                // is notified either way.
                MyLog.logError("NotificationsEngine: could not fetch the pending notification", e);
            }
            return intent[0];
        }

        @Override
        protected void onPostExecute(final Intent intent)
        {
            // onPostExecute runs on the main thread, so the listener gets sync notifications on
            // the same thread as promos delivered from onResume.
            notifyListener(intent);
        }
    }

    /**
     * This file is separate from StorageUtils' preferences and holds only the two pending flags.
     */
    private static SharedPreferences getPreferences(final Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
