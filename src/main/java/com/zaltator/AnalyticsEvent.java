/*
 * Pairs an event name with its values and turns them into a JSON object with "name" and "params"
 * for AnalyticsTracker.
 */
package com.zaltator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named analytics event with its values.
 */
public class AnalyticsEvent
{
    private final String name;
    private final AnalyticsEventParams params;

    public AnalyticsEvent(final String name, final AnalyticsEventParams params)
    {
        this.name = name;
        this.params = params;
    }

    JSONObject toJson() throws JSONException
    {
        // params must not be null here, or toJson throws a NullPointerException.
        return new JSONObject().put("name", name).put("params", params.toJson());
    }
}
