/*
 * Forwards purchase, menu, notification, promo and store-event calls from Unity into ZaltatorSDK
 * static methods, passing the Unity player's current activity as context. Each public method reads
 * UnityPlayer.currentActivity afresh on every call and checks it against IZaltatorUnityActivity
 * before forwarding. No state is kept between calls apart from the shared instance. Enum arguments
 * cross the bridge as int ordinals and are turned back into ZaltatorSDK enum constants here.
 * showNotification and setRegistration also call back into the host activity through the
 * interface.
 */
package com.zaltator.unity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zaltator.ZaltatorSDK;
import com.unity3d.player.UnityPlayer;

/**
 * Bridge from Unity scripts to ZaltatorSDK. Every call acts on UnityPlayer.currentActivity and does
 * nothing but log a warning when that activity does not implement IZaltatorUnityActivity, so
 * callers get no error back.
 */
public class Adapter {
    /**
     * Log tag used by every warning below.
     */
    private static final String TAG = "ZALTATOR_ADAPTER";
    /**
     * Shared instance, created on the first instance() call and returned by every later one.
     */
    private static Adapter mInstance = null;
    /**
     * Entry point for Unity scripts; once created, the same object is returned each time.
     */
    public static Adapter instance() {
        if (mInstance == null) {
            mInstance = new Adapter();
        }
        return mInstance;
    }

    public void startPurchase(String sku, boolean isManaged, String developerPayload) {
        // The activity is read at call time, so a call made while no activity is current sees
        // null. instanceof is false for null, and the warning then prints "null".
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.startPurchase(activity, sku, isManaged, developerPayload);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    /**
     * Same check as the four-argument overload, but isManaged is left out and ZaltatorSDK's
     * three-argument startPurchase is used.
     */
    public void startPurchase(String sku, String developerPayload) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.startPurchase(activity , sku, developerPayload);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }


    /**
     * type is passed through unchanged; this class neither checks nor maps it.
     */
    public void startMenuActivity(String sku, String type, boolean isManaged, String developerPayload) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.startMenuActivity(activity, sku, type, isManaged, developerPayload);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    /**
     * Overload without isManaged, forwarding to the matching ZaltatorSDK overload.
     */
    public void startMenuActivity(String sku , String type, String developerPayload) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.startMenuActivity(activity , sku, type, developerPayload);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void showNotification() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            IZaltatorUnityActivity zaltatorActivity = (IZaltatorUnityActivity)activity;
            // The Intent comes from the host activity, not from the Unity caller. A null result
            // means nothing is shown and only a warning is logged.
            Intent intent = zaltatorActivity.getNotificationData();
            if (intent != null) {
                ZaltatorSDK.showNotification(activity , intent);
            } else {
                Log.w(TAG , "unable to show notification. no data was found");
            }
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void simulatePromoNotification() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.simulatePromoNotification(activity);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    /**
     * Forwards to ZaltatorSDK.triggerPromo, a different SDK call from the
     * simulatePromoNotification used above.
     */
    public void triggerPromoNotification() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.triggerPromo(activity);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void setRegistration(boolean flag) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            IZaltatorUnityActivity zaltatorActivity = (IZaltatorUnityActivity)activity;
            // Only the host activity is told. No ZaltatorSDK call is made here.
            zaltatorActivity.setRegistrationFlag(flag);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void enterShopEvent() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.enterShopEvent(activity);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void prePurchaseClickEvent(int clickTypeOrd) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            // clickTypeOrd is the constant's position in ZaltatorSDK.ClickType.values(), so the
            // Unity side must use the same order. For example, 0 selects the first constant. A
            // negative value, or one equal to or above values().length, throws
            // ArrayIndexOutOfBoundsException instead of logging.
            ZaltatorSDK.ClickType nativeType = ZaltatorSDK.ClickType.values()[clickTypeOrd];
            ZaltatorSDK.prePurchaseClickEvent(activity , nativeType);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }


    public void prePurchaseClickEvent(int clickTypeOrd, String details) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            // Same ordinal mapping as the overload above; details is passed on as given.
            ZaltatorSDK.ClickType nativeType = ZaltatorSDK.ClickType.values()[clickTypeOrd];
            ZaltatorSDK.prePurchaseClickEvent(activity , nativeType, details);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    /**
     * Forwards sku as is. No state here links this call to the succeeded or failed calls that
     * follow.
     */
    public void startStorePurchaseEvent(String sku) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.startStorePurchaseEvent(activity, sku);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void storePurchaseSucceededEvent(String sku) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.storePurchaseSucceededEvent(activity, sku);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    /**
     * Overload with no reason, using ZaltatorSDK's one-argument form.
     */
    public void storePurchaseFailedEvent() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            ZaltatorSDK.storePurchaseFailedEvent(activity);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }

    public void storePurchaseFailedEvent(int reasonOrd) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof IZaltatorUnityActivity) {
            // reasonOrd indexes StoreFailureReasons.values() the same way clickTypeOrd indexes
            // ClickType, with the same out-of-range exception.
            ZaltatorSDK.StoreFailureReasons nativeType = ZaltatorSDK.StoreFailureReasons.values()[reasonOrd];
            ZaltatorSDK.storePurchaseFailedEvent(activity, nativeType);
        } else {
            Log.w(TAG, "activity is not IZaltatorUnityActivity. " + activity);
        }
    }
}
