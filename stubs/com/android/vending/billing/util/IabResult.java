/*
 * Stand-in for the in-app billing helper's result: the store's response code, 0 for success.
 */
package com.android.vending.billing.util;

public class IabResult {

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
