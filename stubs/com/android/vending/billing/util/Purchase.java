/*
 * Stand-in for the in-app billing helper's purchase: its sku and token.
 */
package com.android.vending.billing.util;

public class Purchase {

	private final String sku;
	private final String token;

	Purchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
