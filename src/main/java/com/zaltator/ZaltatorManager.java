/*
 * Keeps the single listener the SDK reports to and starts PrimaryActivity for a result. Every
 * launch first saves a screenshot of the calling activity's window. Purchase and menu launches
 * then start the activity with the extras WebRequests later reads from its start intent: sku,
 * subscription flag, payload and, for a menu only, the item type. A notification launch instead
 * passes the push extras through unchanged. getPurchases blocks its caller until the request
 * thread answers.
 */
package com.zaltator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Holds the host's listener and opens PrimaryActivity for the SDK's flows.
 */
public class ZaltatorManager
{
    public static final String EXTRA_SKU = "com.zaltator.intent.EXTRAS.SKU";
    public static final String EXTRA_ITEM_TYPE = "com.zaltator.intent.EXTRAS.ITEM_TYPE";
    public static final String EXTRA_IS_SUBSCRIPTION = "com.zaltator.intent.EXTRAS.IS_SUBSCRIPTION";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "com.zaltator.intent.EXTRAS.DEVELOPER_PAYLOAD";

    // the request codes of ZaltatorSDK
    private static final int MENU_REQUEST_CODE = 16123;
    /**
     * The two codes are distinct so the caller's onActivityResult can tell a menu result from a
     * purchase result.
     */
    private static final int PURCHASE_REQUEST_CODE = 16125;

    private static ZaltatorManager instance;

    /**
     * Null until init is called. NotificationsEngine checks for null before each call on it.
     */
    private ZaltatorListener listener;

    /**
     * The context is not used. Calling init again replaces the earlier listener.
     */
    public static void init(final Context context, final ZaltatorListener listener)
    {
        getInstance().listener = listener;
    }

    public static synchronized ZaltatorManager getInstance()
    {
        if (instance == null)
        {
            instance = new ZaltatorManager();
        }
        return instance;
    }

    public ZaltatorListener getListener()
    {
        return listener;
    }

    public void startPurchase(final Activity activity, final String sku, final boolean isSubscription, final String developerPayload)
    {
        // The screenshot is taken before starting, while the game's window is still the one being
        // shown.
        saveScreenshot(activity);
        activity.startActivityForResult(createIntent(activity, sku, isSubscription, developerPayload), PURCHASE_REQUEST_CODE);
    }

    public void startMenu(final Activity activity, final String sku, final String itemType, final boolean isSubscription, final String developerPayload)
    {
        final Intent intent = createIntent(activity, sku, isSubscription, developerPayload);
        // Only the menu flow sets the item type. For a purchase, WebRequests finds no extra and
        // leaves itemType out of the body.
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        saveScreenshot(activity);
        activity.startActivityForResult(intent, MENU_REQUEST_CODE);
    }

    public void showNotification(final Activity activity, final Bundle extras, final int requestCode)
    {
        final Intent intent = new Intent(activity, PrimaryActivity.class);
        // replaceExtras takes a null Bundle too (notification data without extras)
        intent.replaceExtras(extras);
        saveScreenshot(activity);
        // Here the caller chooses the request code, unlike the purchase and menu flows.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the server for the user's purchases: the purchased skus under "purchases", empty when
     * the server can't be reached.
     */
    public Bundle getPurchases(final Context context)
    {
        final ArrayList<String> skus = new ArrayList<String>();
        try
        {
            final JSONObject params = new JSONObject().put("package", context.getPackageName());
            // Any failure keeps the skus read before it. For example, if the third entry has no
            // "sku", the first two are returned. If the request itself fails, the list is empty.
            final JSONArray purchases = WebRequestManager.getInstance(context)
                    .send(new WebRequest("purchases", params)).get().getJSONArray("purchases");
            for (int i = 0; i < purchases.length(); i++)
            {
                skus.add(purchases.getJSONObject(i).getString("sku"));
            }
        }
        catch (Exception e)
        {
            MyLog.logError("ZaltatorManager: getPurchases failed", e);
        }
        final Bundle result = new Bundle();
        result.putStringArrayList("purchases", skus);
        return result;
    }

    /**
     * Saves the game's screen as the screenshot that the web app shows (ZaltatorWebApp.getScreenshotUri)
     */
    private static void saveScreenshot(final Activity activity)
    {
        final View screen = activity.getWindow().getDecorView();
        // Math.max keeps both sizes at least 1, because createBitmap throws on zero, as it would
        // for a window that is not laid out yet.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        ZaltatorUtils.saveBitmap(activity, bitmap, "screen.jpg", Bitmap.CompressFormat.JPEG);
    }

    private static Intent createIntent(final Activity activity, final String sku, final boolean isSubscription, final String developerPayload)
    {
        // An explicit component, so the flow always opens PrimaryActivity of this package.
        final Intent intent = new Intent(activity, PrimaryActivity.class);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_IS_SUBSCRIPTION, isSubscription);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        return intent;
    }
}
