package com.skplanet.rwd;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**<PRE>
 *  apps entry point
 *
 *  Note  모든 API 는 initialize() 메소드가 호출된 이후에 사용되어야 한다.
 </PRE>*/
public class RWD {

	private static final String TAG = RWD.class.getName();

	/**
	 * RocketWall 에 publisher 인증 및 사용자 인증을 요청한다.<br>
	 * 이 메쏘드는 반드시 호출되어야 한다.
	 */
	public static void initialize(Context applicationContext, String appId, String secretKey)
	{
		// Passes a null CPI listener; one can still be attached later through
		// setRWDNonSDKCpiListener.
		initialize(applicationContext, appId,secretKey, null);
	}

	public static void initialize(Context applicationContext, String appId, String secretKey , RWDNonSDKCpiListener cpiListener)
	{
		RWDConnection.getInstance().requestConnection(applicationContext, appId,secretKey, cpiListener);
	}


	/**
	 * set Non-SDK CPI AD's listener
	 * @param listener
	 */
	public static void setRWDNonSDKCpiListener(RWDNonSDKCpiListener listener)
	{
		RWDConnection.getInstance().setRWDNonSDKCpiListener(listener);
	}


	/**
	 * 참여형광고의 리워드를 지급하였을때 호출해 준다.
	 */
	public static void notifyAdComplete(String adId, RWDAdCompleteListener listener)
	{
		RWDConnection.getInstance().notifyAdComplete(adId ,listener);
	}

	/**
	 * 메인화면에 출력할 featured ad 정보를 받아온다.
	 */
	public static void loadFeaturedAd(RWDFeaturedAdListener listener)
	{
		RWDConnection.getInstance().loadFeaturedAd(listener);
	}


	/**
	 * 리스트광고 전체를 받아서 리스트를 보여준다.
	 */
	public static void showOfferWall()
	{
		// Without initialize() this only logs an error and returns, so nothing is shown to the
		// user.
		if(!RWDInternalCore.getInstance().isInitialized())
		{
			RWDLog.e(TAG, "======================================");
			RWDLog.e(TAG, "Error - sdk is not initialized.  call RWD.initialize() ");
			RWDLog.e(TAG, "======================================");
			return;
		}

		Context context = RWDInternalCore.getInstance().getApplicationContext();
		Intent intent = new Intent(context, RWDOfferWall.class);
		// The application context is not an Activity, so Android requires NEW_TASK to start an
		// Activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 메인화면에 출력할 fetured ad 를 보여준다.
	 */
	public static void showFeaturedAd()
	{
		if(!RWDInternalCore.getInstance().isInitialized())
		{
			RWDLog.e(TAG, "======================================");
			RWDLog.e(TAG, "Error - sdk is not initialized.  call RWD.initialize() ");
			RWDLog.e(TAG, "======================================");
			return;
		}

		String adId = RWDConnection.getInstance().getFeatuedAdId();
		// With no featured ad id available, a short toast is shown and no screen is opened.
		if(adId == null)
		{
			Toast.makeText(RWDInternalCore.getInstance().getApplicationContext(), "No Featured Ad", Toast.LENGTH_SHORT).show();
			return;
		}

		Context context = RWDInternalCore.getInstance().getApplicationContext();
		Intent intent = new Intent(context, RWDFeaturedView.class);
		// RWDFeaturedView receives the ad id under this extra key.
		intent.putExtra("extra_ads_id", adId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
}
