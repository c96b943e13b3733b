/*
 * Shows an image banner ad that refreshes itself. A background thread sends a GET to /api/banner
 * built on the core's mandatory parameters, and handleResponse parses the JSON reply, decodes a
 * Base64 image and posts view updates and listener callbacks to the core's Handler. After each
 * response a Timer asks again after mRefreshTime, unless a click has just forced a one-off reload.
 * While the banner is hidden, ResumeTimer checks every 10 seconds until the banner is visible
 * again or leaves its window. If the ad's package is already installed, the banner re-requests at
 * once and reports that ad id back to the server. Clicking opens RWDOfferWall with the current
 * ad's id and type-specific extras.
 */
package com.skplanet.rwd;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner ad
 *
 */
public class RWDBanner extends RelativeLayout{
	
	private static final String TAG = RWDBanner.class.getName();
	
	/**
	 * The ad fields below are overwritten only when a reply's image decodes, so a failed decode
	 * keeps the previous ad's click data.
	 */
	private String mAdId = null;
	private Bitmap mBitmap = null;
	private String mAppStoreUrl = null;
	private String mCPIStoreType = null;
	private String mVideoUrl = null;
	private boolean mTryInstall = false;
	/**
	 * Stays NONE until a decoded reply carries type I, A or V; any other letter leaves the
	 * previous type in place.
	 */
	private AD_TYPE mAdType = AD_TYPE.NONE;
	
	/**
	 * Target pixel size for scaling the decoded image, fixed once in initBannerSize from the
	 * screen's portrait width.
	 */
	private int mBannerWidth;
	private int mBannerHeight;
	
	private Timer mRefreshTimer;
	private static final long DEFAULT_REFRESH_TIME = 20 * 1000; 
	/**
	 * Delay before the next request after any handled response; setRefreshTime changes it only for
	 * refreshes scheduled afterwards.
	 */
	private long mRefreshTime = DEFAULT_REFRESH_TIME;
	private static final long DEFAULT_RESUME_TIME = 10 * 1000;  // 배너광고가 가려진상태이면 일정시간(10초)지난후 다시 확인한다.
	private Timer mResumeTimer;
	
	private RWDBannerAdListener mListener; 

	private static final int ORIGINAL_BANNER_WIDTH = 800;
	
	private ImageView mBannerView;
	
	/**
	 * Set by a click so that the reply to the click's reload schedules no refresh; that reply
	 * clears it, and the click's ResumeTimer takes over restarting the cycle.
	 */
	private boolean mUpdateOneTime = false;
	
    /**
     * Constructor for Code only.
     *
     */
    public RWDBanner(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Constructor for XML layout.
     *
     */
    public RWDBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Constructor for XML layout.
     *
     */
    public RWDBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * 배너광고새롭게 가져오기주기를 설정한다. 20초를 기본값으로 내정한다.
     */
    public void setRefreshTime(long milliSec)
    {
        mRefreshTime = milliSec;
    }
    
	private void init(Context context)
	{
		// With a null context no ImageView is created, so a later successful reply would fail when
		// it sets the image.
		if( context == null)
			return;
		mBannerView = new ImageView(context);
		mBannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	
		addView(mBannerView);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    initBannerSize( wm);
	    
	}
	
	/**
	 * Height is always 15% of width, e.g. a landscape 1280x720 screen gives portraitWidth 720 and
	 * a 720x108 banner; 752 also maps to 720x108, and any unlisted width such as 1080 falls back
	 * to 480x72.
	 */
	private void initBannerSize(WindowManager wm) 
	{

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);

		// 세로방향 기준의 화면 너비로 배너크기를 정한다.
		int portraitWidth = metrics.widthPixels;
		// In landscape the height is the short side, so it stands in for the portrait width.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			portraitWidth = metrics.heightPixels;
		}

		switch (portraitWidth) {
			case 240:
				mBannerWidth = 240;
				mBannerHeight = 36;
				break;
			case 320:
				mBannerWidth = 320;
				mBannerHeight = 48;
				break;
			case 480:
				mBannerWidth = 480;
				mBannerHeight = 72;
				break;
			case 540:
				mBannerWidth = 540;
				mBannerHeight = 81;
				break;
			case 600:
				mBannerWidth = 600;
				mBannerHeight = 90;
				break;
			case 720:
			case 752:
				mBannerWidth = 720;
				mBannerHeight = 108;
				break;
			case 800:
				mBannerWidth = 800;
				mBannerHeight = 120;
				break;
			default:
				mBannerWidth = 480;
				mBannerHeight = 72;
		}

	}
	
	/**
	 * 배너광고를 요청한다.
	 */
	public void requestBannerAd()
	{
		requestBannerAd(null, null);
	}
	  
	
	/**
	 * Both lists are sent only when both are non-null, so the public no-argument call never adds
	 * ads_list.
	 */
	private void requestBannerAd(final JSONArray preInstalledList, final JSONArray completeList)
	{
		// Cancels any pending refresh so that a manual or click-driven request does not overlap
		// with a scheduled one.
		stopRefreshAd();

		Thread t = new Thread(new Runnable() {
			public void run()
				{
					JSONObject initParam =  RWDInternalCore.getInstance().getMandatoryParam();
					JSONObject param = new JSONObject();
					try 
					{
						// daily_first is true only when external storage is available and RWDUtil
						// reports the banner log date as changed; it is false whenever storage is
						// missing.
						boolean dailyFirst = true;
						if(!RWDUtil.isAvailableSdcard()) 
							dailyFirst = false;
						else
							dailyFirst = RWDUtil.isChangedLogDate("banner");
						
						initParam.put("daily_first", dailyFirst);
						

						if(completeList != null && preInstalledList != null)
						{
							JSONObject ads = new JSONObject();
							ads.put("pre_installed_ads", preInstalledList);
							ads.put("complete_ads", completeList);
							initParam.put("ads_list", ads);
						}
						
						param.put("url", "/api/banner");
						param.put("method", "GET");
						param.put("argument", initParam);
					} 
					
					catch (JSONException e) 
					{
						RWDLog.e(TAG,"request param setting failed! "+e.getMessage());
						return ;
					}
					
					RWDBaseRequest br = new RWDBaseRequest(param);
				
					// The request runs on this worker thread, so handleResponse also runs here and
					// must post all view work to the handler.
					final RWDBaseRequest.ResponseObject response = br.excute();
					handleResponse(response);

				}
		});
		
		t.start();
	}

	/**
	 *  BannerAd 의 성공 및 실패 이벤트를 받기는 Listener 를 설정한다.
	 */
	public void setRWDBannerAdListener(RWDBannerAdListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Banner View 의 refresh 기능을 취소하다.
	 */
	public void stopRefreshAd()
	{
		if(mRefreshTimer != null)
		{
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
	}
	
	
	/**
	 * Runs off the UI thread. A null reply or a non-200 status reports failure and then falls
	 * through to schedule a refresh. A server error code schedules a refresh and returns. A good
	 * reply posts the image update, and parse failures are caught before the final scheduling.
	 */
	private void handleResponse(final RWDBaseRequest.ResponseObject response )
	{
		
		if(!RWDInternalCore.getInstance().isInitialized())
		{
			RWDLog.e(TAG, "======================================");
			RWDLog.e(TAG, "Error - sdk is not initialized.  call RWD.initialize() ");
			RWDLog.e(TAG, "======================================");
			return;
		}
		
		final Handler handler = RWDInternalCore.getInstance().getHandler();
		
		//daily_first 메세지를 서버로 보낸후 다음부터는 보내지 않기 위해 필요한 조치이다.
		RWDUtil.updateChangedLogDate("banner");
		
		handler.post(new Runnable() {
			public void run() 
			{
				if(response == null)
				{
					if(mListener != null) 
						mListener.onFailedToReceiveBannerAd(RWDError.UNKNWON_NETWORK_ERROR, "http request error");
				}
				else
				{
					int responseCode =  response.getResponseCode();
					// For HTTP failures the listener receives the raw status, e.g. 500, rather
					// than an RWDError code.
					if(responseCode !=  HttpURLConnection.HTTP_OK)
					{
						RWDLog.e(TAG,"http error code:"+ responseCode );
						if(mListener != null) 
							mListener.onFailedToReceiveBannerAd(responseCode, "http request error");
					}
				}
			}
		});

		
		if(response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK)
		try 
		{
			JSONObject jResponse = new JSONObject(response.getResponseBody());
			JSONObject errObject = jResponse.getJSONObject("error");
			
			final int errorCode = errObject.getInt("code");
			final String errorMsg = errObject.getString("msg");
			
			// The body carries an error object even on success; only RWDError.NO_ERROR goes on to
			// parse the ad.
			if(errorCode != RWDError.NO_ERROR)
			{
				RWDLog.e(TAG,"failed to get BannerAd! errCode:"+errorCode+"   errMessage:"+errorMsg);
				
				handler.post(new Runnable() {
					public void run() 
					{
						if(mListener != null) mListener.onFailedToReceiveBannerAd(errorCode, errorMsg);
					}
				});
				
				// 에러가 발생했을때 일정시간후에 광고를 다시가져간다
				if(mUpdateOneTime)
					mUpdateOneTime = false;
				else
				{
					mRefreshTimer = new Timer();
					mRefreshTimer.schedule(new RefreshTimer(), mRefreshTime);
				}
				
				return;
				
			}
			else
			{

				final String adId = jResponse.getString("ads_id");
				final String adType = jResponse.getString("type");
				String appStoreUrl = null;
				String cpiStoreType = null;
				String videoUrl = null;
				boolean tryInstall = false;
				
				if(jResponse.has("app_store_url"))
					appStoreUrl = jResponse.getString("app_store_url");
				if(jResponse.has("store_type"))
					cpiStoreType = jResponse.getString("store_type");
				
				if(jResponse.has("video_url"))
					videoUrl  = jResponse.getString("video_url");
				
				if(jResponse.has("try_install"))
					tryInstall  = jResponse.getBoolean("try_install");
				
				String tmpPackName = null;
				if(jResponse.has("app_package_name"))
					tmpPackName  = jResponse.getString("app_package_name");
				
				final String packageName = tmpPackName;
				
				// A missing image key throws JSONException, which lands in the catch below and is
				// reported as an invalid response.
				String incodingImg = jResponse.getString("image");
				
				byte[] bytePlain = Base64.decode(incodingImg, Base64.DEFAULT);
				final Bitmap img = BitmapFactory.decodeStream(new ByteArrayInputStream(bytePlain));
				if(img != null)
				{
					if("I".equals(adType))
					{
						mAdType = AD_TYPE.CPI;
					}
					else if("A".equals(adType))
					{
						mAdType = AD_TYPE.CPA;
					}
					else if("V".equals(adType))
					{
						mAdType = AD_TYPE.CPV;
					}
					
					mAppStoreUrl =  appStoreUrl;
					mCPIStoreType = cpiStoreType;
					mVideoUrl = videoUrl;
					mTryInstall = tryInstall;
					mAdId = adId;
				}
				
				handler.post(new Runnable() {
					public void run() {
			
						// The click listener is attached even when decoding failed; it then opens
						// the offer wall with whatever ad fields were kept.
						setOnClickListener(new BannerClickListener());
						// 이미지 처리에 실패하였을때
						if(img == null)
						{
							if(mListener != null) 
								mListener.onFailedToReceiveBannerAd(RWDError.BITMAP_DECODE_FAILED, "bitmap decode failed");
						}
						// 광고에 설치시도 형식인데 이미 설치한 경우
						else if(packageName != null && RWDUtil.isInstalled(packageName))
						{
							RWDLog.i(TAG,"already installed package name:"+packageName+"  tryInstall:"+mTryInstall);
							
							final JSONArray preInstalledList = new JSONArray();
							final JSONArray completeList = new JSONArray();
							if(mTryInstall)
								completeList.put(mAdId);
							else
								preInstalledList.put(mAdId);
							
							requestBannerAd(preInstalledList, completeList);
							
						}
						
						else
						{
							Bitmap scaledImg = null;

							// Only the width is compared, e.g. an 800-wide image on a 480-wide
							// banner is scaled to 480x72, while a 480-wide image of any height is
							// shown unscaled. The original is recycled because only the scaled
							// copy is kept.
							if(mBannerWidth !=  img.getWidth())
							{
								scaledImg = Bitmap.createScaledBitmap(img, mBannerWidth, mBannerHeight, true);
								img.recycle();
							}
							
							// The old bitmap is detached from the ImageView before it is recycled,
							// so the view never draws a recycled bitmap.
							if(mBitmap != null)
								{
									mBannerView.setImageBitmap(null);
									mBitmap.recycle();
								}

							//maybe scaledImg is null
							if(scaledImg != null)
								mBitmap = scaledImg;
							else
								mBitmap = img;
								

							mBannerView.setImageBitmap(mBitmap);
								
			
							if(mListener != null) mListener.onReceiveBannerAd();
						}
					}
				});
				
			}
		} 
		
		catch (Exception e1) 
		{
			// Parse errors are reported as 99, and the refresh below is still scheduled.
			e1.printStackTrace();
			handler.post(new Runnable() {
				public void run() 
				{
					if(mListener != null) mListener.onFailedToReceiveBannerAd(RWDError.UNKNWON_NETWORK_ERROR, "invalid response");
				}
			});
		}
		

		// 광고를 받았을때 일정시간후에 광고를 다시가져간다 
		if(mUpdateOneTime)
			mUpdateOneTime = false;
		else
		{
			mRefreshTimer = new Timer();
			mRefreshTimer.schedule(new RefreshTimer(), mRefreshTime);
		}			
	}

	private  enum AD_TYPE{NONE, CPI,  CPA, CPV}

	
	public interface RWDBannerAdListener{

		/**
		 * Banner 의 로딩이 성공되었을때 리스너로 전달한다.
		 */
		public void onReceiveBannerAd();

		/**
		 * Banner 의 로딩이 실패되었을때 리스너로 전달한다.
		 */
		public void onFailedToReceiveBannerAd(int errorCode, String errorMessage);
	}
	
	
    /**
     * Fires once after mRefreshTime. A visible banner requests a new ad at once, and a hidden one
     * hands over to ResumeTimer rather than loading an ad nobody sees.
     */
    private class RefreshTimer extends TimerTask 
    {
        public void run() 
        {
        	if(!isShown())
        	{
                mResumeTimer = new Timer();
                mResumeTimer.schedule(new ResumeTimer(), DEFAULT_RESUME_TIME);		               
        	}
        	else
        	{
        		RWDLog.i(TAG, "refreshing banner ad...");
	            requestBannerAd();
        	}
        }
    }

    /**
     * Cancels the previous resume timer, then reloads if shown, or otherwise re-arms itself for
     * another 10 s while the banner is on a window.
     */
    private class ResumeTimer extends TimerTask 
    {
        public void run() 
        {
            // 기존 재개 타이머는 일단 멈춘다.
	         if(mResumeTimer != null)
	         {
	             mResumeTimer.cancel();
	             mResumeTimer = null;
	         }
        	
        	// If the banner is hidden and getWindowToken is null, the view has left its window and
        	// neither timer is re-armed, so refreshing stops for good.
        	if(isShown())
        	{
        		requestBannerAd();
        	}
        	else if(getWindowToken() != null)
        	{
                mResumeTimer = new Timer();
                mResumeTimer.schedule(new ResumeTimer(), DEFAULT_RESUME_TIME);		               
        	}
        			
        }
    }
    
    /**
     * Every ad type carries ads_id. CPI adds the store URL and store type, CPV adds the video URL,
     * CPA adds only its type, and NONE sends no ad_type at all.
     */
    private class BannerClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
        	Context context = RWDInternalCore.getInstance().getApplicationContext();

     		Intent intent = new Intent(context, RWDOfferWall.class);
     		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

     		
     		Bundle data = new Bundle();
     		data.putString("ads_id", mAdId);
     		if(mAdType == AD_TYPE.CPI)
     		{
     			data.putString("ad_type", "CPI");
     			data.putString("app_storeUrl", mAppStoreUrl);
     			data.putString("store_type", mCPIStoreType);
     		}
     		else if(mAdType == AD_TYPE.CPV)
     		{
     			data.putString("ad_type", "CPV");
     			data.putString("video_url", mVideoUrl);
     		}
     		else if(mAdType == AD_TYPE.CPA)
     			data.putString("ad_type", "CPA");
     		
     		intent.putExtras(data);
     	
     		context.startActivity(intent);
     		
     		//광고를 클릭하였을때에 광고를 한번더 불러준다.
     		mUpdateOneTime = true;
     		// This reload happens even while the offer wall covers the banner. Because
     		// mUpdateOneTime is set, its reply schedules no refresh, and the timer below resumes
     		// refreshing after 10 seconds.
     		requestBannerAd();
     		
            // 클릭 후 일정시간(10초)지난후 배너 갱신을 재개한다.
            mResumeTimer = new Timer();
            mResumeTimer.schedule(new ResumeTimer(), DEFAULT_RESUME_TIME);		               
            
        }
    }
    	 
}
