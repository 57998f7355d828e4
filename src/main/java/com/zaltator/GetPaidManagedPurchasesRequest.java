/*
 * Requests the paid managed purchases from the API base URL under a fixed version segment, as
 * base/1/getPaidManagedPurchases.
 */
package com.zaltator;

import android.content.Context;

public class GetPaidManagedPurchasesRequest extends ZaltatorApiRequest {

	private static final String METHOD_PATH = "getPaidManagedPurchases";
	
	public GetPaidManagedPurchasesRequest(Context context)
			throws ZaltatorAccount.AccountsNotFound, ZaltatorAccount.GoogleIdTokenGenerationFailed {
		super(context);
	}

	@Override
	public final String getUrl() {
		// base url / api version / method
		return String.format("%s/%s/%s", super.getUrl(), 1, METHOD_PATH);
	}

	@Override
	public final int getMethod() {
		// Uses the same method code as GetPurchaseStatusRequest.
		return 1;
	}

}
