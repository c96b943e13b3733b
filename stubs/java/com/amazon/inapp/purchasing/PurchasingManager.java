/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The calls to the store. Each answer reaches the registered observer on the main thread after
 * the call has returned. The store answers unpaid: it sells no items unless told (store.items),
 * and every purchase fails.
 */
public final class PurchasingManager {

    /** The store behind the calls. */
    public static class Store {
        /** The items for sale, by SKU: none unless told. */
        public final Map<String, Item> items = new HashMap<String, Item>();

        /** The answer to a purchase of that SKU. */
        public PurchaseResponse.PurchaseRequestStatus purchase(String sku) {
            return PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
    }

    public static Store store = new Store();

    private static BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
        answer(new Runnable() {
            public void run() {
                sObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        answer(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "sandbox-user"));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(final Set<String> skus) {
        final Map<String, Item> found = new HashMap<String, Item>();
        for (String sku : skus) {
            if (store.items.containsKey(sku)) {
                found.put(sku, store.items.get(sku));
            }
        }
        answer(new Runnable() {
            public void run() {
                sObserver.onItemDataResponse(new ItemDataResponse(found));
            }
        });
        return newRequestId();
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        final PurchaseResponse.PurchaseRequestStatus status = store.purchase(sku);
        System.out.println("Amazon store (stand-in): purchase " + sku + " -> " + status);
        answer(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(new PurchaseResponse(requestId, status));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = newRequestId();
        System.out.println("Amazon store (stand-in): purchase updates: no receipts");
        answer(new Runnable() {
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId));
            }
        });
        return requestId;
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
