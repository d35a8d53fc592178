/*
 * Tests KStoreHelper's in-app purchase flow with the billing helper it holds. That store knows
 * only what each test sets through addProduct, markOwned and markPaid. Every test opens the store
 * with IAPInit, and items then load from sku_items.txt. A purchase goes out as an activity started
 * for a result, which the test sends back through the activity. Each step's outcome is checked as
 * an "iap" callback.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.util.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class KStoreHelperTest extends AppTestBase {

	static final String COINS = "coins";
	static final String NO_ADS = "no_ads";

	@Before
	public void openStore() throws Exception {
		// Init returns true and then reports event id 1 with result 0 and two empty strings to
		// address 1.
		assertTrue(KStoreHelper.IAPInit(1L));
		assertEquals(Arrays.asList("iap", 1L, 1, 0, "", ""), nextCall());
	}

	void loadItems() throws Exception {
		// Loading the items reports event id 2 to address 2.
		KStoreHelper.loadSkuItemsFromFile("sku_items.txt", 2L);
		assertEquals(Arrays.asList("iap", 2L, 2, 0, "", ""), nextCall());
	}

	// The purchase result comes back as Android delivers it, through AppActivity.
	List<Object> purchase(String item) throws Exception {
		KStoreHelper.purchase(item, 3L);
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The purchase screen must be started with request code 10001. It is answered with
		// RESULT_OK and no data, and the billing helper decides the outcome.
		assertEquals(10001, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		return nextCall();
	}

	@Test
	public void setsUpAndLoadsTheShopItems() throws Exception {
		assertTrue(KStoreHelper.isInitialized());
		// Only no_ads gets store details and ownership. Coins has neither, so itemExists and
		// isPurchased are both false for it.
		KStoreHelper.helper_.addProduct(new SkuDetails(NO_ADS, "inapp", "$0.99", "No ads", "Removes the banner"));
		KStoreHelper.helper_.markOwned(NO_ADS);
		loadItems();

		assertTrue(KStoreHelper.itemExists(NO_ADS));
		assertFalse(KStoreHelper.itemExists(COINS));
		assertEquals("No ads", KStoreHelper.getSkuTitle(NO_ADS));
		assertEquals("Removes the banner", KStoreHelper.getSkuDescription(NO_ADS));
		assertEquals("$0.99", KStoreHelper.getSkuPrice(NO_ADS));
		assertEquals("inapp", KStoreHelper.getSkuType(NO_ADS));
		assertEquals(NO_ADS, KStoreHelper.getSkuDetails(NO_ADS));
		assertTrue(KStoreHelper.isPurchased(NO_ADS));
		assertFalse(KStoreHelper.isPurchased(COINS));

		KStoreHelper.IAPDeinit();
		assertFalse(KStoreHelper.isInitialized());
	}

	@Test
	public void buysAPaidItem() throws Exception {
		loadItems();
		// Paid but not yet owned: the store grants the item, and the sixth value, the purchase
		// data, is not empty.
		KStoreHelper.helper_.markPaid(NO_ADS);

		List<Object> call = purchase(NO_ADS);
		assertEquals(Arrays.asList("iap", 3L, 3, 0, NO_ADS), call.subList(0, 5));
		assertFalse(((String) call.get(5)).isEmpty());
		assertTrue(KStoreHelper.isPurchased(NO_ADS));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		loadItems();

		// Without markPaid the store answers not paid, which arrives as result 1 with empty
		// purchase data.
		assertEquals(Arrays.asList("iap", 3L, 3, 1, NO_ADS, ""), purchase(NO_ADS));
		assertFalse(KStoreHelper.isPurchased(NO_ADS));
	}

	@Test
	public void paidConsumableIsConsumedAndCounted() throws Exception {
		loadItems();
		// Coins can be bought twice because each purchase is consumed, which removes ownership.
		// The shop item's purchased count then reaches 2.
		KStoreHelper.helper_.markPaid(COINS);

		assertEquals(Arrays.asList("iap", 3L, 3, 0, COINS), purchase(COINS).subList(0, 5));
		assertEquals(Arrays.asList("iap", 3L, 3, 0, COINS), purchase(COINS).subList(0, 5));
		assertEquals(2, KStoreHelper.getItemFromShopItemList(COINS).getPurchased());
	}

	@Test
	public void alreadyOwnedItemIsASuccess() throws Exception {
		// Already owned before loading, so buying again still reports result 0, with empty
		// purchase data.
		KStoreHelper.helper_.markOwned(NO_ADS);
		loadItems();

		assertEquals(Arrays.asList("iap", 3L, 3, 0, NO_ADS, ""), purchase(NO_ADS));
	}
}
