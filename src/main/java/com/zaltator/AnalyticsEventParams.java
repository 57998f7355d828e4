package com.zaltator;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values of one analytics event; the app and the time are always sent, the others when set.
 */
public class AnalyticsEventParams
{
    public String itemId;
    public String clickType;
    /**
     * These are boxed, so an unset value stays null and is left out of the JSON.
     */
    public Boolean flag;
    public String reason;
    public String messageType;
    public Boolean silent;

    private final String appId;
    private final long time;

    public AnalyticsEventParams(final Context context)
    {
        appId = context.getPackageName();
        // The creation time in milliseconds since the epoch, not the send time.
        time = System.currentTimeMillis();
    }

    JSONObject toJson() throws JSONException
    {
        // put drops a key whose value is null
        return new JSONObject().put("appId", appId).put("time", time).put("itemId", itemId)
                .put("clickType", clickType).put("flag", flag).put("reason", reason)
                .put("messageType", messageType).put("silent", silent);
    }
}
