/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

/** An item that the store sells. */
public class Item {
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public Item(String sku, String price, String title, String description) {
        mSku = sku;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
