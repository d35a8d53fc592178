/*
 * Holds one store item from the asset list: its SKU id, whether it is consumable, and a purchase
 * count that KStoreHelper sets to 1 for owned items and raises by one on each consume.
 */
package org.cocos2dx.cpp;

public class ShopItem {
    private String id;
    private boolean consumable;
    //購入済みか
    // 0なら未購入、1以上なら購入済み（消費型では購入回数）
    private int purchased;

    ShopItem() {
        setId("");
        setConsumable(false);
        setPurchased(0);
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPurchased() {
        return purchased;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }
}
