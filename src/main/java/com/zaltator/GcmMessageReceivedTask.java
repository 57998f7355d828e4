/*
 * Builds the message-received event from the stored type and silent flag and sends it through
 * AnalyticsTracker, logging any failure instead of throwing it.
 */
package com.zaltator;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Tracks a received GCM data message as an analytics event (run off the receiver's thread).
 */
class GcmMessageReceivedTask implements Runnable
{
    private final Context context;
    private final String messageType;
    private final boolean silent;

    GcmMessageReceivedTask(final BroadcastReceiver receiver, final Context context, final String messageType, final boolean silent)
    {
        this.context = context;
        this.messageType = messageType;
        this.silent = silent;
    }

    public void run()
    {
        try
        {
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createGcmMessageReceivedEvent(context, messageType, silent));
        }
        catch (Exception e)
        {
            // Catches every Exception, including the JSONException that track declares, so nothing
            // escapes run.
            MyLog.logError("GcmMessageReceivedTask: failed to track message", e);
        }
    }
}
