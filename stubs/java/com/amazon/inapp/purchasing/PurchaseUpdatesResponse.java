/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

/** The user's earlier purchases: the stand-in store keeps none. */
public class PurchaseUpdatesResponse {
    private final String mRequestId;

    PurchaseUpdatesResponse(String requestId) {
        mRequestId = requestId;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
