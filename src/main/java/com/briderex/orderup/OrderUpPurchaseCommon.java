/*
 * Builds and fills the in-app purchase dialog through one shared instance that holds no other
 * state. createIAPDialog inflates a layout chosen from silverOnly and the build flags of
 * OrderUpActivity.sActivity, and sets it as the dialog's content. prepareIAPDialog then finds
 * views inside the dialog's R.id.iap_sv scroll view. It disables the buy buttons for items the
 * native library reports as already owned, and writes each price from the purchase manager's
 * getCost for a fixed SKU string. It therefore expects a dialog whose layout has that scroll view,
 * such as one built by createIAPDialog with the same silverOnly value.
 */
package com.briderex.orderup;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class OrderUpPurchaseCommon {

	private static OrderUpPurchaseCommon instance;
	
	/**
	 * The check and creation run under a lock on the class object, so concurrent first calls still
	 * produce a single instance.
	 */
	public static OrderUpPurchaseCommon getInstance()
	{
		synchronized (OrderUpPurchaseCommon.class){
			if( instance == null ) instance = new OrderUpPurchaseCommon(); 
			return instance; 
		}
	}
	
	private OrderUpPurchaseCommon()
	{		
	}
	
	/**
	 * When silverOnly is false the layout must also contain iap_price_4 through iap_price_9,
	 * because those views are looked up and written without a null check.
	 */
	public void prepareIAPDialog( Context context, OrderUpPurchaseManager purchaseManager, Dialog dialog, boolean silverOnly )
	{
		ScrollView sv = (ScrollView) dialog.findViewById( R.id.iap_sv );
		
    	boolean disabledAds = OrderUpJNILib.getDisabledAds(); 
		boolean doubleSilverCoins = OrderUpJNILib.getPermanentDoubleSilverCoins();  

		// Button 0 and price 0 are null-checked, so layouts without the ads item still work. Every
		// other view looked up here is dereferenced directly.
		Button buyButton = (Button) sv.findViewById( R.id.iap_buy_0 );
		if ( buyButton != null ) {
			buyButton.setEnabled( ! disabledAds );
		}		

		// Buttons 1 to 3 all depend on the same permanent double-silver flag, so owning it
		// disables all three at once.
		buyButton = (Button) sv.findViewById( R.id.iap_buy_1 );
		buyButton.setEnabled( ! doubleSilverCoins );

		buyButton = (Button) sv.findViewById( R.id.iap_buy_2 );
		buyButton.setEnabled( ! doubleSilverCoins );
		
		buyButton = (Button) sv.findViewById( R.id.iap_buy_3 );
		buyButton.setEnabled( ! doubleSilverCoins );
    	
		// Each price text comes from getCost with a literal SKU. The view index and the SKU string
		// must stay paired when the layout changes.
		TextView priceText = (TextView) sv.findViewById( R.id.iap_price_0 );
		if ( priceText != null ) {
			priceText.setText( purchaseManager.getCost( "disable_ads0" ) );
		}
		priceText = (TextView) sv.findViewById( R.id.iap_price_1 );
		priceText.setText( purchaseManager.getCost( "doublesilver5" ) );
    	priceText = (TextView) sv.findViewById( R.id.iap_price_2 );
    	priceText.setText( purchaseManager.getCost( "doublesilver15" ) );
    	priceText = (TextView) sv.findViewById( R.id.iap_price_3 );
    	priceText.setText( purchaseManager.getCost( "doublesilver0" ) );
    	
		// The six gold prices are filled only for the full layout, which matches createIAPDialog
		// inflating iap_silver when silverOnly is true.
		if ( !silverOnly ) {
	    	priceText = (TextView) sv.findViewById( R.id.iap_price_4 );
	    	priceText.setText( purchaseManager.getCost( "gold_coins_10" ) );
	    	priceText = (TextView) sv.findViewById( R.id.iap_price_5 );
	    	priceText.setText( purchaseManager.getCost( "gold_coins_30" ) );
	    	priceText = (TextView) sv.findViewById( R.id.iap_price_6 );
	    	priceText.setText( purchaseManager.getCost( "gold_coins_100" ) );
	    	priceText = (TextView) sv.findViewById( R.id.iap_price_7 );
	    	priceText.setText( purchaseManager.getCost( "gold_coins_300" ) );
	    	priceText = (TextView) sv.findViewById( R.id.iap_price_8 );
	    	priceText.setText( purchaseManager.getCost( "gold_coins_900" ) );
	    	priceText = (TextView) sv.findViewById( R.id.iap_price_9 );
	    	priceText.setText( purchaseManager.getCost( "gold_coins_2000" ) );
		}
	}
	
	public Dialog createIAPDialog( Context context, boolean silverOnly )
	{
		Dialog dialog = new Dialog( context );
    	
    	// silverOnly wins over every build flag. Non-Joymoa builds get iap. Joymoa freemium builds
    	// get iap_tstore_freemium with TAd reward, or plain iap without it. Joymoa premium builds
    	// get iap_tstore_premium, or iap_tstore_premium_no_tad_reward. For example, Joymoa, not
    	// freemium and reward disabled gives iap_tstore_premium_no_tad_reward.
    	LinearLayout iapLayout = silverOnly ? 
    			(LinearLayout) LayoutInflater.from( context ).inflate( R.layout.iap_silver, null) :
        		OrderUpActivity.sActivity.isJoymoaBuild() ?
        			( OrderUpActivity.sActivity.isFreemiumBuild() ? ( OrderUpActivity.sActivity.isTAdRewardEnabled() ? (LinearLayout) LayoutInflater.from( context ).inflate( R.layout.iap_tstore_freemium, null) : (LinearLayout) LayoutInflater.from( context ).inflate( R.layout.iap, null) ) : 
        						( OrderUpActivity.sActivity.isTAdRewardEnabled() ? (LinearLayout) LayoutInflater.from( context ).inflate( R.layout.iap_tstore_premium, null) : (LinearLayout) LayoutInflater.from( context ).inflate( R.layout.iap_tstore_premium_no_tad_reward, null) ) ) 
        			: (LinearLayout) LayoutInflater.from( context ).inflate( R.layout.iap, null);
        			
    	dialog.setContentView( iapLayout );
  		dialog.setTitle( context.getString( R.string.order_up_purchases ) );
  		
  		return dialog;
	}
}
