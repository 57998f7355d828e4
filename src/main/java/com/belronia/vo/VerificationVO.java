/*
 * Parses the verification server's JSON answer into a status and a payment id, keeping the raw
 * text as it was given.
 */
package com.belronia.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The verification server's answer to a purchase, with the JSON it came as.
 */
public class VerificationVO
{
	private String mStatus = "";
	private String mPaymentId = "";
	private String mOriginalJson = "";

	public VerificationVO( String _jsonString )
	{
		// The raw text is stored before parsing, so getOriginalJson returns it even when the JSON
		// is malformed.
		mOriginalJson = _jsonString;
		try
		{
			JSONObject json = new JSONObject( _jsonString );
			// optString gives "" for an absent key; after a parse failure both fields keep their
			// "" defaults.
			mStatus = json.optString( "mStatus" );
			mPaymentId = json.optString( "mPaymentId" );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}

	public String getmStatus()
	{
		return mStatus;
	}

	public String getmPaymentId()
	{
		return mPaymentId;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}
}
