package com.skplanet.rwd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RWDFeaturedView extends Activity {
	private static final String TAG = RWDFeaturedView.class.getName();

	/**
	 * Intent extra holding the ad id; onCreate shows a toast and finishes at once when it is
	 * absent.
	 */
	public static final String EXTRA_ADS_ID = "extra_ads_id";
	/**
	 * Boolean intent extra sent to the server as icon_click; it is false when the extra is
	 * missing.
	 */
	public static final String EXTRA_IS_ICON_CLICK = "is_icon_click";

	private WebView mWebView = null;
	private String mFeaturedUrl = "";
	private String mAdsId = null;

	/**
	 * Message codes the session-refresh thread sends to mHandler: the success message carries an
	 * UpdateObject in obj, and the failure message carries nothing.
	 */
	private static final int REQUEST_SUCCESSED = 100;
	private static final int REQUEST_FAILED = 101;

	/**
	 * Created in onCreate on the UI thread, so refresh results posted from the worker thread are
	 * handled on the UI thread.
	 */
	private Handler mHandler;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout layout = new RelativeLayout(this);

		mAdsId = getIntent().getStringExtra(EXTRA_ADS_ID);
		// Without an ad id there is nothing to show, so the activity closes before the WebView is
		// created and mWebView stays null.
		if (mAdsId == null) {
			Toast.makeText(this, "No featured Ad", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Routes page starts, page finishes and link taps to RWDWebViewClient, which drives the
		// spinner and the link handling.
		mWebView.setWebViewClient(new RWDWebViewClient());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		
		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		mProgressBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rightRule = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rightRule.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(rightRule);

		// The WebView fills the layout, and the spinner is added after it so it draws on top.
		layout.addView(mWebView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		layout.addView(mProgressBar);

		setContentView(layout);

		// The mandatory parameter object gets ads_id and icon_click added, then
		// RWDUtil.escapeUrlString turns it into the query string; an exception here is only
		// printed.
		JSONObject params = RWDInternalCore.getInstance().getMandatoryParam();
		boolean isIconClick = getIntent().getBooleanExtra(EXTRA_IS_ICON_CLICK, false);

		try {
			params.put("ads_id", mAdsId);
			params.put("icon_click", isIconClick);

			String paramString = RWDUtil.escapeUrlString(params);
			mFeaturedUrl = "https://api.example/api/featured_view?" + paramString;

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mFeaturedUrl == null) {
			RWDLog.e(TAG, "url parameter is null");
			finish();
			return;
		}
		RWDLog.i(TAG, "featuredUrl:" + mFeaturedUrl);
		mWebView.loadUrl(mFeaturedUrl);
		// Built after loadUrl but still inside onCreate, before the page can report any link.
		mHandler = new Handler(new FullBannerViewHandler());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {

		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Acts on a URL the page tried to open; it touches views and shows toasts, so it must run on
	 * the UI thread.
	 */
	private void updateWebView(WebView view, String url) {

		RWDLog.i("RWDLog", "URL = [" + url + "]");

		if (url.equals("rwd://back")) {
			onBackPressed();
		} else if (url.equals("rwd://offerwall")) {
			RWD.showOfferWall();
			finish();
		} else if (url.contains("_rwd_redirect_")) {
			// the URL-encoded JSON link object follows the server prefix and one separator character
			int urlEndIdx;
			if (url.startsWith("https://api.example")) {
				urlEndIdx = "https://api.example".length();
			} else if (url.startsWith("http://api.example:8000")) {
				urlEndIdx = "http://api.example:8000".length();
			} else {
				// A redirect from any other host is dropped: it is neither acted on nor loaded.
				return;
			}

			String redirectParam = url.substring(urlEndIdx + 1);

			String decodedParam;
			try {
				decodedParam = URLDecoder.decode(redirectParam, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return;
			}

			String link_type = null;
			String app_store_url = null;
			String video_url = null;
			String action_url = null;
			String ads_id = null;

			JSONObject jObject;
			try {
				// link_type is required and the other fields stay null when absent; malformed JSON
				// or a missing link_type shows a toast and stops.
				jObject = new JSONObject(decodedParam);
				link_type = jObject.getString("link_type");
				if (jObject.has("app_store_url")) {
					app_store_url = jObject.getString("app_store_url");
				}
				if (jObject.has("video_url")) {
					video_url = jObject.getString("video_url");
				}
				if (jObject.has("action_url")) {
					action_url = jObject.getString("action_url");
				}
				if (jObject.has("ads_id")) {
					ads_id = jObject.getString("ads_id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				RWDLog.e(TAG, "link error:" + e.getMessage());
				Toast.makeText(this, "link object parameter is invailed", Toast.LENGTH_SHORT).show();
				return;
			}

			if (link_type == null) {
				return;
			}
			// ppv opens RWDVideoView with the video URL and the link's ads_id, which may be null,
			// then closes this page.
			if (link_type.equals("ppv")) {
				if (video_url == null) {
					Toast.makeText(this, "video url is invalid", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent(this, RWDVideoView.class);
				i.putExtra("extra_video_url", video_url);
				i.putExtra("extra_ads_id", ads_id);
				startActivity(i);
				finish();
				return;

			} else {
				// ppi and ppa_install open app_store_url and ppa_action opens action_url; any
				// other type leaves goUrl null, so only an error is logged.
				String goUrl = null;
				if (link_type.equals("ppi")) {
					goUrl = app_store_url;
				} else if (link_type.equals("ppa_install")) {
					goUrl = app_store_url;
				} else if (link_type.equals("ppa_action")) {
					goUrl = action_url;
				}
				if (goUrl == null) {
					RWDLog.e(TAG, "open url is null ");
					return;
				} else {
					RWDLog.i(TAG, "Opening URL in new browser = [" + goUrl + "]");
					Intent i;
					try {
						// If no app can handle the URL, startActivity throws; the page then stays
						// open with a toast instead of finishing.
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(goUrl));
						startActivity(i);
					} catch (Exception e2) {
						Toast.makeText(this, "link url is invalid.  url:" + goUrl, Toast.LENGTH_LONG).show();
						return;
					}
					finish();
					return;
				}
			}
		} else {
			// An ordinary link loads in this WebView, so onPageStarted shows the spinner again.
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		// mWebView is null when onCreate stopped early; clearing it here also tells
		// FullBannerViewHandler that the activity is gone.
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Handles session-refresh results on the UI thread: it hides the spinner shown during the
	 * refresh, then replays the pending link or reports the failure.
	 */
	private class FullBannerViewHandler implements Handler.Callback {

		
		@Override
		public boolean handleMessage(Message msg) {
			// Closed meanwhile: onDestroy has let the WebView go.
			if (mWebView == null) return false;
			mProgressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case REQUEST_SUCCESSED:
				if (msg.obj instanceof UpdateObject) {
					UpdateObject updateObject = (UpdateObject) msg.obj;
					updateWebView(updateObject.webview, updateObject.url);
				}
				break;
			case REQUEST_FAILED:
				Toast.makeText(RWDFeaturedView.this, "session refresh failed! retry later. ", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// for a plain Handler.
			return false;
		}
	}

	private class RWDWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page load shows the spinner above the WebView, and onPageFinished hides it
			// again.
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.bringToFront();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
	
		}

		/**
		 * Always returns true, so the WebView never navigates by itself; updateWebView decides and
		 * loads ordinary links explicitly.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (RWDSession.getInstance().isValiedSession()) {
				updateWebView(view, url);
			} else {
				// The link and its WebView are kept until the refresh ends; if the refresh fails,
				// the link is dropped and only a toast appears.
				final UpdateObject updateObject = new UpdateObject(view, url);

				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.bringToFront();
				
			
				// refresh the session off the UI thread, then continue in the handler
				new Thread(new Runnable() {
					@Override
					public void run() {
						// init() blocks this worker thread instead of the UI thread.
						boolean ret = RWDSession.getInstance().init();
						Message msg = new Message();
						if (ret == true) {
							msg.what = REQUEST_SUCCESSED;
							msg.obj = updateObject;
						} else {
							msg.what = REQUEST_FAILED;
						}

						mHandler.sendMessage(msg);
					}
				}).start();

			}

			return true;
		}
	}

	/**
	 * Carries a pending link and its WebView from the refresh thread to the handler as
	 * Message.obj.
	 */
	private class UpdateObject {
		public WebView webview;
		public String url;

		public UpdateObject(WebView view, String url) {
			webview = view;
			this.url = url;
		}
	}
}
