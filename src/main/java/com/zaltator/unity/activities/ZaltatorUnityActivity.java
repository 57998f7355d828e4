package com.zaltator.unity.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zaltator.ZaltatorListener;
import com.zaltator.ZaltatorSDK;
import com.zaltator.unity.adapter.IZaltatorUnityActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Activity to be used by Unity applications.
 *
 */
public class ZaltatorUnityActivity extends UnityPlayerActivity implements IZaltatorUnityActivity
{
    /**
     * Also used as the log tag by every listener callback below.
     */
    private static final String TAG = "ZALTATOR_UNITY_ACTIVITY";
    /**
     * Bundle key that holds the last notification intent across a system kill and re-create of the
     * activity.
     */
    private static final String SAVED_STATE_NOTIFICATION_DATA = "notification_data";

    // separates multiple parameters packed into a single unity message
    private static final String MULTI_PARAMS_DELIMITER = "<*.*>";


    // keys extracting purchase data from intent using mapping
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /**
     * Extra keys for the signed purchase payload read by handleIncomingPaidNotification.
     */
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    // last received intent
    private Intent mNotificationData = null;

    // listener to catch zaltator events and dispatch them to unity
    private BasicZaltatorListener mZaltatorListener = new BasicZaltatorListener();

    /**
     * Static, so it holds the most recently created instance and keeps it reachable after that
     * instance is destroyed.
     */
    public static Context mContext = null;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(SAVED_STATE_NOTIFICATION_DATA))
            {
                // Restores the intent saved in onSaveInstanceState so getNotificationData still
                // answers after the activity is re-created.
                mNotificationData = savedInstanceState.getParcelable(SAVED_STATE_NOTIFICATION_DATA);
            }
        }

        // Tell SDK to init. Set the activity and zaltator listener
        ZaltatorSDK.onCreate(this, mZaltatorListener);
        // Set only after SDK init, so this field is null until the first onCreate of this activity
        // completes.
        mContext = this;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // store the data object returned by the notification in a safe place so that onActivityResult will
        // be able to retrieve it later in case system kills this activity.
        savedInstanceState.putParcelable(SAVED_STATE_NOTIFICATION_DATA, mNotificationData);

        // A null mNotificationData is stored as is; on restore, containsKey is true and the field
        // becomes null again.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * This must be routed through the SDK so its menu, notification and purchase request codes
     * reach it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!ZaltatorSDK.handleActivityResult(this, requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        ZaltatorSDK.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ZaltatorSDK.onPause(this);
    }

    @Override
    public Intent getNotificationData()
    {
        return mNotificationData;
    }

    @Override
    public void setRegistrationFlag(boolean registered)
    {
        // onResume and onPause already register and unregister; this applies a change at once.
        if (registered)
        {
            ZaltatorSDK.onResume(this);
        }
        else
        {
            ZaltatorSDK.onPause(this);
        }
    }

    /**
     * called by notification observer (mZaltatorListener) to pass purchase data to unity
     * @param data
     */
    private static boolean handleIncomingPaidNotification(Intent data)
    {
        // Return value is ignored; the call still throws on a response code that is neither
        // Integer nor Long, which aborts the Unity message.
        getResponseCodeFromIntent(data);

        String    purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String    dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (purchaseData != null && dataSignature != null)
        {
            // Packs both values into one string, e.g. "A<*.*>B" for data A and signature B; the
            // Unity side must split on the same delimiter, and it must not occur inside either
            // value.
            String payload = String.format("%s%s%s", purchaseData, MULTI_PARAMS_DELIMITER, dataSignature);
            UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onIncomingPaidNotificationMessage", payload);
        }
        else
        {
            Log.e(TAG, "BUG: either purchaseData or dataSignature is null");
        }

        // Always returns true, including when nothing was sent to Unity.
        return true;
    }

    /**
     * Returns the response code from an intent.
     *
     * @param intent The intent object.
     * @return  Response code from intent object
     */
    static private int getResponseCodeFromIntent(Intent intent)
    {
        // intent.getExtras() must not be null here, or this line throws NullPointerException.
        Object result = intent.getExtras().get(RESPONSE_CODE);
        int responseCode = BILLING_RESPONSE_RESULT_OK;

        if (result == null)
        {
            // A missing code is read as success.
            responseCode = BILLING_RESPONSE_RESULT_OK;
        }
        else if (result instanceof Integer)
        {
            responseCode = ((Integer) result).intValue();
        }
        else if (result instanceof Long)
        {
            // Long values are narrowed to int; values outside the int range wrap around.
            responseCode = (int) ((Long) result).longValue();
        }
        else
        {
            String errorMessage = "Unexpected type for intent response code: ";
            errorMessage += result.getClass().getName();

            // Any other type, e.g. a String, is rejected instead of being guessed at.
            throw new RuntimeException(errorMessage);
        }
        return responseCode;
    }

    /**
     * Internal callback to be passed to zaltator components. Used to dispatch
     * events to unity via UnityPlayer's messages
     *
     */
    private class BasicZaltatorListener extends ZaltatorListener {

        public BasicZaltatorListener() {
        }

        @Override
        public void onSuccess() {
            try
            {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onSuccessMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onFailure() {
            try
            {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onFailureMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onRegistered() {
            try
            {
                Log.d(TAG, "ZaltatorUnityActivity: onRegistered");
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onRegisteredMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onUnregistered() 
        {
            try {
                Log.d(TAG, "ZaltatorUnityActivity: onUnregistered");
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onUnregisteredMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * Handle payments of zaltator
         */
        @Override
        public void onIncomingPaidNotification(int resultCode, Intent data)
        {
            try {
            	// Stored before forwarding so the data survives even if sending to Unity fails.
            	mNotificationData = data;
            	handleIncomingPaidNotification(data);
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * Notifications engine got free notification
         * @param data
         */
        @Override
        public void onIncomingNotification(Intent data)
        {
            try {
                mNotificationData = data;
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onIncomingNotificationMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * Notification closed
         */
        @Override
        public void onNotificationClosed()
        {
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onNotificationClosedMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * You should handle this event by sending your user to the store
         */
        @Override
        public void goToShop()
        {
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "goToShopMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * Forwards the request to start the zaltator flow for the given sku to unity
         */
        @Override
        public void startZaltatorFlow(String entrySKU)
        {
            try {
                // A null entrySKU is passed straight to UnitySendMessage.
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "startZaltatorFlowMessage", entrySKU);
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * Called after purchase request is sent
         */
        @Override
        public void onPurchaseRequestSent(boolean eventHappened)
        {
            try {
                // Unity receives the boolean as the string "1" or "0".
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onPurchaseRequestSentMessage", eventHappened ? "1" : "0");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * onMenuSelectedGooglePlay
         * @param sku
         * @param itemType
         * @param developerPayload
         */
        @Override
        public void onMenuSelectedGooglePlay(String sku, String itemType, String developerPayload)
        {
            try {
                // Three fields joined by the delimiter; a null field becomes the text "null", e.g.
                // "sku<*.*>inapp<*.*>null".
                String payload = String.format("%s%s%s%s%s", sku, MULTI_PARAMS_DELIMITER, itemType, MULTI_PARAMS_DELIMITER, developerPayload);
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onMenuSelectedGooglePlayMessage", payload);
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        /**
         * onMenuCancelled
         */
        @Override
        public void onMenuCancelled()
        {
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onMenuCancelledMessage", "");
            }
            catch(Exception e)
            {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }
    }
}
