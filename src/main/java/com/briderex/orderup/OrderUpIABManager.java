/*
 * Runs in-app billing on IabHelper as a lazily created singleton. initializeBilling must run
 * first: it stores the activity, builds the helper with a build-specific key and fills mSkuList
 * with prefixed ids. Successful setup starts an inventory query that caches prices in mSkus, and
 * onClickRestore reruns that query with mRestoringPurchases set so owned items are granted. A
 * purchase goes from onClickBuy through launchPurchaseFlow, onActivityResult,
 * mPurchaseFinishedListener and a ChefVerificationManager thread. It ends with a direct grant for
 * the two non-consumables, or with consumption through mConsumeFinishedListener. onDestroy nulls
 * mHelper, which the callbacks check.
 */
package com.briderex.orderup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briderex.orderup.util.IabHelper;
import com.briderex.orderup.util.IabResult;
import com.briderex.orderup.util.Inventory;
import com.briderex.orderup.util.Purchase;
import com.briderex.orderup.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderUpIABManager implements OrderUpPurchaseManager {
    private OrderUpActivity mActivity = null;
    private String TAG = "OrderUpIABManager";

    /**
     * Single-letter pieces that purchaseProduct joins into the developer payload.
     */
    private static final String M = "M";
    private static final String B = "B";
    private static final String I = "I";
    
    // The helper object
    IabHelper mHelper;

    /**
     * Set true only when setup succeeds; onClickRestore returns at once until then.
     */
    boolean mSetupComplete;
    /**
     * Set by onClickRestore and cleared when an inventory query ends, whether it fails or
     * succeeds. While it is true, the inventory listener grants owned items instead of only
     * caching prices.
     */
    boolean mRestoringPurchases;
    /**
     * Full product ids (prefix, dot, name), built in initializeBilling and walked by the inventory
     * listener.
     */
    public ArrayList<String> mSkuList;
    /**
     * Price details keyed by full product id, filled by the inventory listener and read by
     * getCost.
     */
    public HashMap <String, SkuDetails> mSkus;
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 5150;

    private static OrderUpIABManager instance;

    private OrderUpIABManager() {
    }

    /**
     * Locking on the class object makes concurrent first calls create only one instance.
     */
    public static OrderUpIABManager getInstance() {
        synchronized (OrderUpIABManager.class) {
            if (instance==null) instance = new OrderUpIABManager();
            return instance;
        }
    }

    /**
     * Start and stop need no work; the helper lives from initializeBilling until onDestroy.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Always null, so getIABPublicKey falls through to its build-based choice.
     */
    private static final String base64EncodedPublicKey = null;

    // Product names
    private static String IAP_GOLD_COINS_10  = "gold_coins_10";
    private static String IAP_GOLD_COINS_30  = "gold_coins_30";
    private static String IAP_GOLD_COINS_100 = "gold_coins_100";
    private static String IAP_GOLD_COINS_300 = "gold_coins_300";
    private static String IAP_GOLD_COINS_900 = "gold_coins_900";
    private static String IAP_GOLD_COINS_2000 = "gold_coins_2000";
    private static String IAP_DISABLE_ADS = "disable_ads0";
    private static String IAP_MYSTERY_GIFT = "mysterygift";
    private static String IAP_DOUBLE_SILVER_5 = "doublesilver5";
    private static String IAP_DOUBLE_SILVER_15 = "doublesilver15";
    private static String IAP_DOUBLE_SILVER_INFINITE = "doublesilver0";
    /**
     * Not in mSkuList and used without the prefix; the inventory listener consumes any purchase of
     * it.
     */
    private static String IAP_TEST = "android.test.purchased";
    
    @Override
    public void initializeBilling(Activity activity) {
        // The cast throws ClassCastException unless the caller passes an OrderUpActivity.
        mActivity = (OrderUpActivity) activity;
        
        mRestoringPurchases = false;
        mSetupComplete = false;
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(activity, getIABPublicKey());

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
    
        // Each id is getIABPrefix() + "." + name. For example, it is
        // "com.svs.orderup.gold_coins_10" when isJoymoaBuild() is false.
        mSkuList = new ArrayList<String>();
        mSkuList.add(getIABPrefix() + "." + IAP_GOLD_COINS_10);
        mSkuList.add(getIABPrefix() + "." + IAP_GOLD_COINS_30);
        mSkuList.add(getIABPrefix() + "." + IAP_GOLD_COINS_100);
        mSkuList.add(getIABPrefix() + "." + IAP_GOLD_COINS_300);
        mSkuList.add(getIABPrefix() + "." + IAP_GOLD_COINS_900);
        mSkuList.add(getIABPrefix() + "." + IAP_GOLD_COINS_2000);
        mSkuList.add(getIABPrefix() + "." + IAP_DISABLE_ADS);
        mSkuList.add(getIABPrefix() + "." + IAP_MYSTERY_GIFT);
        mSkuList.add(getIABPrefix() + "." + IAP_DOUBLE_SILVER_5);
        mSkuList.add(getIABPrefix() + "." + IAP_DOUBLE_SILVER_15);
        mSkuList.add(getIABPrefix() + "." + IAP_DOUBLE_SILVER_INFINITE);
    
        mSkus = new HashMap<String, SkuDetails>();
    
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // The callback checks for failure before checking for disposal, so a failed setup leaves
        // mSetupComplete false and disables restore.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
    
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
    
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
    
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mSetupComplete = true;
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Passing true with mSkuList asks for details of these ids, which the listener
                // stores in mSkus. mRestoringPurchases is false here, so this first query grants
                // nothing.
                mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
    
            // Is it a failure?
            if (result.isFailure()) {
                // The flag is cleared even on failure, so a failed restore does not leave the
                // listener in restore mode.
                mRestoringPurchases = false;
                Log.d(TAG, "Query inventory failed.");
                return;
            }
    
            Log.d(TAG, "Query inventory was successful.");
            
            int size = mSkuList.size();
            for (int i = 0; i < size; i++) {
                final String productId = mSkuList.get(i);
                // When no detail comes back, any earlier mSkus entry for that id stays in place.
                SkuDetails skuDetails = inventory.getSkuDetails(productId);
                if (skuDetails == null) {
                    Log.d(TAG, "failed to find item " + productId);
                } else {
                    Log.d(TAG, "Found item " + productId);
                    mSkus.put(productId, skuDetails);
                }
                
                if (mRestoringPurchases) {
                    Purchase purchase = inventory.getPurchase(productId);
                    if (purchase != null && verifyDeveloperPayload(purchase)) {
                        Log.d(TAG, "We have " + productId);
                        
                        // These are substring tests on the full id. For example,
                        // "com.svs.orderup.doublesilver0" contains "doublesilver0", while
                        // "com.svs.orderup.doublesilver15" does not. These two items are granted
                        // directly and never consumed, so they stay owned. Every other owned item
                        // is consumed and granted in mConsumeFinishedListener.
                        if (mSkuList.get(i).contains(IAP_DISABLE_ADS) ||
                            mSkuList.get(i).contains(IAP_DOUBLE_SILVER_INFINITE))  {
                            OrderUpActivity.processingQueue.add(new ProcessingInterface() {
                                @Override
                                public void process() {
                                    OrderUpJNILib.playTrack(productId);
                                }
                           });
                        } else {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    }
                }
            }
    
            // The test purchase is consumed whether or not a restore is running, which clears it
            // out of the inventory.
            Purchase purchase = inventory.getPurchase(IAP_TEST);
            if (purchase != null && verifyDeveloperPayload(purchase)) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
            
            mRestoringPurchases = false;
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
    
            // The busy flag is reset before the disposal check, so it is cleared even after
            // onDestroy.
            mActivity.setProcessingRequestPurchase(false);
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
    
            // verifyDeveloperPayload always returns true, so only a failed result takes this
            // branch.
            if (result.isFailure() || !verifyDeveloperPayload(purchase)) {
                if (result.isFailure()) {
                    Log.d(TAG, "Error: Purchase was a failure\n");
                } else {
                    Log.d(TAG, "Error: Payload didn't match\n");
                }
                // The failure dialog is queued on processingQueue instead of being shown from the
                // billing callback.
                OrderUpActivity.processingQueue.add(new ProcessingInterface() {
                    @Override
                    public void process() {
                        mActivity.displayDialog(OrderUpActivity.DIALOG_PURCHASE_FAILED);
                    }
                });
                return;
            }
    
            Log.d(TAG, "Purchase successful.");
            // The full prefixed id, which is tested by substring below and later passed to
            // playTrack.
            final String trackName = purchase.getSku();
            // The game's server checks the signed purchase before it counts.
            new Thread(new ChefVerificationManager(purchase.getOriginalJson(), purchase.getSignature(), trackName,
                    mActivity.mView, new Runnable() {
                // The first Runnable grants by the same rule as restore: playTrack for disable-ads
                // and unlimited double silver, consumption for all other items.
                public void run() {
                    if (trackName.contains(IAP_DISABLE_ADS) || 
                        trackName.contains(IAP_DOUBLE_SILVER_INFINITE)) { 
                        OrderUpActivity.processingQueue.add(new ProcessingInterface() {
                            @Override
                            public void process() {
                                OrderUpJNILib.playTrack(trackName);
                            }
                       });
                
                    } else {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                }
            }, new Runnable() {
                // The second Runnable shows the failure dialog directly, not through
                // processingQueue.
                public void run() {
                    mActivity.displayDialog(OrderUpActivity.DIALOG_PURCHASE_FAILED);
                }
            })).start();
        }
    };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // This runs for consumables after a purchase or during a restore, and also for the test
        // product.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
    
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption of " + purchase.getSku() + " successful. Provisioning.");
                // Provisioning hands the full product id to the native playTrack, queued like the
                // other grants.
                final String trackName = purchase.getSku();
                OrderUpActivity.processingQueue.add(new ProcessingInterface() {
                    @Override
                    public void process() {
                        OrderUpJNILib.playTrack(trackName);
                    }
                });
            } else {
                OrderUpActivity.processingQueue.add(new ProcessingInterface() {
                    @Override
                    public void process() {
                        mActivity.displayDialog(OrderUpActivity.DIALOG_PURCHASE_FAILED);
                    }
                });
            }
    
            // The busy flag is cleared here too, because for consumables the purchase flow ends
            // with consumption.
            mActivity.setProcessingRequestPurchase(false);
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    @Override
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            // Nulling the field is what the listeners' null checks detect, so late callbacks stop
            // after disposal.
            mHelper = null;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true only when the helper claims the result, such as one carrying RC_REQUEST
        // from launchPurchaseFlow; on false the caller must handle it itself.
        if (mHelper == null) return false;
    
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        
        return true;
    }
    
    /** Verifies the developer payload of a purchase; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    @Override
    public void onClickRestore() {
        // Before setup succeeds, mHelper cannot query, so the call is dropped without setting the
        // restore flag.
        if (!mSetupComplete) {
            return;
        }
    
        mRestoringPurchases = true;
        
        // The query is started on the UI thread. No id list is passed, unlike the query started
        // after setup.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });     
    }

    @Override
    public String getCost(String productId) {
        // The caller passes the bare name. For example, "gold_coins_10" becomes
        // "com.svs.orderup.gold_coins_10" when isJoymoaBuild() is false.
        SkuDetails skuDetails = mSkus.get(getIABPrefix() + "." + productId);
        if (skuDetails != null) {
            return skuDetails.getPrice();
        } else {
            // The localized "buy" text is shown when no price is cached, such as before the first
            // inventory query finishes or when that id was not found.
            return mActivity.getResources().getString(R.string.buy);
        }
    }

    @Override
    public void prepareIAPDialog(Context context, Dialog dialog,
            boolean silverOnly) {
        // Passes this manager along, so the shared dialog code can reach its methods.
        OrderUpPurchaseCommon.getInstance()
            .prepareIAPDialog(context, this, dialog, silverOnly);
     
    }

    @Override
    public Dialog createIAPDialog(Context context, boolean silverOnly) {
        return OrderUpPurchaseCommon.getInstance()
                .createIAPDialog(context, silverOnly);
    }

    @Override
    public void onClickConfirm() {
        
    }

    private  String getIABPrefix() {
        // Picks one of three prefixes from isJoymoaBuild and then isKoreanBuild.
        return mActivity.isJoymoaBuild() 
                ? (mActivity.isKoreanBuild() ? "com.briderex.orderup.kr" : "com.briderex.orderup.jp")
                : "com.svs.orderup";
    }

    private String getIABPublicKey() {
        if (base64EncodedPublicKey != null) {
            return base64EncodedPublicKey;
        }
        // Uses the same two flags in the same order as getIABPrefix, so the key and the product
        // ids come from the same branch.
        return mActivity.isJoymoaBuild()
                ? (mActivity.isKoreanBuild() ? OrderUpDownloaderService.BASE64_PUBLIC_KEY_JOYMOA_KR
                        : OrderUpDownloaderService.BASE64_PUBLIC_KEY_JOYMOA_JP)
                : OrderUpDownloaderService.BASE64_PUBLIC_KEY;
    }
    
    private void buyMysteryGift() {
        purchaseProduct(getIABPrefix() + "." + IAP_MYSTERY_GIFT);
    }
    
    @Override
    public void onClickMysteryGift() {
        // The busy flag is set before the flow starts; mPurchaseFinishedListener clears it.
        mActivity.setProcessingRequestPurchase(true);
        buyMysteryGift();
    }
    
    private  void purchaseProduct(String productName) {
        Log.d(TAG, "purchaseProduct : " + productName);
        
        // Every product gets the same payload, and verifyDeveloperPayload does not compare it.
        String payload = M+I+I+I+I+I+B+M;

        // The result comes back through the activity's result and this manager's onActivityResult,
        // which routes it to mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(mActivity, productName, RC_REQUEST, mPurchaseFinishedListener, payload);
    }
    
    private void makePurchase(int id) {
        // Maps each dialog button to one prefixed product; an unknown id launches nothing.
        switch (id) {
        case R.id.iap_buy_0: { // "Disable Ads"
            purchaseProduct(getIABPrefix() + "." + IAP_DISABLE_ADS);
            break;
        }
        case R.id.iap_buy_4: { // 1st IAP
            purchaseProduct(getIABPrefix() + "." + IAP_GOLD_COINS_10);
            break;
        }
        case R.id.iap_buy_5: { // 2nd IAP
            purchaseProduct(getIABPrefix() + "." + IAP_GOLD_COINS_30);
            break;
        }
        case R.id.iap_buy_6: { // 3rd IAP
            purchaseProduct(getIABPrefix() + "." + IAP_GOLD_COINS_100);
            break;
        }
        case R.id.iap_buy_7: { // 4th IAP
            purchaseProduct(getIABPrefix() + "." + IAP_GOLD_COINS_300);
            break;
        }
        case R.id.iap_buy_8: { // 5th IAP
            purchaseProduct(getIABPrefix() + "." + IAP_GOLD_COINS_900);
            break;
        }
        case R.id.iap_buy_9: { // 6th IAP
            purchaseProduct(getIABPrefix() + "." + IAP_GOLD_COINS_2000);
            break;
        }
        case R.id.iap_buy_1: { // "5 Days Double Silver"
            purchaseProduct(getIABPrefix() + "." + IAP_DOUBLE_SILVER_5);
            break;
        }
        case R.id.iap_buy_2: { // "15 Days Double Silver"
            purchaseProduct(getIABPrefix() + "." + IAP_DOUBLE_SILVER_15);
            break;
        }
        case R.id.iap_buy_3: { // "Unlimited Double Silver"
            purchaseProduct(getIABPrefix() + "." + IAP_DOUBLE_SILVER_INFINITE);
        }
            break;
        // This button starts no billing flow; it only opens the offer wall.
        case R.id.iap_buy_rewards: { // "Get Free Gold"
            // Show offer wall
            OrderUpActivity.sActivity.showOfferWall();
        }
            break;
        }        
    }
    
    @Override
    public void onClickBuy(int id) {
        // The flag is set before makePurchase, so it is already true when the purchase flow
        // starts.
        mActivity.setProcessingRequestPurchase(true);
        makePurchase(id);
    }
}
