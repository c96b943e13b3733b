/*
 * Wraps the in-app billing service's binder. startSetup binds and reports whether billing is
 * supported; after that, queryInventoryAsync, launchPurchaseFlow and consumeAsync call the bound
 * service. A purchase spans two calls: launchPurchaseFlow records the request code and listener,
 * and the hosting activity must pass its onActivityResult to handleActivityResult, which uses that
 * record once. dispose unbinds and forgets any pending purchase.
 */
package com.briderex.orderup.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, which it binds to. Every listener is called on
 * the main thread; the inventory and consume calls do their work on a thread of their own.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = IInAppBillingService.RESULT_OK;
    /** The service's answer could not be read, or the purchase screen could not be shown. */
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context is kept, so bindService and unbindService go through the same
     * context whatever activity built the helper.
     */
    private final Context mContext;
    /**
     * Posts listener calls to the main looper, both from the worker threads and from failPurchase.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null before the connection, after a disconnection and after dispose. launchPurchaseFlow
     * refuses to buy while it is null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The pending purchase: while mPurchaseListener is non-null, an activity result with
     * mRequestCode is taken as the purchase screen's answer.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** Signatures are checked by the game's server (ChefVerificationManager), not with the key here. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /** Binds to the billing service and asks whether it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface yields null for a null binder, and setup then ends as unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                // The service's answer is passed on unchanged, so setup succeeds only when it is
                // RESULT_OK.
                int response = mService.isBillingSupported(mContext.getPackageName());
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
            }

            // The setup listener is not called again here; later calls find mService null.
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent(IInAppBillingService.BIND_ACTION);
        intent.setPackage(IInAppBillingService.STORE_PACKAGE);
        // If binding is refused, no connection callback will come, so the listener is called
        // before startSetup returns. mServiceConn is cleared so that dispose does not unbind a
        // connection that was never bound.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * A second call finds mServiceConn null and does not unbind again. Clearing mPurchaseListener
     * makes any later purchase result return false from handleActivityResult.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks for details of the owned SKUs only.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /** The owned purchases and, when asked, the details of those and of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Each call gets its own thread. The inventory is handed over even on failure, possibly
        // partly filled.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inventory, querySkuDetails, moreSkus);
                } catch (JSONException e) {
                    // Thrown by Purchase or SkuDetails when an entry lacks productId or is not
                    // JSON.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Two service calls: the owned purchases, then one details request for the owned SKUs plus
     * moreSkus. The first non-OK response code ends the query and becomes the result.
     */
    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus)
            throws JSONException {
        String packageName = mContext.getPackageName();
        Bundle owned = mService.getPurchases(packageName);
        int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = owned.getStringArrayList(IInAppBillingService.PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.SIGNATURE_LIST);
        // Purchases and signatures are paired by index: entry i of the data list is signed by
        // entry i of the signature list.
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = new Purchase(purchases.get(i), signatures.get(i));
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        // Here response is RESULT_OK, so the result reports success without asking for details.
        if (!querySkuDetails) {
            return new IabResult(response, "Inventory refresh successful.");
        }
        // Duplicates are skipped. For example, owned [a] with moreSkus [a, b] asks for details of
        // [a, b].
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        Bundle details = mService.getSkuDetails(packageName, skus);
        response = details.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(response, "Inventory refresh successful.");
    }

    /**
     * Shows the store's purchase screen; its result comes back through handleActivityResult. A
     * refused request is told to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Buying " + sku);
        if (mService == null) {
            failPurchase(listener, new IabResult(IInAppBillingService.RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        Bundle buy = mService.getBuyIntent(mContext.getPackageName(), sku, extraData);
        final int response = buy.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            failPurchase(listener, new IabResult(response, "Unable to buy item"));
            return;
        }
        PendingIntent pendingIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
        // Recorded before the screen starts, so that handleActivityResult can match its result.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never started, so no result will arrive. The record is cleared, so that a
            // later result with the same code is not taken for this purchase.
            mPurchaseListener = null;
            failPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to send intent."));
        }
    }

    /**
     * Posting rather than calling means the listener runs on the main thread, after
     * launchPurchaseFlow has returned.
     */
    private void failPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result) {
        mMainHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** Reads the purchase screen's result; false when it is not the result of a purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The record is cleared before the listener runs, so the listener may start another
        // purchase and each result is delivered only once.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Missing data counts as a cancel, while a missing RESPONSE_CODE extra counts as OK. For
        // example, resultCode RESULT_CANCELED with an OK code is reported as RESULT_USER_CANCELED,
        // so the listener never sees a failure with an OK code.
        int response = data == null ? IInAppBillingService.RESULT_USER_CANCELED
                : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(
                    response == BILLING_RESPONSE_RESULT_OK ? IInAppBillingService.RESULT_USER_CANCELED : response,
                    "Purchase not completed."), null);
            return true;
        }
        try {
            // The signed JSON and its signature are kept as received.
            Purchase purchase = new Purchase(data.getStringExtra(IInAppBillingService.PURCHASE_DATA),
                    data.getStringExtra(IInAppBillingService.DATA_SIGNATURE));
            listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * The service's consume response is posted to the main thread, together with the purchase it
     * was for.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final int response = mService.consumePurchase(mContext.getPackageName(), purchase.getToken());
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, new IabResult(response, "Consume of " + purchase.getSku()));
                    }
                });
            }
        }).start();
    }
}
