/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
    private final Map<String, Item> mItemData;

    ItemDataResponse(Map<String, Item> itemData) {
        mItemData = itemData;
    }

    /** The asked-for items that the store knows, by SKU. */
    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
