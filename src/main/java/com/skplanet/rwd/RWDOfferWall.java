/*
 * Shows a full-screen WebView with a centered spinner, loading either the ad list page or, when
 * launched with extras, the page for one clicked banner ad. In list mode, onResume asks
 * RWDConnection for the CPI ad list, and each of its callbacks hands the ids of installed apps to
 * loadUrl, which builds the query URL. Every page navigation is intercepted. With a valid
 * RWDSession it goes straight to updateWebView; otherwise a worker thread refreshes the session
 * and posts the result to mHandler on the main thread. updateWebView routes custom schemes, store
 * links and encoded redirect objects to the back action, a video screen or an external app, and
 * mSkipOfferWall decides whether the screen closes after such a hand-off.
 */
package com.skplanet.rwd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RWDOfferWall extends Activity implements RWDConnection.RWDGetCpiAdListListener {

	private static final String TAG = RWDOfferWall.class.getName();
	
	/**
	 * Message codes sent by the worker threads and read by OfferWallHandler; LOAD_URL and
	 * RECONNECT_FAILED come from loadUrl, RECONNECT_SUCCESSED and RECONNECT_FAILED from
	 * shouldOverrideUrlLoading.
	 */
	private static final int LOAD_URL = 100;
	private static final int RECONNECT_SUCCESSED = 101;
	private static final int RECONNECT_FAILED = 102;
	/**
	 * Intent extra keys read in onCreate; launching with any extras bundle at all switches the
	 * screen into single-ad mode.
	 */
	public static final String EXTRA_VIDEO_URL       = "video_url";
	public static final String EXTRA_APP_STORE_URL = "app_storeUrl";
	public static final String EXTRA_STORE_TYPE         = "store_type";
	public static final String EXTRA_AD_TYPE               = "ad_type";
	public static final String EXTRA_ADS_ID                    = "ads_id";
	
	private WebView  mWebView = null;
	private ProgressBar mProgressBar;
	/**
	 * Host prefix for both the banner_click and offerwall URLs, set once in onCreate before either
	 * URL is built.
	 */
	private String     mUrlPrefix;
	/**
	 * Null until onCreate (single-ad mode) or loadUrl (list mode) builds it; the LOAD_URL message
	 * replays whatever value it holds.
	 */
	private String     mOffersURL = null;

	private boolean mSkipOfferWall;
	/**
	 * Created in onCreate on the main thread, so messages sent from the refresh threads are
	 * handled on that thread's looper.
	 */
	private Handler mHandler;

	/**
	 * Carries an intercepted navigation so it can be replayed through updateWebView once the
	 * session refresh succeeds.
	 */
	private class UpdateObject {
		public WebView webview = null;
		public String   url       = null;
		public UpdateObject(WebView webview, String url) {
			this.webview = webview;
			this.url        = url;
		}
	}
	
	/**
	 * Runs on the main thread for messages posted by the session-refresh threads. Every message
	 * that arrives before the screen closes hides the progress bar first.
	 */
	private class OfferWallHandler implements Handler.Callback{

		@Override
		public boolean handleMessage(Message msg) {
			// onDestroy nulls mWebView, so results that arrive after the screen has closed are
			// dropped here.
			if ( mWebView == null ) return false;
			mProgressBar.setVisibility(View.GONE);

			switch ( msg.what ) {
			case LOAD_URL:
				mWebView.loadUrl(mOffersURL);
				return false;
			case RECONNECT_SUCCESSED:
				if ( msg.obj instanceof UpdateObject ) {
					final UpdateObject updateObject = (UpdateObject)msg.obj;
					updateWebView(updateObject.webview, updateObject.url);
				}
				return false;
			case RECONNECT_FAILED :
				Toast.makeText(RWDOfferWall.this, "session refresh failed!  retry later. ", Toast.LENGTH_LONG).show();
				RWDOfferWall.this.finish();
				return false;
			}
			
			return false;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView; Android rejects window feature requests once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		RelativeLayout mainLayout = new RelativeLayout(this);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new RWDWebViewClient());
		mWebView.setWebChromeClient(new RWDWebChromeClient());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		
		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(layoutParam);
		
		// The WebView is added before the spinner so the spinner draws on top of it.
		mainLayout.addView(mWebView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(mProgressBar);
		
		setContentView(mainLayout);

		mHandler = new Handler( new OfferWallHandler() );
		
		// The banner fields below are written into this mandatory-parameter object before it is
		// serialized into the query string.
		JSONObject mandatoryParam = RWDInternalCore.getInstance().getMandatoryParam();
		Bundle bundle = getIntent().getExtras();	
		try {
			mUrlPrefix = "https://offers.example";
			// Without extras the URL is not built here; onResume fetches the ad list and loadUrl
			// builds it.
			if ( bundle == null ) {
				mSkipOfferWall = false;
			} else {
				// opened from a banner: go straight to the clicked ad
				mSkipOfferWall = true;

				final String adType      = bundle.getString(EXTRA_AD_TYPE);
				String adId              = bundle.getString(EXTRA_ADS_ID);
				mandatoryParam.put("ads_id", adId);
				// CPI ads also send the store URL and store type, CPV ads the video URL; any other
				// type sends only ads_id.
				if ( "CPI".equals(adType) ) {
					String appStoreUrl = bundle.getString(EXTRA_APP_STORE_URL);
					String storeType     = bundle.getString(EXTRA_STORE_TYPE);

					mandatoryParam.put("app_store_url", appStoreUrl);
					mandatoryParam.put("store_type", storeType);
				} else if ( "CPV".equals(adType) ) {
					String videoUrl = bundle.getString(EXTRA_VIDEO_URL);
					mandatoryParam.put("video_url", videoUrl);
				}
				String params = RWDUtil.escapeUrlString(mandatoryParam);
				// Example: params "a=1&b=2" gives mUrlPrefix + "/api/banner_click?a=1&b=2".
				mOffersURL = mUrlPrefix + "/api/banner_click" +"?" + params;
			}
			RWDLog.i(TAG, mOffersURL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is rebuilt only when the WebView has no history, so returning from the store or
		// the video screen keeps the user on the page they left.
		if ( mWebView.canGoBack() == false ) {
			if ( mSkipOfferWall == false ) {
				mProgressBar.setVisibility(View.VISIBLE);
				// This activity is the listener; success and failure both end in loadUrl.
				RWDConnection.getInstance().getCpiAdList(this);
			} else {
				mWebView.loadUrl(mOffersURL);
			}
		}
	}
	
	/**
	 * Builds the list URL from both id arrays plus paging (start 0, limit RWD_LISTUP_COUNT), then
	 * loads it directly or after a session refresh.
	 */
	private void loadUrl(JSONArray preInstalledList, JSONArray completeList) {
		// The ad-list callback may arrive after onDestroy has released the WebView.
		if ( mWebView == null ) return;
		JSONObject mandatoryParam = RWDInternalCore.getInstance().getMandatoryParam();
		JSONObject adList = new JSONObject();
		try {
			adList.put("pre_installed_ads", preInstalledList);
			adList.put("complete_ads", completeList);
			mandatoryParam.put("ads_list", adList);
			mandatoryParam.put("start", 0);
			mandatoryParam.put("limit", RWDConstant.RequestParam.RWD_LISTUP_COUNT);

			String params = RWDUtil.escapeUrlString(mandatoryParam);
			mOffersURL = mUrlPrefix + "/api/offerwall" +"?" + params;
			RWDLog.i(TAG, "offerwallUrl:" + mOffersURL);
		} catch (JSONException e) {
			e.printStackTrace();
			this.finish();
			return;
		}
			
		if ( RWDSession.getInstance().isValiedSession() == true) {
			mWebView.loadUrl(mOffersURL);
		} else {
			// RWDSession.init runs a blocking network request, so it runs off the main thread and
			// the result comes back through mHandler, which loads mOffersURL or closes the screen.
			new Thread(new Runnable() {
				public void run() {
					final boolean isSuccessed = RWDSession.getInstance().init();
					final Message msg = new Message();
					if ( isSuccessed ) {
						msg.what = RWDOfferWall.LOAD_URL;
					} else {
						msg.what = RWDOfferWall.RECONNECT_FAILED;
					}
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Setting mWebView to null is the signal that the handler and loadUrl check for a closed
		// screen.
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Steps back through the WebView history first and leaves the screen only when there is none.
	 */
	public void onBackPressed() {
		if (mWebView.canGoBack() == true)  {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	private void updateWebView(WebView view, String url) {
		RWDLog.i(TAG, "redircting url :" + url);

		if ( url.equals("rwd://back") == true ) {
			RWDOfferWall.this.onBackPressed();
		} else if ( url.equals("rwd://offerwall") == true ) {
			// In single-ad mode there is no list underneath, so the screen closes and
			// RWD.showOfferWall opens the full list.
			if ( mSkipOfferWall == true ) {
				this.finish();
				RWD.showOfferWall();
			} else {
				RWDOfferWall.this.onBackPressed();
			}
		} else if ( url.startsWith("tstore://") == true ) {
			openBrowser(url);
		} else {
			// shouldOverrideUrlLoading always returns true, so ordinary links load only because of
			// this explicit call.
			if ( url.contains("_rwd_redirect_") == false ) {
				RWDOfferWall.this.mWebView.loadUrl(url);
			} else {
				// the part after the host prefix is a URL-encoded JSON link object
				int index = 0;
				// Only the two known host prefixes are decoded; a redirect link on any other host
				// is ignored.
				if ( url.startsWith("http://offers.example:8000") == true ) {
					index = ("http://offers.example:8000".length());
				}  else if ( url.startsWith("https://offers.example") == true ){ 
					index = ("https://offers.example".length());
				} else {
					return;
				}
				final String encodedLink = url.substring(index+1);

				String decodedLink     = null;
				String linkType        = null;
				String appStoreUrl     = null;
				String videoUrl        = null;
				String appLandingUrl   = null;
				String adsId           = null;

				try {
					decodedLink = URLDecoder.decode(encodedLink, "UTF-8");
					RWDLog.i("log", "decoding url:" + decodedLink);
					JSONObject response = new JSONObject(decodedLink);
					// getString throws when link_type is missing, which ends in the
					// invalid-parameter toast; the optional fields stay null when absent.
					linkType = response.getString("link_type");
					if ( response.has("app_store_url") == true ) {
						appStoreUrl = response.getString("app_store_url");
					} 
					if ( response.has("video_url") == true ) {
						videoUrl = response.getString("video_url");
					} 
					if ( response.has("action_url") == true ) {
						appLandingUrl = response.getString("action_url");
					} 
					if ( response.has("ads_id") ) {
						adsId = response.getString("ads_id");
					}

					if ( linkType == null ) {
						return;
					} 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					RWDLog.e(TAG, "link error:" + e.getMessage());
					Toast.makeText(RWDOfferWall.this, "link object parameter is invalid", Toast.LENGTH_SHORT).show();
					return;
				}

				// ppv opens RWDVideoView with the video URL and ad id; a missing video URL only
				// shows a toast.
				if ( linkType.equals("ppv") == true ) {
					if ( videoUrl == null ) {
						Toast.makeText(RWDOfferWall.this, "video url is invalid", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(RWDOfferWall.this, RWDVideoView.class);
						intent.putExtra("extra_video_url", videoUrl);
						intent.putExtra("extra_ads_id", adsId);
						RWDOfferWall.this.startActivity(intent);
						
						// In list mode the screen stays open, so the user returns to the list
						// after the video.
						if ( mSkipOfferWall == true ) {
							RWDOfferWall.this.finish();
						}
					}
				} else {
					// ppi and ppa_install open the store URL, ppa_action opens action_url; an
					// unknown type leaves openUrl null, and openBrowser then only logs.
					String openUrl = null;
					if ( linkType.equals("ppi") == true ) {
						openUrl = appStoreUrl;
					} else if ( linkType.equals("ppa_install") == true ) {
						openUrl = appStoreUrl;
					} else if ( linkType.equals("ppa_action") == true ) {
						openUrl = appLandingUrl;
					} 
					openBrowser(openUrl);	
				}
			}
		}
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW; if no app can, startActivity throws and a
	 * toast is shown. In single-ad mode the screen closes either way.
	 */
	private void openBrowser(String url) {
		if ( url == null ) {
			RWDLog.e(TAG, "open url is null ");
		} else {
			RWDLog.i(TAG, "Opening URL in new browser = [" + url + "]");
			try {
				Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(nextIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(RWDOfferWall.this, "link url is invalid. url:" + url, Toast.LENGTH_LONG).show();
			}
			if ( mSkipOfferWall == true ) {
				RWDOfferWall.this.finish();
			}
		}
	}
	
	private class RWDWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// bringToFront keeps the spinner above the WebView while each page loads.
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.bringToFront();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			RWDLog.e(TAG, "errorCode:"+ errorCode + "  des:" + description +"  failUrl:" + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Every navigation is consumed by returning true below; it is replayed by
			// updateWebView now, or by the handler after a successful refresh.
			if ( RWDSession.getInstance().isValiedSession() == true) {
				updateWebView(view, url);
			} else {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.bringToFront();
				final UpdateObject updateObject = new UpdateObject(view, url);
				new Thread(new Runnable() {
					public void run() {
						final boolean isSuccess = RWDSession.getInstance().init();
						final Message msg = new Message();
						if ( isSuccess ) {
							msg.what = RWDOfferWall.RECONNECT_SUCCESSED;
							msg.obj = updateObject;
						} else {
							msg.what = RWDOfferWall.RECONNECT_FAILED;
						}
						mHandler.sendMessage(msg);
					}
				}).start();
			}
			return true;
		}
	}
	
	private class RWDWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	
	}

	@Override
	public void onGetCpiAdList(List<RWDConnection.RWDSimpleAdInfo> actionList, List<RWDConnection.RWDSimpleAdInfo> nonActionList) {
		final JSONArray completeList = new JSONArray();
		for ( int i = 0; i < actionList.size(); ++i) {
			final RWDConnection.RWDSimpleAdInfo info = actionList.get(i);
			final boolean isInstalled = RWDUtil.isInstalled(info.getPackageName());
			if ( isInstalled == true ) {
				completeList.put(info.getAdId());
			}
		}
		
		final JSONArray preInstalledList = new JSONArray();
		for ( int i = 0; i < nonActionList.size(); ++i) {
			final RWDConnection.RWDSimpleAdInfo info = nonActionList.get(i);
			final boolean isInstalled = RWDUtil.isInstalled(info.getPackageName());
			if ( isInstalled == true ) {
				preInstalledList.put(info.getAdId());
			}
		}
		
		loadUrl(preInstalledList, completeList);
	}

	@Override
	public void onFaildToGetCpiAdList(int errorCode, String errorMessage) {
		final JSONArray completeList = new JSONArray();
		final JSONArray preInstalledList = new JSONArray();

		loadUrl(preInstalledList, completeList);
	}
}
