/*
 * Stand-in for the in-app billing helper's purchase: its sku, token and developer payload.
 */
package com.android.vending.billing.util;

public class Purchase {

	private final String sku;
	private final String token;
	private final String developerPayload;

	Purchase(String sku, String token, String developerPayload) {
		this.sku = sku;
		this.token = token;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
