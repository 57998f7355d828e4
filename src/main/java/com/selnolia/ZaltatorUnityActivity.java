/*
 * Hosts the Unity player in an Android activity, ties the Zaltator SDK to its lifecycle and passes
 * the SDK listener callbacks to the Unity object "ZaltatorAndroidObject" as UnitySendMessage
 * calls. onCreate restores the saved notification intent and registration flag, then gives the SDK
 * an inner listener. The registration flag decides whether onResume and onPause reach the SDK, and
 * setRegistrationFlag flips it and calls the SDK's resume or pause at once. Notification intents
 * taken by the listener are kept in a field that getNotificationData returns and that is written
 * to the saved state. Callbacks with several values join them into one string with a fixed
 * delimiter, since UnitySendMessage takes a single string argument.
 */
package com.selnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.prime31.UnityPlayerNativeActivity;
import com.zaltator.ZaltatorListener;
import com.zaltator.ZaltatorSDK;
import com.zaltator.unity.adapter.IZaltatorUnityActivity;
import com.unity3d.player.UnityPlayer;

public class ZaltatorUnityActivity extends UnityPlayerNativeActivity implements IZaltatorUnityActivity{
    private static final String TAG = "ZALTATOR_UNITY_ACTIVITY";

    // saved state keys
    private static final String SAVED_STATE_NOTIFICATION_DATA = "notification_data";
    private static final String SAVED_STATE_REGISTRATION_FLAG = "registration_flag";
    /**
     * Last intent given to the listener's paid or plain notification callback. It is null until
     * one arrives and is saved and restored when the activity is recreated.
     */
    private Intent mNotificationData = null;
    /**
     * Starts false, so the SDK gets no resume or pause calls from the lifecycle until
     * setRegistrationFlag(true) or a restored state turns it on.
     */
    private boolean mRegisterFlag = false;

    /**
     * Set at the end of each onCreate, so it holds the most recently created instance and is null
     * before the first one.
     */
    public static Context mContext;

    // response intent keys
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * Separator for multi-value payloads, for example "a" and "b" become "a<*.*>b".
     */
    private static final String MULTI_PARAMS_DELIMITER = "<*.*>";

    // Billing response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Listener for all Zaltator events associated with this activity
    private BasicZaltatorListener mZaltatorListener = new BasicZaltatorListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // restore data if the saved state exist
        if (savedInstanceState != null){
            // onSaveInstanceState always writes both keys together, so checking for the
            // notification key is enough to read the flag as well.
            if (savedInstanceState.containsKey(SAVED_STATE_NOTIFICATION_DATA)){
                mNotificationData = savedInstanceState.getParcelable(SAVED_STATE_NOTIFICATION_DATA);
                mRegisterFlag = savedInstanceState.getBoolean(SAVED_STATE_REGISTRATION_FLAG);
            }
        }

        // Every SDK event goes to mZaltatorListener, which forwards it to the Unity object
        // "ZaltatorAndroidObject".
        ZaltatorSDK.onCreate(this, mZaltatorListener);
        // Assigned only after the SDK has been given this activity and its listener.
        mContext = this;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keep notification data and registration flag across state changes
        savedInstanceState.putParcelable(SAVED_STATE_NOTIFICATION_DATA, mNotificationData);
        // Both values are written before the superclass call, which keeps them alongside the state
        // the superclass saves.
        savedInstanceState.putBoolean(SAVED_STATE_REGISTRATION_FLAG, mRegisterFlag);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK sees the result first. Only a result it reports as not handled goes on to the
        // superclass.
        if (!ZaltatorSDK.handleActivityResult(this, requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SDK follows the activity lifecycle only while registered. Otherwise resume and pause
        // stay local.
        if (mRegisterFlag){
            ZaltatorSDK.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRegisterFlag){
            ZaltatorSDK.onPause(this);
        }
    }

    @Override
    public Intent getNotificationData(){
        return mNotificationData;
    }

    @Override
    public void setRegistrationFlag(boolean isRegistered){
        mRegisterFlag = isRegistered;

        // The SDK is resumed or paused right away, so its state matches the new flag without
        // waiting for the next lifecycle event.
        if (mRegisterFlag){
            ZaltatorSDK.onResume(this);
        }else{
            ZaltatorSDK.onPause(this);
        }
    }

    /**
     * Sends purchase data and signature to Unity as "data<*.*>signature". If either extra is
     * missing, it logs and sends nothing. It returns true in both cases.
     */
    private static boolean handleIncomingPaidNotification(Intent intent){
        // Its result is not kept, but an unexpected response code type throws here, before
        // anything is sent. The calling listener's catch then logs the failure.
        getResponseCodeFromIntent(intent);
        String purchaseData = intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);

         if(purchaseData != null && dataSignature != null){
            String payload = String.format("%s%s%s", purchaseData, MULTI_PARAMS_DELIMITER, dataSignature);
            UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onIncomingPaidNotificationMessage", payload);
        } else{
            Log.e(TAG, "BUG: either purchaseData or dataSignature is null");
        }
        return true;
    }


    /**
     * Extracts response code from provided Intent
     * @param intent (it should have response code inside)
     * @return response code
     */
    private static int getResponseCodeFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras, getExtras gives null and this dereference throws.
        Object response = bundle.get(RESPONSE_CODE);
        // A missing code counts as BILLING_RESPONSE_RESULT_OK.
        if (response == null) {
            // A missing code is treated as OK.
            return BILLING_RESPONSE_RESULT_OK;
        } else if (response instanceof Integer) {
            return (Integer) response;
        } else if (response instanceof Long) {
            // A Long response is narrowed to int, which keeps only its low 32 bits.
            return (int) ((Long) response).longValue();
        } else {
            // Any other type, such as a String, ends the lookup with a RuntimeException naming
            // that type.
            throw new RuntimeException("Unexpected type for intent response code: " +
                    response.getClass().getName());
        }
    }


    /**
     * Private class containing all Zaltator listener callbacks
     */
    private class BasicZaltatorListener extends ZaltatorListener{
        @Override
        public void onSuccess(){
            // Each callback wraps its send in try/catch, so a failed Unity delivery is logged and
            // never reaches the SDK that made the callback.
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onSuccessMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onFailure(){
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onFailureMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onRegistered(){
            try {
                Log.d(TAG,  "ZaltatorUnityActivity: onRegistered");
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onRegisteredMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onUnregistered(){
            try {
                Log.d(TAG, "ZaltatorUnityActivity: onUnregistered");
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onUnregisteredMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onIncomingPaidNotification(int resultCode, Intent data){
            try {
                // The intent is stored before forwarding, so getNotificationData still returns it
                // if forwarding throws.
                mNotificationData = data;
                handleIncomingPaidNotification(mNotificationData);
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onIncomingNotification(Intent data){
            try {
                mNotificationData = data;
                // Only an empty signal goes to Unity. The intent itself stays available through
                // getNotificationData.
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onIncomingNotificationMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onNotificationClosed(){
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onNotificationClosedMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void goToShop(){
            try {
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "goToShopMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void startZaltatorFlow(String recommendedProductId){
            try {
                // The product id is passed unchanged as the message argument.
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "startZaltatorFlowMessage", recommendedProductId);
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onPurchaseRequestSent(boolean success){
            try {
                // The boolean is encoded as "1" for true and "0" for false.
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onPurchaseRequestSentMessage", success?"1":"0");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onMenuSelectedGooglePlay(String itemId, String itemType, String developerPayload){
            try {
                // Three values are joined, for example "sku1", "inapp", "p" become
                // "sku1<*.*>inapp<*.*>p". A null value is formatted as the text "null".
                String payload = String.format("%s%s%s%s%s", itemId, MULTI_PARAMS_DELIMITER, itemType,
                        MULTI_PARAMS_DELIMITER, developerPayload);
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onMenuSelectedGooglePlayMessage", payload);
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }

        @Override
        public void onMenuCancelled(){
            try {
                // Sends an empty argument, like the other callbacks that carry no data.
                UnityPlayer.UnitySendMessage("ZaltatorAndroidObject", "onMenuCancelledMessage", "");
            } catch (Exception e) {
                Log.e(TAG, "ZaltatorUnityActivity: failed to send message to unity");
            }
        }
    }
}
