/*
 * Bridges native game code to Google Play in-app billing through IabHelper, reporting each
 * asynchronous outcome by queueing nativeIAPCallback on the GL thread with an event id, a result
 * code and optional SKU and token strings. Calls are expected in order: setup records the
 * Activity, IAPInit builds and starts the helper, loadSkuItemsFromFile reads the item list from
 * assets and queries the inventory, and then purchase, consumePurchase and the inventory getters
 * can be used. The static fields helper_, inventory_, shopItemList_ and
 * purchaseDoneCallbackAddress_ carry state between these calls. Billing work is posted to the UI
 * thread through me_.runOnUiThread.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class KStoreHelper extends Activity{

    /**
     * Result codes sent to native code; the explicit int values, not the ordinals, are what
     * crosses the boundary, and only SUCCESS and FAILURE are sent from this class.
     */
    public enum KStoreEventResultType {
        SUCCESS(0),
        FAILURE(1),
        ALREADY_PURCHASE(2),
        VALIDATION_FAILURE(3),
        SERVICE_UNAVAILABLE(4);


        private final int value;


        private KStoreEventResultType( int value) {
            this.value = value;
        }

        public int getValue () {
            return value;
        }
    }

    /**
     * Tells the native callback which operation it is reporting on; this class sends only
     * STORE_INIT, LOAD_SKUITEM and PURCHASE_ITEM.
     */
    public enum KStoreEventId {
        UNKNOWN_EVENT(0),
        STORE_INIT(1),
        LOAD_SKUITEM(2),
        PURCHASE_ITEM(3),
        RESTORE_ITEMS(4);


        private final int value;


        private KStoreEventId( int value) {
            this.value = value;
        }

        public int getValue () {
            return value;
        }
    }

    public static final boolean isDebug_ = false;

    /**
     * Non-null from the moment IAPInit builds it until destroyHelper runs, so isInitialized turns
     * true before setup has actually finished.
     */
    public static IabHelper helper_ = null;

    private static String base64EncodedPublicKey = "";

    /**
     * Activity given to setup; IAPInit fails without it, and asset loading and every runOnUiThread
     * call use it.
     */
    static Activity me_ = null;

    private static GLSurfaceView glSurfaceView_ = null;

    /**
     * Returns the key in its stored, altered form; IAPInit rebuilds the usable key from it before
     * creating the helper.
     */
    private static String getEncodedPublicKey(){
        return "MIIBIKjANBgkqhki9.w0BAQEFAAOCAQ8AMIIBCgKCAQEAkfOVp.QO93SCXKkm6c86DkO2"+
                "2K.cJtRp1lnAdZgxKtxSkWESezh7vR72Ne+7qb1nkAekVJZX8h79WiF66XzqMJTp"+
                "/JJm3wqEOTJux7AudoP4mgCdN9i/W7xNQUYIFLDIAE1RIAAwo62Nmc12udcupinX"+
                "e3b.3.Tqn3BEwfr2DwJ9NnpH69KDQzb9ru.xMEhB2ByzqQHiKXvqCU0ULkwweHW0"+
                "kvXkVcvoJ9NjyZUhjiJ81H9K/eFiWe5PmkooveS2bxn5WjU+Yi14yXY0tXZK6q8N"+
                "2I.ONs/t/40IzBnSNqYVXOKaxhsKSUt+knqXKvKwaMUP+BRAvaiB88FxPqPV1QID"+
                "AQAB";
    }

    /**
     * Set only by a successful inventory query and null before that; itemExists checks for null,
     * but the getSku* methods use it directly.
     */
    static Inventory inventory_ = null;

    /**
     * Item list read from the asset file; it is created on the first load and cleared on later
     * loads, so it must be loaded before lookups.
     */
    static List<ShopItem> shopItemList_ = null;

    /**
     * Must run before IAPInit and the other calls that go through me_.
     */
    public static void setup(Activity _me, GLSurfaceView _glSurfaceView) {
        me_ = _me;
        glSurfaceView_ = _glSurfaceView;
    }

    /**
     * Queues the native call on the GL renderer thread so native code is never entered from the UI
     * or billing threads; callbackAddress is handed back unchanged for native code to route the
     * result.
     */
    public static void runNativeCallback(final long  callbackAddress,
                                                           final int eventId,
                                                           final int eventResultType,
                                                           final String skuInfo,
                                                           final String purchaseData){
        AppActivity.glSurface_.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeIAPCallback(callbackAddress, eventId, eventResultType, skuInfo, purchaseData);
            }
        });
    }

    public static boolean isInitialized() {
        return helper_ != null;
    }

    // IABの初期化
    public static boolean IAPInit(final long callbackAddress) {
        // Without an Activity the failure is still reported through the callback and also returned
        // as false.
        if (me_ != null) {
            // 埋め込まれた文字列から公開鍵を復元する
            String _base64EncodedPublicKey = getEncodedPublicKey();
            // nn starts with a placeholder character that substring(1) removes when the helper is
            // built, so only the characters appended by the loop make up the key.
            String nn = "U";
            // pos = ceil(sqrt(23)) = ceil(4.80) = 5, so index 5 is skipped; from i = 21 on, pos
            // drops by half rounded down: 5 to 3, 2, 1, then stays at 1. Since pos is then below
            // i, no later index matches, and only the sixth character is dropped.
            int pos = (int) Math.ceil(Math.sqrt(23));
            for (int i = 0; i < _base64EncodedPublicKey.length(); ++i) {
                if (i == pos) {
                    continue;
                } else {
                    char c = _base64EncodedPublicKey.charAt(i);
                    // Each character is mapped from the original string, so a '9' produced from
                    // '.' is never turned into 'G'.
                    if (c == '.') {
                        nn += '9';
                    } else if (c == '9') {
                        nn += 'G';
                    } else {
                        nn += c;
                    }
                }
                if (i > 20) {
                    pos -= (int) (pos / 2.0);
                }
            }
            // Returning true below means setup was started, not that it succeeded; the real
            // outcome arrives as a STORE_INIT callback.
            helper_ = new IabHelper(me_, nn.substring(1));
            helper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished( IabResult result) {
                    if (result.isSuccess()) {
                        runNativeCallback(callbackAddress,
                                KStoreEventId.STORE_INIT.getValue(),
                                KStoreEventResultType.SUCCESS.getValue(), "", "");
                    } else {
                        runNativeCallback(callbackAddress,
                                KStoreEventId.STORE_INIT.getValue(),
                                KStoreEventResultType.FAILURE.getValue(), "", "");
                    }
                }
            });
            return true;

        } else {
            runNativeCallback(callbackAddress,
                    KStoreEventId.STORE_INIT.getValue(),
                    KStoreEventResultType.FAILURE.getValue(), "", "");
            return false;
        }
    }

    /**
     * Leaves helper_ null even when it was already null, so isInitialized reports false
     * afterwards.
     */
    private static void destroyHelper () {
        if (helper_ != null) {
            helper_.dispose();
        }
        helper_ = null;
    }

    // IABの後始末
    public static void IAPDeinit() {
        // Disposal runs on the UI thread, where the helper's other work is started; me_ must still
        // be set.
        me_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyHelper();
            }
        });

    }

    // アセットからアイテムのリストデータを読み込む
    private static void __loadItemListFromFile(String fileName) {
        // Reusing and clearing the list means items from an earlier file do not linger after a
        // reload.
        if (shopItemList_ == null) {
            shopItemList_ = new ArrayList<ShopItem>();
        } else {
            shopItemList_.clear();
        }
        AssetManager am = me_.getAssets();

        InputStream in = null;
        try {
            in = am.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStreamReader ir = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(ir);

        String str = null;
        try {
            str = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each line is "id;flag", and only a flag of exactly "1" marks the item consumable; for
        // example "coin100;1" gives a consumable item and "noads;0" a non-consumable one.
        while (str != null) {
            try {
                ShopItem newItem = new ShopItem();
                String[] splitString = str.split(";");
                newItem.setId(splitString[0]);
                if (splitString[1].equals("1")) newItem.setConsumable(true);
                shopItemList_.add(newItem);

                // Reading the next line inside the try moves the loop forward; the loop ends when
                // readLine returns null at the end of the file.
                str = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    // 読み込んだアイテムリストから、IDに対応するアイテムを取得する。なければnullを返す。
    static ShopItem getItemFromShopItemList(String item) {
            // Linear scan that stops at the first item whose id matches and returns null if none
            // does; shopItemList_ must already be loaded.
            boolean found = false;
            ShopItem retItem = null;
            for (int x = 0; !found && x < shopItemList_.size(); x++) {
                if (shopItemList_.get(x).getId().equals(item)) {
                    retItem = shopItemList_.get(x);
                    found = true;
                }
            }

            return retItem;
        }

    //SKUのロード
    public static void loadSkuItemsFromFile(String fileName,
                                            final long callbackAddress) {
        /// アイテムファイルを読み込む
        __loadItemListFromFile(fileName);

        // SKU ids are queried in file order, one per line read.
        final List<String> skuList = new ArrayList<String>();
        for (int x = 0; x < shopItemList_.size(); x++) {
            skuList.add(shopItemList_.get(x).getId());
        }
        // 読み込んだリストからIAB情報を引き出す
        me_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing true asks IabHelper for SKU details as well as owned purchases, which
                // the getSku* methods rely on.
                helper_.queryInventoryAsync(true,
                        skuList,
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished( IabResult result,
                                                                  Inventory inv) {
                                if (result.isSuccess()) {
                                    // On failure neither inventory_ nor the purchased flags
                                    // change, so results from an earlier load stay in place.
                                    inventory_ = inv;
                                    // 購入済のアイテムをフラグに1をセットする。
                                    ListIterator<ShopItem> litr = shopItemList_.listIterator();
                                    while (litr.hasNext()) {
                                        ShopItem element = litr.next();
                                        // Owned items are set to exactly 1; a higher count for a
                                        // consumable comes only from consumePurchase.
                                        if (inventory_.hasPurchase(element.getId()))
                                            element.setPurchased(1);
                                    }
                                    runNativeCallback(callbackAddress,
                                            KStoreEventId.LOAD_SKUITEM.getValue(),
                                            KStoreEventResultType.SUCCESS.getValue(), "", "");
                                } else {
                                    runNativeCallback(callbackAddress,
                                             KStoreEventId.LOAD_SKUITEM.getValue(),
                                             KStoreEventResultType.FAILURE.getValue(), "", "");
                                }
                            }
                        });
            }
        });
    }

    /**
     * True only once an inventory has loaded and it holds details for this SKU; call this before
     * the getters below.
     */
    public static boolean itemExists(final String item) {
        if (inventory_ == null
                || inventory_.getSkuDetails(item) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The getters below read fields of the SKU details and throw if itemExists would return false.
     */
    public static String getSkuDescription(final String item) {
        return inventory_.getSkuDetails(item).getDescription();
    }

    public static String getSkuPrice(final String item) {
        return inventory_.getSkuDetails(item).getPrice();
    }

    /**
     * Returns the SKU id from the details, not the whole details object.
     */
    public static String getSkuDetails(final String item) {
        return inventory_.getSkuDetails(item).getSku();
    }

    public static String getSkuTitle(final String item) {
        return inventory_.getSkuDetails(item).getTitle();
    }

    public static String getSkuType(final String item) {
        return inventory_.getSkuDetails(item).getType();
    }

    /**
     * Unknown ids return false, as does a count of 0.
     */
    public static boolean isPurchased(final String item) {
        ShopItem shopItem = getItemFromShopItemList(item);

        boolean result = false;
        if (shopItem != null) {
            if (shopItem.getPurchased() > 0) result = true;
            else result = false;
        }
        return result;
    }

    /**
     * Native callback for the purchase in progress; reset to 0 once a result is reported, and
     * overwritten by each new purchase or consumePurchase call.
     */
    public static long purchaseDoneCallbackAddress_ = 0;

    public static void purchase(final String item,
                         final long callbackAddress) {
        // アイテム購入処理が呼ばれる時の関数ポインタを覚える
        purchaseDoneCallbackAddress_ = callbackAddress;
        me_.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String id = "android_id";
                // 10001 is the request code that onActivityResult hands back to the helper, and
                // "android_id" is passed as the extra data of the purchase.
                helper_.launchPurchaseFlow(me_, item, 10001,
                             new IabHelper.OnIabPurchaseFinishedListener() {

                                 @Override
                                 public void onIabPurchaseFinished(IabResult result,
                                                                   Purchase info) {
                                     boolean purchaseSuccess = false;

                                     // A consumable is consumed right away; flagEndAsync clears
                                     // the helper's busy state so consumeAsync can start, and the
                                     // return leaves the final report to consumePurchase.
                                     if (result.isSuccess()) {
                                         purchaseSuccess = true;
                                         ShopItem shopItem = getItemFromShopItemList(item);
                                         // The item must be in the loaded list, because a null
                                         // lookup result is used directly here.
                                         if (shopItem.isConsumable()) {
                                             helper_.flagEndAsync();
                                             consumePurchase(info, purchaseDoneCallbackAddress_);
                                             return;
                                         } else {
                                             shopItem.setPurchased(1);
                                         }
                                     }

                                     // Response 7 is Play Billing's item-already-owned code and is
                                     // treated as a success, with a consumable consumed from the
                                     // purchase held in inventory_.
                                     if (result.getResponse() == 7) {
                                         purchaseSuccess = true;
                                         ShopItem shopItem = getItemFromShopItemList(item);
                                         if (shopItem.isConsumable()) {
                                             helper_.flagEndAsync();
                                             consumePurchase(inventory_.getPurchase(item), purchaseDoneCallbackAddress_);
                                             return;
                                         } else {
                                             shopItem.setPurchased(1);
                                         }
                                     }

                                     // The success path sends the token when a Purchase is
                                     // present; in the already-owned case info can be null, so an
                                     // empty string is sent.
                                     if (purchaseSuccess) {
                                         runNativeCallback(callbackAddress,
                                             KStoreEventId.PURCHASE_ITEM.getValue(),
                                             KStoreEventResultType.SUCCESS.getValue(),
                                             item,
                                             info != null ? info.getToken() : "");
                                         // 購入処理した後のコールバックを忘れる。
                                         purchaseDoneCallbackAddress_ = 0;
                                     } else {
                                         runNativeCallback(purchaseDoneCallbackAddress_,
                                             KStoreEventId.PURCHASE_ITEM.getValue(),
                                             KStoreEventResultType.FAILURE.getValue(),
                                             item, "");
                                         // 購入処理した後のコールバックを忘れる。
                                         purchaseDoneCallbackAddress_ = 0;
                                     }
                                    }
                                },
                             id);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Gives the helper first chance at activity results so it can finish the purchase flow
        // started with request code 10001; anything else goes to the default handling.
        if (helper_.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // not handled, so handle it ourselves
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Also used on its own: the given address replaces any pending one and is the only one
     * reported to.
     */
    public static void consumePurchase(final Purchase info,
                             final long callbackAddress) {
        purchaseDoneCallbackAddress_ = callbackAddress;
        me_.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                   helper_.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {

                       @Override
                       public void onConsumeFinished(Purchase org, IabResult result) {
                           if (result.isSuccess()) {

                               //購入済みにする
                               ShopItem myItem = getItemFromShopItemList(org.getSku());
                               // Each successful consume adds one to the count, for example 1
                               // becomes 2, so consumables record how many times they were bought.
                               myItem.setPurchased(myItem.getPurchased() + 1);

                               // Cleared in both branches so the helper accepts the next
                               // asynchronous operation.
                               helper_.flagEndAsync();

                               runNativeCallback(
                                       purchaseDoneCallbackAddress_,
                                       KStoreEventId.PURCHASE_ITEM
                                               .getValue(),
                                       KStoreEventResultType.SUCCESS
                                               .getValue(), org.getSku(),
                                       org.getToken());
                               // 購入処理した後のコールバックを忘れる。
                               purchaseDoneCallbackAddress_ = 0;

                           } else {
                               helper_.flagEndAsync();
                               runNativeCallback(
                                       purchaseDoneCallbackAddress_,
                                       KStoreEventId.PURCHASE_ITEM
                                               .getValue(),
                                       KStoreEventResultType.FAILURE
                                               .getValue(), org.getSku(),
                                       org.getToken());
                               // 購入処理した後のコールバックを忘れる。
                               purchaseDoneCallbackAddress_ = 0;
                           }
                       }
                   } );
               }
        });
    }

    /**
     * Implemented in the native library; receives exactly the values queued by runNativeCallback.
     */
    static private native void nativeIAPCallback(final long   callbackAddress,
                                          final int eventId,
                                          final int eventResult,
                                          final String skuInfo,
                                          final String purchaseData);
}
