/*
 * Each factory makes a fresh AnalyticsEventParams, which records the app id and the current time,
 * fills in only the fields its event uses, and wraps them under a fixed event name.
 */
package com.zaltator;

import android.content.Context;

/**
 * Builds the SDK's analytics events.
 */
class AnalyticsEvents
{
    static AnalyticsEvent createClickEvent(final Context context, final ZaltatorSDK.ClickType clickType, final String sku, final boolean flag)
    {
        final AnalyticsEventParams params = new AnalyticsEventParams(context);
        // The enum constant's name is what is sent as the click type.
        params.clickType = clickType.name();
        params.itemId = sku;
        // The boolean is boxed to a non-null Boolean, so flag always appears in this event's JSON,
        // even when it is false.
        params.flag = flag;
        return new AnalyticsEvent("HostApp_Click", params);
    }

    static AnalyticsEvent createStorePurchaseFailedEvent(final Context context, final String reason)
    {
        final AnalyticsEventParams params = new AnalyticsEventParams(context);
        params.reason = reason;
        return new AnalyticsEvent("HostApp_Store_Purchase_Failed", params);
    }

    static AnalyticsEvent createGcmMessageReceivedEvent(final Context context, final String messageType, final boolean silent)
    {
        final AnalyticsEventParams params = new AnalyticsEventParams(context);
        params.messageType = messageType;
        params.silent = silent;
        return new AnalyticsEvent("Gcm_Message_Received", params);
    }
}
