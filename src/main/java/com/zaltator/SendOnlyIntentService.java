package com.zaltator;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Sends one request to the Zaltator server per intent, leaving the answer unread: UPLOAD (the
 * selfie's path and upload url), CANCEL (the purchase, with an optional reason) and HANDLE (the
 * notification's purchase). The request is named after the action and carries the extras.
 */
public class SendOnlyIntentService extends IntentService
{
    public SendOnlyIntentService()
    {
        super("SendOnlyIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // "com.zaltator.intent.ACTION.CANCEL" -> "cancel"
        final String action = intent.getAction();
        // Locale.US keeps the lowercasing independent of the device language.
        final String name = action.substring(action.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        try
        {
            final JSONObject params = new JSONObject();
            final Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
            {
                // Every extra goes into the body under its own key, as it is.
                params.put(key, extras.get(key));
            }
            // get() holds the worker until the server answers, so failures are logged here.
            // IntentService runs intents one after another.
            WebRequestManager.getInstance(this).send(new WebRequest(name, params)).get();
        }
        catch (Exception e)
        {
            MyLog.logError("SendOnlyIntentService: " + name + " failed", e);
        }
    }
}
