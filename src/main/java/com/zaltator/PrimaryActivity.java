package com.zaltator;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

/**
 * The Zaltator flow screen that ZaltatorManager opens for a purchase, a menu or a notification.
 * It hosts the web app, whose plug-in (ZaltatorWebApp, named in res/xml/config.xml) reads and
 * fills the flow's state kept here.
 */
public class PrimaryActivity extends CordovaActivity
{
    private static final int MAX_RETRIES = 3;

    // The purchase as the server created it (PurchaseTask).
    Product product;
    Product giftProduct;
    Product promoProduct;
    String purchaseId;
    String uploadUrl;
    String shareUrl;
    String shareMessage;
    /**
     * Counts failed purchase attempts so far. PurchaseTask stops trying once this reaches
     * MAX_RETRIES.
     */
    int retryCount;

    private ContactItem selectedContact;
    private String selectedBarterId;
    private String selfieUri;
    Rect selfieArea;
    private Notification notification;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The web app shows the game's icon from this file (ZaltatorWebApp.getAppIcon).
        ZaltatorUtils.saveBitmap(this, ZaltatorUtils.drawableToBitmap(getPackageManager().getApplicationIcon(getApplicationInfo())),
                "app_icon.png", Bitmap.CompressFormat.PNG);
        // Opened for a notification: the push data extras name the notification's purchase.
        final Bundle extras = getIntent().getExtras();
        // Only a notification intent carries purchase_id. Setting purchaseId here lets WebRequests
        // name that purchase before any PurchaseTask runs.
        if (extras != null && extras.containsKey(Notification.EXTRA_PURCHASE_ID))
        {
            notification = new Notification(extras);
            purchaseId = notification.getPurchaseId();
        }
    }

    public ContactItem getSelectedContact()
    {
        return selectedContact;
    }

    public void setSelectedContact(final ContactItem selectedContact)
    {
        this.selectedContact = selectedContact;
    }

    public String getSelectedBarterId()
    {
        return selectedBarterId;
    }

    public void setSelectedBarterId(final String selectedBarterId)
    {
        this.selectedBarterId = selectedBarterId;
    }

    public String getSelfieUri()
    {
        return selfieUri;
    }

    /**
     * The selfie's uri and the area of it that is shared
     */
    public void setSelfie(final String uri, final int x, final int y, final int width, final int height)
    {
        selfieUri = uri;
        // Rect takes right and bottom, not a size. For example, (10, 20, 100, 50) gives Rect(10,
        // 20, 110, 70), whose width() and height() WebRequests sends back as 100 and 50.
        selfieArea = new Rect(x, y, x + width, y + height);
    }

    /**
     * The notification this activity was opened with, or null
     */
    public Notification getNotification()
    {
        return notification;
    }

    /**
     * Creates the purchase on the server (true: overwriting the current one) and fills the
     * purchase fields; a failed attempt is retried while retryCount is under MAX_RETRIES.
     * The result says whether the purchase was created.
     */
    public class PurchaseTask extends AsyncTask<Boolean, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final Boolean... overwrite)
        {
            // Every failed attempt adds to the shared retryCount, so there are at most MAX_RETRIES
            // (3) requests in all.
            while (retryCount < MAX_RETRIES)
            {
                try
                {
                    final WebRequest request = WebRequests.createRequest(PrimaryActivity.this, "purchase");
                    request.params.put("overwrite", overwrite[0]);
                    // get() blocks this background thread until WebRequestManager's thread has the
                    // answer or the failure.
                    final JSONObject answer = WebRequestManager.getInstance(PrimaryActivity.this).send(request).get();
                    // getJSONObject and getString throw on a missing field, which counts as a
                    // failed attempt. The gift and promo products are optional and become null.
                    product = new Product(answer.getJSONObject("product"));
                    giftProduct = Product.fromJson(answer.optJSONObject("giftProduct"));
                    promoProduct = Product.fromJson(answer.optJSONObject("promoProduct"));
                    uploadUrl = answer.getString("uploadUrl");
                    shareUrl = answer.getString("shareUrl");
                    shareMessage = answer.getString("shareMessage");
                    purchaseId = answer.getString("purchaseId");
                    return true;
                }
                catch (Exception e)
                {
                    retryCount++;
                    MyLog.logError("PrimaryActivity: purchase attempt " + retryCount + " failed", e);
                }
            }
            return false;
        }
    }
}
