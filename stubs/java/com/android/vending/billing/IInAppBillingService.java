/*
 * Stand-in for the interface of Google Play's in-app billing service, which an app binds to.
 * The store app that serves it is not here: the phone's stand-in answers the bind with a plain
 * stand-in of the service (stubs/host/standin/PlayBilling.java). Only what IabHelper calls.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    /** The action of the bind intent, addressed to the store's package. */
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String STORE_PACKAGE = "com.android.vending";

    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_NOT_OWNED = 8;

    /** Bundle keys of the answers. */
    String RESPONSE_CODE = "RESPONSE_CODE";
    String DETAILS_LIST = "DETAILS_LIST";
    String BUY_INTENT = "BUY_INTENT";
    String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /** Extras of the purchase screen's result. */
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    int isBillingSupported(String packageName);

    /** DETAILS_LIST: a JSON object ({"productId", "price"}) for each of those products the store sells. */
    Bundle getSkuDetails(String packageName, ArrayList<String> skus);

    /** BUY_INTENT: the store's purchase screen, whose result carries PURCHASE_DATA and DATA_SIGNATURE. */
    Bundle getBuyIntent(String packageName, String sku, String developerPayload);

    /** The purchases the user owns, as signed JSON ({"productId", "purchaseToken", ...}). */
    Bundle getPurchases(String packageName);

    int consumePurchase(String packageName, String purchaseToken);

    /** The service's side, in the store's process: the bind answers with it. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
