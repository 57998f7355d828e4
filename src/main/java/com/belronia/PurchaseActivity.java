/*
 * Runs one purchase for a Unity game. It reads ITEM_GROUP_ID and ITEM_ID from its launching Intent
 * and starts the external payment activity with them. On a successful result it passes the raw
 * purchase data to Unity, then checks it against a verification server. The check runs in the
 * VerifyClientToServer AsyncTask, which makes up to three GET attempts on the verify URL and
 * compares the reply's status and payment id. Outcomes go through UnityPlayer.UnitySendMessage,
 * and the progress dialog field is shared between the activity helpers and the task callbacks.
 */
package com.belronia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.belronia.vo.PurchaseVO;
import com.belronia.vo.VerificationVO;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PurchaseActivity extends Activity {

    /**
     * Created in the task's onPreExecute and dismissed in onCancelled or onPostExecute; it stays
     * null until a verification task starts.
     */
    private ProgressDialog m_progressDialog;
    /**
     * Both ids come from the launching Intent's extras and are null when a key is absent; m_itemId
     * is also the payload of OnItemPurchaseCanceled.
     */
    private String m_itemGroupId = null;
    private String m_itemId = null;

    /**
     * The body is empty, so Log calls have no effect.
     */
    private static void Log(String _text)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log("OnCreate");

        Intent intent = getIntent();
        // Without an Intent or its extras no item is named, so the purchase fails at once.
        if (intent == null)
        {
            final String error = "intent is null";
            Log(error);
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", error);
            finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            final String error = "extras is null";
            Log(error);
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", error);
            finish();
            return;
        }

        m_itemGroupId = extras.getString("ITEM_GROUP_ID");
        m_itemId = extras.getString("ITEM_ID");
        Log("extras is '" + m_itemGroupId + "'   '" + m_itemId + "'");

        try {
            Bundle requestOwnedOptBundle = new Bundle();
            // The payment activity gets this app's package name plus both item ids, which are
            // passed on even when null.
            requestOwnedOptBundle.putString("THIRD_PARTY_NAME", getPackageName());
            requestOwnedOptBundle.putString("ITEM_GROUP_ID", m_itemGroupId );
            requestOwnedOptBundle.putString("ITEM_ID", m_itemId);

            ComponentName cname = new ComponentName( "com.sec.android.iap", "com.sec.android.iap.activity.PaymentMethodListActivity" );
            Intent requestOwnedIntent = new Intent("android.intent.action.MAIN");
            requestOwnedIntent.addCategory("android.intent.category.LAUNCHER");
            requestOwnedIntent.setComponent(cname);
            requestOwnedIntent.putExtras(requestOwnedOptBundle);
            startActivityForResult(requestOwnedIntent, SamsungInApp.REQUEST_CODE_IS_IAP_PAYMENT);
        } catch (Exception exception) {
            exception.printStackTrace();
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", exception.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log("onActivityResult");

        // Checked before resultCode, so a cancelled payment that returns no Intent is reported as
        // OnItemPurchaseFail rather than OnItemPurchaseCanceled.
        if (data == null || requestCode != SamsungInApp.REQUEST_CODE_IS_IAP_PAYMENT)
        {
            final String error = "data null or rCode not 1 (" + String.valueOf(requestCode) + ")";
            Log(error);
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", error);
            finish();
            return;
        }

        Bundle extras = data.getExtras();
        if (extras == null)
        {
            final String error = "extras is null";
            Log(error);
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", error);
            finish();
            return;
        }

        // RESULT_CANCELED is tested first so a user cancel reaches OnItemPurchaseCanceled; any
        // other non-OK code is a failure carrying that code.
        if (resultCode == Activity.RESULT_CANCELED) {

            final String error = "Purchase RESULT_CANCELED";
            Log(error);
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseCanceled", m_itemId);
            finish();
        }
        else if (resultCode != Activity.RESULT_OK) {

            final String error = "Purchase error not ok " + String.valueOf(resultCode);
            Log(error);
            UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", error);
            finish();
        }
        else
        {
            // Even with RESULT_OK the payment carries its own status; a missing STATUS_CODE reads
            // as 0 from getInt, and any value other than IAP_ERROR_NONE fails with ERROR_STRING
            // appended.
            int statusCode = extras.getInt("STATUS_CODE");
            String errorString = extras.getString("ERROR_STRING");
            String purchaseData = extras.getString("RESULT_OBJECT");

            if (statusCode != SamsungInApp.IAP_ERROR_NONE)
            {
                final String error = "Purchase error statusCode " + String.valueOf(statusCode) + ": " + errorString;
                Log(error);
                UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", error);
                finish();
            }
            else
            {
                // Unity gets the unverified data before verification starts, so OnPurchasedData
                // can be followed by OnItemPurchaseFail.
                UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnPurchasedData", purchaseData);

                PurchaseVO item = new PurchaseVO(purchaseData);
                new VerifyClientToServer(item).execute();
            }
        }

	}

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log("OnDestroy");
    }

    /**
     * Shows an indeterminate dialog with an empty title that the caller later passes to
     * dismissProgressDialog.
     */
    public ProgressDialog showProgressDialog(Context _context) {
        return ProgressDialog.show(_context, "", "Waiting...", true);
    }

    /**
     * Accepts null or an already hidden dialog and swallows any exception from dismiss.
     */
    public void dismissProgressDialog(ProgressDialog _progressDialog) {
        try {
            if (_progressDialog != null && _progressDialog.isShowing())
                _progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute validates the purchase and shows the dialog, doInBackground queries the server
     * off the main thread, and onPostExecute reports the result and finishes the activity.
     */
    private class VerifyClientToServer extends AsyncTask< Void, Void, Boolean >
    {
        PurchaseVO mPurchaseVO = null;
        VerificationVO mVerificationVO = null;

        public VerifyClientToServer(PurchaseVO _purchasedVO) {

            mPurchaseVO = _purchasedVO;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Without a verify URL, purchase id and payment id there is nothing to check, so the
            // task cancels; onPostExecute is then not called and onCancelled runs instead.
            if(mPurchaseVO == null ||
                    TextUtils.isEmpty(mPurchaseVO.getVerifyUrl()) ||
                    TextUtils.isEmpty(mPurchaseVO.getPurchaseId()) ||
                    TextUtils.isEmpty(mPurchaseVO.getPaymentId())
                    ) {
                cancel(true);
            }

            // Shown even after cancel, because onCancelled, which dismisses it, is delivered after
            // this method returns.
            m_progressDialog = showProgressDialog(PurchaseActivity.this);
        }

        @Override
        protected void onCancelled() {

            dismissProgressDialog(m_progressDialog);
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // The verify URL must already hold a query string, since the id is appended with
                // an ampersand: a URL ending in ?a=b becomes ?a=b&purchaseID= followed by the id.
                StringBuffer strUrl = new StringBuffer();
                strUrl.append( mPurchaseVO.getVerifyUrl() );
                strUrl.append( "&purchaseID=" + mPurchaseVO.getPurchaseId() );

                int retryCount = 0;

                String strResponse = null;
                // retryCount is tested before it increments, so the loop runs with counts 0, 1 and
                // 2: at most three attempts, each allowing 10000 ms to connect and 10000 ms to
                // read, stopping at the first non-empty reply.
                while( retryCount++ < 3 )
                {
                    strResponse = getHttpGetData(strUrl.toString(), 10000, 10000);

                    if( !TextUtils.isEmpty( strResponse ) )
                        break;
                }

                if( strResponse != null && !TextUtils.isEmpty( strResponse ) )
                {
                    mVerificationVO = new VerificationVO( strResponse );

                    // Success needs the status to equal the string true exactly and the server's
                    // payment id to match the purchase's; a reply with status true but another
                    // payment id fails.
                    if (mVerificationVO != null &&
                            "true".equals(mVerificationVO.getmStatus()) &&
                            mPurchaseVO.getPaymentId().equals(mVerificationVO.getmPaymentId()) )
                    {
                        return true;
                    }

                    return false;
                }
                else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            dismissProgressDialog(m_progressDialog);

            if (result)
            {
                UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchased", mVerificationVO.getOriginalJson());
            }
            else
            {
                // The server's original reply is preferred as the failure message; Unity gets the
                // generic text only when no reply was parsed or it is empty.
                if (mVerificationVO != null && !TextUtils.isEmpty(mVerificationVO.getOriginalJson()))
                {
                    UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", mVerificationVO.getOriginalJson());
                }
                else
                {
                    UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnItemPurchaseFail", "Unknown error!");
                }
            }

            finish();
        }

        /**
         * Returns the body only for HTTP 200; any other status or exception, such as a non-HTTP
         * URL failing the cast, yields null, which the retry loop treats as empty.
         */
        private String getHttpGetData( String _strUrl, int _connTimeout, int _readTimeout )
        {
            String strResult = null;

            BufferedInputStream bis = null;
            ByteArrayOutputStream buffer = null;

            try
            {
                final URL url = new URL(_strUrl);
                final URLConnection con = url.openConnection();

                con.setConnectTimeout(_connTimeout);
                con.setReadTimeout(_readTimeout);

                final HttpURLConnection httpConnection = (HttpURLConnection) con;
                httpConnection.setRequestMethod("GET");

                httpConnection.connect();

                int nResponse = httpConnection.getResponseCode();
                if(nResponse == HttpURLConnection.HTTP_OK) {

                    bis = new BufferedInputStream(httpConnection.getInputStream(), 4096);
                    buffer = new ByteArrayOutputStream(4096);

                    int nRead = 0;
                    byte[] bData = new byte[4096];

                    // Copies the body in 4096-byte chunks until read returns -1, then decodes it
                    // with the platform default charset.
                    while (true) {
                        nRead = bis.read(bData, 0, bData.length);
                        if (nRead == -1)
                            break;

                        buffer.write(bData, 0, nRead);
                    }

                    buffer.flush();

                    strResult = buffer.toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each close is tried separately with its errors ignored, so one failure cannot
                // skip the other or replace the result.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {}
                }
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException ioe) {}
                }
            }

            return strResult;
        }
    }
}
