/*
 * Builds the body of a web-app request from the activity's start extras and its current flow
 * state, so every request carries the same fields whatever its name. Values that are unset are put
 * as null, which JSONObject.put treats as removing the key, so those keys are simply absent from
 * the body.
 */
package com.zaltator;

import android.content.Intent;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web app's requests to the Zaltator server: each carries the flow's state from PrimaryActivity.
 */
public class WebRequests
{
    public static WebRequest createRequest(final PrimaryActivity activity, final String name)
    {
        final JSONObject params = new JSONObject();
        try
        {
            final Intent start = activity.getIntent();
            params.put("packageName", activity.getPackageName());
            params.put("sku", start.getStringExtra(ZaltatorManager.EXTRA_SKU));
            // Defaults to false when the start intent lacks the extra, as with a notification
            // launch.
            params.put("isSubscription", start.getBooleanExtra(ZaltatorManager.EXTRA_IS_SUBSCRIPTION, false));
            params.put("developerPayload", start.getStringExtra(ZaltatorManager.EXTRA_DEVELOPER_PAYLOAD));
            params.put("itemType", start.getStringExtra(ZaltatorManager.EXTRA_ITEM_TYPE));
            params.put("purchaseId", activity.purchaseId);
            params.put("barterId", activity.getSelectedBarterId());

            final ContactItem contact = activity.getSelectedContact();
            if (contact != null)
            {
                params.put("contact", new JSONObject().put("name", contact.getName()).put("uri", contact.getUri())
                        .put("userId", contact.getUserId()).put("phoneNumber", contact.getPhoneNumber()));
            }

            final Rect area = activity.selfieArea;
            // Tests the uri, not the area. setSelfie sets both at once, so the area is present
            // whenever a uri is.
            if (activity.getSelfieUri() != null)
            {
                params.put("selfie", new JSONObject().put("uri", activity.getSelfieUri()).put("x", area.left)
                        .put("y", area.top).put("width", area.width()).put("height", area.height()));
            }
        }
        catch (JSONException e)
        {
            // The fields already put are kept and a request is still returned, so a failed build
            // is only logged.
            MyLog.logError("WebRequests: could not build " + name, e);
        }
        return new WebRequest(name, params);
    }
}
