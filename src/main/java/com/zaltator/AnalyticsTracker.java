/*
 * A single instance, created on first use, keeps the application context and hands each event's
 * JSON to WebRequestManager as an "event" request.
 */
package com.zaltator;

import android.content.Context;

import org.json.JSONException;

/**
 * Posts analytics events to the Zaltator server ("event" requests); the answer is not awaited.
 */
public class AnalyticsTracker
{
    private static AnalyticsTracker instance;

    private final Context context;

    private AnalyticsTracker(final Context context)
    {
        // Keeps the application context, so the long-lived instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AnalyticsTracker getInstance(final Context context)
    {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null)
        {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public void track(final AnalyticsEvent event) throws JSONException
    {
        WebRequestManager.getInstance(context).send(new WebRequest("event", event.toJson()));
    }
}
