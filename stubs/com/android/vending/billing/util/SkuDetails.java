/*
 * Stand-in for the in-app billing helper's product details, as the store gives them.
 */
package com.android.vending.billing.util;

public class SkuDetails {

	private final String sku;
	private final String type;
	private final String price;
	private final String title;
	private final String description;

	/**
	 * Takes each field directly, whereas the billing helper's class parses them from the store's
	 * JSON.
	 */
	public SkuDetails(String sku, String type, String price, String title, String description) {
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
