/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the store's answers, on the main thread. */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
