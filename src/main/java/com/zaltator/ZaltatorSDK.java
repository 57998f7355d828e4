package com.zaltator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Main SDK class
 */
public class ZaltatorSDK
{
    /**
     * Analytics click kinds; the int value is set per constant but never read in this class, so
     * click events get the enum itself.
     */
    public enum ClickType
    {
        OFFER_SHOWN(1), ENTER_SHOP(2), PICK_ITEM(3), CLICK_BUY(4);

        private int value;

        private ClickType(int value)
        {
            this.value = value;
        }
    }

    /**
     * Failure reasons for store purchases; only name() is sent to analytics, so renaming a
     * constant changes the reported reason.
     */
    public enum StoreFailureReasons
    {
        USER_CANCELED(1), ERROR(2), SIGNATURE_VERIFICATION(3);

        private int value;

        private StoreFailureReasons(int value)
        {
            this.value = value;
        }
    }

    /**
     * Public request code, kept next to the private codes; it is not routed by
     * handleActivityResult, so results with it return false.
     */
    public static final int RC_AUTH = 16126; // activity requestCode for auth

    /**
     * Request codes of activities started by zaltator sdk
     */
    private static final int MENU_REQUEST_CODE = 16123;
    /**
     * Must stay distinct from MENU_REQUEST_CODE, PURCHASE_REQUEST_CODE and any request code the
     * host app uses, or results are routed to the wrong handler.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 16124;
    private static final int PURCHASE_REQUEST_CODE = 16125;

    // Response codes
    /**
     * Response code: purchase succeeded
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
   /**
    * Response code: user canceled purchase
    */
   public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
   /**
    * Response code: payments are not allowed  on this device
    */
   public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
   /**
    * Response code: item unavailable for sale
    */
   public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
   /**
    * Response code: developer error
    */
   public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
   /**
    * Response code: error purchasing
    */
   public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
   /**
    * Response code: item already owned (if item is not consumable!)
    */
   public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
   /**
    * Response code: item not owned
    */
   public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Must be called from Activity.onCreate
     */
    public static void onCreate(final Context context, final ZaltatorListener listener)
    {
        // Stores the listener that every later notify call reads through
        // getInstance().getListener().
        ZaltatorManager.init(context, listener);
    }

    /**
     * Returns true if activity result is handled
     */
    public static boolean handleActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {

        // Starts true so that a result with a known code still counts as handled when its handler
        // throws; only an unknown code sets it to false.
        boolean handled = true;
        try
        {
            MyLog.log("ZaltatorSDK: handleActivityResult called with requestCode: " + requestCode);

            if (requestCode == MENU_REQUEST_CODE)
            {
                notifyMenuResult(activity, resultCode, data);
            }
            // incoming notification
            else if (requestCode == NOTIFICATION_REQUEST_CODE)
            {
                notifyIncomingNotification(data);
            }
            // purchase result
            else if (requestCode == PURCHASE_REQUEST_CODE)
            {
                notifyPurchaseRequestSent(resultCode, data);
            }
            else
            {
                MyLog.log("ZaltatorSDK: activity result was not handled by Zaltator");
                // False tells the caller to pass the result on to its own handling.
                handled = false;
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed so the host activity keeps running; handled
            // stays true.
            MyLog.logException("ZaltatorSDK: exception while handling activity result", e, Integer.toString(requestCode));
        }
        return handled;
    }

    /**
     * Start purchase activity
     * @param sku
     */
    public static void startPurchase(final Activity activity, final String sku, final String developerPayload)
    {
    	ZaltatorManager.getInstance().startPurchase(activity, sku, false, developerPayload);
    }

    /**
     * Start purchase activity
     * @param activity
     * @param sku
     */
    public static void startPurchase(final Activity activity, final String sku, final boolean isSubscription, final String developerPayload)
    {
    	ZaltatorManager.getInstance().startPurchase(activity, sku, isSubscription, developerPayload);
    }


    /**
     * Start menu with developer-specified items from Google Play & Zaltator store
     * @param activity
     * @param sku
     */
    public static void startMenuActivity(final Activity activity, final String sku, final String itemType, final String developerPayload)
    {
    	ZaltatorManager.getInstance().startMenu(activity, sku, itemType, false, developerPayload);
    }


    /**
     * Start menu with developer-specified items from Google Play & Zaltator store
     * @param activity
     * @param sku
     */
    public static void startMenuActivity(final Activity activity, final String sku, final String itemType, final boolean isSubscription, final String developerPayload)
    {
    	ZaltatorManager.getInstance().startMenu(activity, sku, itemType, isSubscription, developerPayload);
    }


    /**
     * Show notification UI in the given activity
     * @param activity
     */
    public static void showNotification(final Activity activity, final Intent data)
    {
    	// data must not be null: getExtras() is called on it directly.
    	ZaltatorManager.getInstance().showNotification(activity, data.getExtras(), NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Call from [Activity.onPause]
     * @param context
     */
    public static void onPause(final Context context)
    {
    	NotificationsEngine.getInstance().onPause(context);
    }

    /**
     * Call from [Activity.onResume]
     * @param context
     */
    public static void onResume(final Context context)
    {
    	NotificationsEngine.getInstance().onResume(context);
    }

    /**
     * return bundle with all previos purchased assets for this Zaltator user
     * @param context
     */
    public static Bundle getPurchases(final Context context)
    {
    	return ZaltatorManager.getInstance().getPurchases(context);
    }

    /**
     * Notifies developer of incoming notification
     * @param data
     */
    private static void notifyIncomingNotification(final Intent data)
    {
        ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null)
        {
            // Listener callbacks run on the main thread, whichever thread delivered the result.
            new Handler(Looper.getMainLooper()).post(new IncomingNotificationTask(listener, data));
        }
    }

    /**
     * Notifies developer of purchase result
     * @param resultCode
     * @param data
     */
    private static void notifyPurchaseRequestSent(final int resultCode, final Intent data)
    {
        ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null)
        {
            // The task is only queued here, so the onPurchaseRequestSent call below reaches the
            // listener before PurchaseResultTask runs, even though it comes second in the code.
            new Handler(Looper.getMainLooper()).post(new PurchaseResultTask(data, listener));
            // Reports success only for Activity.RESULT_OK; a cancel or any other result code is
            // reported as false.
            listener.onPurchaseRequestSent(resultCode == Activity.RESULT_OK);
        }
    }

    /**
     * Trigger promotion
     * @param context
     */
    public static void triggerPromo(final Context context)
    {
        // The false argument is passed through unchanged to GcmBroadcastReceiver.sendTestPushAndSync.
        GcmBroadcastReceiver.sendTestPushAndSync(context, false);
    }

    /**
     * Simulates promo notification
     * @param context
     */
    public static void simulatePromoNotification(final Context context)
    {
        GcmBroadcastReceiver.sendTestPush(context);
    }

    /**
     * Notifies developer of menu close
     * @param resultCode
     * @param data
     */
    private static void notifyMenuResult(final Activity activity, final int resultCode, final Intent data)
    {
        ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null)
        {
            // The activity goes into the task, so the listener can act on it once the menu result
            // is handled.
            new Handler(Looper.getMainLooper()).post(new MenuResultTask(resultCode, listener, data, activity));
        }
    }

    /**
     * Sends a click analytics event for the given sku
     */
    private static void sendClickEvent(final Context context, final ClickType clickType, final String sku, final boolean flag)
    {
        // Analytics failures are swallowed so tracking can never break the calling flow; the same
        // holds for every analytics method below.
        try
        {
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createClickEvent(context, clickType, sku, flag));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Sends a click analytics event without a sku
     */
    private static void sendClickEventWithoutSku(final Context context, final ClickType clickType, final boolean flag)
    {
        try
        {
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createClickEvent(context, clickType, null, flag));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics event for when a user enters the shop
     * @param context
     */
    public static void enterShopEvent(final Context context)
    {
        try
        {
            // Uses the same click event as sendClickEventWithoutSku with ClickType.ENTER_SHOP and
            // flag false.
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createClickEvent(context, ClickType.ENTER_SHOP, null, false));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics event for when a user clicks on a product
     * @param context
     * @param clickType
     * @param sku
     */
    public static void prePurchaseClickEvent(final Context context, final ClickType clickType, final String sku)
    {
        try
        {
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createClickEvent(context, clickType, sku, false));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics event for when a user does something before we actually send off the purchase request to google play
     * @param context
     * @param clickType
     */
    public static void prePurchaseClickEvent(final Context  context, final ClickType clickType)
    {
        try
        {
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createClickEvent(context, clickType, null, false));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics events for when our purchase is initiated
     * @param context
     * @param sku
     */
    public static void startStorePurchaseEvent(final Context context, final String sku)
    {
        try
        {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
            final AnalyticsEventParams eventParams = new AnalyticsEventParams(context);
            eventParams.itemId = sku;

            // The event name is a fixed string; any backend report that matches on it depends on
            // this exact spelling.
            tracker.track(new AnalyticsEvent("HostApp_Store_Purchase_Started", eventParams));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics events for when our purchase succeeded
     * @param context
     * @param sku
     */
    public static void storePurchaseSucceededEvent(Context context, final String sku)
    {
        try
        {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
            final AnalyticsEventParams eventParams = new AnalyticsEventParams(context);
            eventParams.itemId = sku;

            tracker.track(new AnalyticsEvent("HostApp_Store_Purchase_Succeeded", eventParams));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics events for when a purchase failed
     * @param context
     */
    public static void storePurchaseFailedEvent(final Context context)
    {
        try
        {
            // Logged with the reason "GENERIC", which is not one of the StoreFailureReasons names.
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createStorePurchaseFailedEvent(context, "GENERIC"));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Analytics events for when a purchase fails
     * @param context
     * @param reason
     */
    public static void storePurchaseFailedEvent(final Context context, final ZaltatorSDK.StoreFailureReasons reason)
    {
        try
        {
            // reason must not be null; a null here throws inside the try and no event is sent.
            AnalyticsTracker.getInstance(context).track(AnalyticsEvents.createStorePurchaseFailedEvent(context, reason.name()));
        }
        catch (Exception e)
        {

        }
    }
}
