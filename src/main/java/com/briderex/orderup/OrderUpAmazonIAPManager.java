/*
 * Connects the game's purchase screen to the Amazon in-app purchasing SDK as a single shared
 * OrderUpPurchaseManager. onStart registers this observer once, and the SDK then calls
 * onSdkAvailable, which requests the user id and the item data for every SKU under its full
 * "com.svs.orderup." name. Item replies fill mSkus, which getCost reads for prices. A purchase
 * records its request id in purchaseRequests, and a successful response with a matching id queues
 * a call to OrderUpJNILib.playTrack with that product id. Building the dialogs is delegated to
 * OrderUpPurchaseCommon.
 */
package com.briderex.orderup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class OrderUpAmazonIAPManager extends BasePurchasingObserver implements OrderUpPurchaseManager {

    /**
     * Guards onStart so the observer is registered with PurchasingManager only once per instance.
     */
    private boolean mRegistered = false;

	private static OrderUpAmazonIAPManager instance;
	/**
	 * Maps each pending purchase request id to its product id. The map is cleared before each new
	 * purchase, so only the latest request is ever matched.
	 */
	private Hashtable<String,String> purchaseRequests;
    
    public static OrderUpAmazonIAPManager getInstance() {
        synchronized (OrderUpAmazonIAPManager.class) {
            if (instance == null) {
                instance = new OrderUpAmazonIAPManager();
            }
            return instance;
        }
    }

    /**
     * Runs from getInstance under the class lock. OrderUpActivity.sActivity must be set first, or
     * an IllegalArgumentException is thrown.
     */
    private OrderUpAmazonIAPManager() {
        super(OrderUpActivity.sActivity);	
        if (OrderUpActivity.sActivity == null) {
        	throw new IllegalArgumentException("OrderUpActivity.sActivity is null");
        }
        
        purchaseRequests = new Hashtable<String, String>();
        
        // The short names listed here get the "com.svs.orderup." prefix wherever the store is
        // queried or answers.
        mSkuList = new ArrayList<String>();
        
        mSkuList.add(IAP_GOLD_COINS_10);
        mSkuList.add(IAP_GOLD_COINS_30);
        mSkuList.add(IAP_GOLD_COINS_100);
        mSkuList.add(IAP_GOLD_COINS_300);
        mSkuList.add(IAP_GOLD_COINS_900);
        mSkuList.add(IAP_GOLD_COINS_2000);
        mSkuList.add(IAP_DISABLE_ADS);
        mSkuList.add(IAP_MYSTERY_GIFT);
        mSkuList.add(IAP_DOUBLE_SILVER_5);
        mSkuList.add(IAP_DOUBLE_SILVER_15);
        mSkuList.add(IAP_DOUBLE_SILVER_INFINITE);
        
        mSkus = new HashMap<String, Sku>();
    }
    
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        System.out.println("onSdkAvailable recieved: Response -" + isSandboxMode);
        // Both requests are asynchronous, and their replies come back through onGetUserIdResponse
        // and onItemDataResponse.
        PurchasingManager.initiateGetUserIdRequest();
        // The store knows the items by their full names.
        Set<String> skus = new HashSet<String>();
        for (String sku : mSkuList) {
            skus.add("com.svs.orderup." + sku);
        }
        PurchasingManager.initiateItemDataRequest(skus);
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    	System.out.println("onGetUserIdResponse recieved: Response -" + getUserIdResponse);
    	System.out.println("RequestId:" + getUserIdResponse.getRequestId());
    	System.out.println("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        	Map<String, Item> itemData = itemDataResponse.getItemData();
        	
            if (itemData != null) {
            	for (int i=0; i<mSkuList.size(); i++) {
            		// Only the short names in mSkuList are looked up, so items the store returns
            		// under other ids are ignored.
            		Item item = itemData.get("com.svs.orderup." + mSkuList.get(i));    
            		if (item != null) {
	            		Sku sku = new Sku(item.getSku(), item.getTitle(), item.getDescription(), item.getPrice());
	            		// The entry is stored under the store's full SKU, which is why getCost
	            		// adds the prefix before its lookup.
	            		mSkus.put(item.getSku(), sku);
            		}
            	}
            }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
        	// A successful response whose id is not in purchaseRequests, such as one issued before
        	// a later purchase cleared the map, is only logged.
        	final String trackName = purchaseRequests.get(purchaseResponse.getRequestId());
        	if (trackName != null) {
        		purchaseRequests.remove(purchaseResponse.getRequestId());
		     	// The native call is deferred onto processingQueue rather than made inside this
		     	// callback; the track name it receives is the full product id.
		     	OrderUpActivity.processingQueue.add(new ProcessingInterface() {
		     		public void process() {
		     			OrderUpJNILib.playTrack(trackName);
		     		}
		     	});
        	}
			else
			{
				System.out.println("Purchase with requestId " + purchaseResponse.getRequestId() + "not found!");
			}
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }



	@Override
	public void onStart() {
		if( !mRegistered )
		{
			mRegistered = true;
			PurchasingManager.registerObserver(this);
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void initializeBilling(final Activity activity) {
	}
	
	@Override
	public void prepareIAPDialog(Context cntxt, Dialog iapDialog,
			boolean silverOnly) {
		OrderUpPurchaseCommon.getInstance().prepareIAPDialog(cntxt, this, iapDialog,
				silverOnly);
	}
	
	@Override
	public Dialog createIAPDialog(Context cntxt, boolean silverOnly) {
		return OrderUpPurchaseCommon.getInstance().createIAPDialog(cntxt, silverOnly);
	}	
	
	@Override
	public void onClickMysteryGift() {
		purchaseRequests.clear();
		
        // Uses the full product id directly, unlike the short IAP_MYSTERY_GIFT entry in mSkuList.
        final String trackName = "com.svs.orderup.mysterygift";
    	String requestId = PurchasingManager.initiatePurchaseRequest(trackName);
    	purchaseRequests.put(requestId, trackName);
	}

	@Override
	public void onClickBuy(int id) {
		makePurchase(id);
	}

	@Override
	public void onClickRestore() {
	    PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);	
	}

	@Override
	public void onClickConfirm() {
	}

	@Override
	public void onDestroy() {

	}
	
	private void makePurchase(int id) {
		purchaseRequests.clear();
		
		String productId = null;
		// Button ids map to products: iap_buy_0 disables ads, 1 to 3 are double-silver packs, and
		// 4 to 9 are gold-coin packs; any other id starts no purchase.
		switch (id) {
		case R.id.iap_buy_0:
			productId = "com.svs.orderup.disable_ads0";
			break;
		case R.id.iap_buy_4:
			productId = "com.svs.orderup.gold_coins_10";
			break;
		case R.id.iap_buy_5:
			productId = "com.svs.orderup.gold_coins_30";
			break;
		case R.id.iap_buy_6:
			productId = "com.svs.orderup.gold_coins_100";
			break;
		case R.id.iap_buy_7:
			productId = "com.svs.orderup.gold_coins_300";
			break;
		case R.id.iap_buy_8:
			productId = "com.svs.orderup.gold_coins_900";
			break;
		case R.id.iap_buy_9:
			productId = "com.svs.orderup.gold_coins_2000";
			break;
		case R.id.iap_buy_1:
			productId = "com.svs.orderup.doublesilver5";
			break;
		case R.id.iap_buy_2:
			productId = "com.svs.orderup.doublesilver15";
			break;
		case R.id.iap_buy_3:
			productId = "com.svs.orderup.doublesilver0";
			break;
		default:
			break;
		}
    	
    	if (productId != null) {
    		String requestId = PurchasingManager.initiatePurchaseRequest(productId);
    		purchaseRequests.put(requestId, productId);
    	}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false; 
	}	
	
	/**
	 * Static fields are initialized when the class loads, before getInstance can run the
	 * constructor that reads them.
	 */
	static private String IAP_GOLD_COINS_10 = "gold_coins_10";
	static private String IAP_GOLD_COINS_30 = "gold_coins_30";
	static private String IAP_GOLD_COINS_100 = "gold_coins_100";
	static private String IAP_GOLD_COINS_300 = "gold_coins_300";	
	static private String IAP_GOLD_COINS_900 = "gold_coins_900";
	static private String IAP_GOLD_COINS_2000 = "gold_coins_2000";
	static private String IAP_DISABLE_ADS = "disable_ads0";
	static private String IAP_MYSTERY_GIFT = "mysterygift";		
	static private String IAP_DOUBLE_SILVER_5 = "doublesilver5";
	static private String IAP_DOUBLE_SILVER_15 = "doublesilver15";
	static private String IAP_DOUBLE_SILVER_INFINITE = "doublesilver0";
	public ArrayList<String> mSkuList;    
	public HashMap<String, Sku> mSkus;    
    
	@Override
	public String getCost(String productId) {
		// getCost("gold_coins_10") looks up "com.svs.orderup.gold_coins_10". Before item data
		// arrives, or for an unknown id, the result is "".
		Sku sku = mSkus.get("com.svs.orderup." + productId);
		return sku != null ? sku.mCost : "";
	}
	
    class Sku {
    	Sku(String product_id, String title, String description, String cost) {
    		mProductId = product_id;
    		mTitle = title;
    		mDescription = description;
    		mCost = cost;    		
    	}
    	
    	String mProductId;
    	String mTitle;
    	String mDescription;
    	String mCost;
    }
}
