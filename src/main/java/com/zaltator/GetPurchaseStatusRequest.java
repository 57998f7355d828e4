/*
 * Requests purchase status at base/getPurchaseStatus. Unlike GetPaidManagedPurchasesRequest, the
 * path has no version segment.
 */
package com.zaltator;

import android.content.Context;

public class GetPurchaseStatusRequest extends ZaltatorApiRequest {

	private static final String METHOD_PATH = "getPurchaseStatus";
	
	public GetPurchaseStatusRequest(Context context)
			throws ZaltatorAccount.AccountsNotFound, ZaltatorAccount.GoogleIdTokenGenerationFailed {
		super(context);
	}

	@Override
	public final String getUrl() {
		return String.format("%s/%s", super.getUrl(), METHOD_PATH);
	}

	@Override
	public final int getMethod() {
		return 1;
	}

}
