package com.zaltator;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** Proxy for the in-app billing service from the Play Store.
 * */
final class IabHelper {

	// RESULT codes we get from the Play Store
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4; // item not available for purchase
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6; // some other error
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** For internal use only. */
	public static final int ERROR_CODE_BASE = -1000;
	
	/** For internal use only. */
	public static final int ERROR_CODE_UNKNOWN = -1001;
	
	// Keys for the response Bundle
	public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
	public static final String DETAILS_LIST_KEY = "DETAILS_LIST";
	public static final String BUY_INTENT_KEY = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_CONTINUATION_TOKEN_KEY = "INAPP_CONTINUATION_TOKEN";

	// Item type values
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Key for the SKU list in a details query
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    /** The Play Store billing service (interface for requesting payments and purchases) */
	IInAppBillingService billingService;
    
    /** The connection to the billing service */
    ServiceConnection serviceConnection;

    /** Indicates if connection (and set up) with Play Store service was successful */
    boolean setupDone = false;

    /** Indicates if this controller of the service was disposed */
    boolean disposed = false;

    /** The context used to bind to the service */
	Context context;

	public IabHelper(Context context) {
        // use the application context so the activity's context isn't leaked
        this.context = context.getApplicationContext();
	}
	
    /**
     * @param response Raw response from Play Store purchase service
     * @return Response code as found in the response Bundle
     */
	private static int getResponseCode(Bundle response) {
		Object code = response.get(RESPONSE_CODE_KEY);
		int responseCode;
		if (code == null) {
			MyLog.debug("Bundle with null response code, assuming OK (known issue)");
			responseCode = RESULT_OK;
		    
		} else if (code instanceof Integer) {
		    responseCode = ((Integer)code).intValue();
		    
		} else if (code instanceof Long) {
		    // Long values are cut to int, which only keeps the value when it fits in 32 bits.
		    responseCode = (int)((Long)code).longValue();
		    
		} else {
			MyLog.debug("Unexpected type for bundle response code.");
			MyLog.debug(code.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
		return responseCode;
	}

    /**
     * Disposes of this manager (makes it unusable) 
     */
	private void dispose() {
		MyLog.debug("IabHelper: Disposing.");
		setupDone = false;
	    if (serviceConnection != null) {
	        MyLog.debug("IabHelper: Unbinding from service.");
	        if (context != null) {
				// Unbinding happens before the fields are cleared, since it needs both the context
				// and the connection.
				context.unbindService(serviceConnection);
			}
	    }
	    disposed = true;
	    context = null;
	    serviceConnection = null;
	    billingService = null;
	}

    /** Starts the set up -
     * that is, binds to the Play Store service, or reports
     * billing as unavailable if the service can't be found.
     * @param onIabSetupDoneListener
     */
	private void startSetup(final OnIabSetupFinishedListener onIabSetupDoneListener) {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
		
		// Set up may only start once per instance.
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}

		// Connect to IAB service
		serviceConnection = new IabServiceConnection(this, onIabSetupDoneListener);

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Checking for a service first reports billing unavailable at once instead of a bind that
		// would never connect.
		if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			// Service not available - return with error
			onIabSetupDoneListener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE));
		} else {
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}		
    

	public interface OnIabSetupFinishedListener {
	    /**
	    * Called to notify that setup is complete.
	     *
	     * @param result The result of the setup process.
	     */
	    void onIabSetupFinished(IabResult result);
	}
	
	/**
	 * Queries the details of the given SKUs (duplicates are sent once).
	 * @return the details list, or null if it is empty or the query failed
	 * @throws RemoteException
	 */
	public final ArrayList<String> querySkuDetails(String itemType, List<String> skus) throws RemoteException {

		// contains makes deduplication quadratic in the list size but keeps the first-seen order.
		final ArrayList<String> skuList = new ArrayList<String>(skus.size());
		
		for (String sku : skus)
				if (!skuList.contains(sku))
					skuList.add(sku);
			
		final Bundle query_skus = new Bundle();
		query_skus.putStringArrayList(ITEM_ID_LIST, skuList);
		// billing API version 3
		final Bundle skuDetails = billingService.getSkuDetails(3,
		                context.getPackageName(), itemType, query_skus);
		
		if (!skuDetails.containsKey(DETAILS_LIST_KEY)) {
		    int response = getResponseCode(skuDetails);
		    if (response != RESULT_OK) {
		        MyLog.debug("IabHelper: getSkuDetails() failed: " + response);
		    }
		    else {
		        MyLog.debug("IabHelper: getSkuDetails() returned a bundle with neither an error nor a detail list.");
		    }
		    return null;
		}
		final ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST_KEY);
		
		// An empty list is returned as null, the same as a failed query.
		if (responseList.size() > 0) {
			return responseList;			
		}
		
		return null;
	}
	
}
