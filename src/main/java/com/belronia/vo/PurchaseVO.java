package com.belronia.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase data that the payment screen returns: where and with which ids to verify the purchase.
 */
public class PurchaseVO
{
	/**
	 * Invalid JSON is only logged, so all three fields keep their empty defaults. A missing key
	 * also reads as an empty string, because optString returns "" for it.
	 */
	private String mVerifyUrl = "";
	private String mPurchaseId = "";
	private String mPaymentId = "";

	public PurchaseVO( String _jsonString )
	{
		try
		{
			JSONObject json = new JSONObject( _jsonString );
			mVerifyUrl = json.optString( "mVerifyUrl" );
			mPurchaseId = json.optString( "mPurchaseId" );
			mPaymentId = json.optString( "mPaymentId" );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}

	public String getVerifyUrl()
	{
		return mVerifyUrl;
	}

	public String getPurchaseId()
	{
		return mPurchaseId;
	}

	public String getPaymentId()
	{
		return mPaymentId;
	}
}
