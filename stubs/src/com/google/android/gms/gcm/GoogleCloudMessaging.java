// Stand-in for Google Play services' GCM client, com.google.android.gms.gcm.GoogleCloudMessaging
// (Play services are not available): tells the type of a message that reached the app's c2dm
// RECEIVE receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String MESSAGE_TYPE_EXTRA = "message_type";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The message type of a received GCM intent (a data message unless it says otherwise), or null for any other intent. */
    public String getMessageType(Intent intent) {
        if (!RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
