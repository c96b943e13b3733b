/*
 * Contract for a purchase backend: lifecycle hooks, billing setup on an activity, buy, confirm,
 * restore and gift handlers, activity-result routing, per-SKU price text, and creating and
 * preparing the purchase dialog.
 */
package com.briderex.orderup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

public interface OrderUpPurchaseManager {
	
	void onStart();
	void onStop();
	void onDestroy();
	
	void initializeBilling( Activity activity ); 
	
	void onClickBuy( int id );	
	void onClickConfirm();
	void onClickRestore();
	void onClickMysteryGift();
	boolean onActivityResult( int requestCode, int resultCode, Intent data );
	
	String getCost( String sku );
	
	void prepareIAPDialog( Context context, Dialog dialog, boolean silverOnly );
	Dialog createIAPDialog( Context context, boolean silverOnly );
}
