/*
 * Stand-in for the Google Play in-app billing helper (a billing service, not rebuilt here). Its
 * store answers unpaid: it knows no product, and nothing is owned or paid, until a test's own call
 * (addProduct, markOwned, markPaid) says so. The key it is given is neither decoded nor checked.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_NOT_PAID = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Map<String, SkuDetails> products = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private final Set<String> paid = new HashSet<String>();

	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	// A test's own calls: the store knows a product, the user owns one, or pays for the next
	// purchase of one.
	public void addProduct(SkuDetails details) {
		products.put(details.getSku(), details);
	}

	public void markOwned(String sku) {
		owned.put(sku, new Purchase(sku, UUID.randomUUID().toString()));
	}

	public void markPaid(String sku) {
		paid.add(sku);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
	}

	public void dispose() {
		purchaseListener = null;
	}

	public void flagEndAsync() {
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		for (String sku : moreSkus) {
			if (querySkuDetails && products.containsKey(sku)) {
				inv.skuDetails.put(sku, products.get(sku));
			}
		}
		inv.purchases.putAll(owned);
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		// The store's purchase screen; its result comes back through handleActivityResult.
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;

		if (owned.containsKey(purchaseSku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED), null);
		} else if (paid.contains(purchaseSku)) {
			Purchase purchase = new Purchase(purchaseSku, UUID.randomUUID().toString());
			owned.put(purchaseSku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_NOT_PAID), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK));
	}
}
