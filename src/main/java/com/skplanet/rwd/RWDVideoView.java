/*
 * Plays a video ad full screen in landscape with seeking blocked, then reports the completed view
 * and swaps the video for a WebView showing a completion page. On completion, RWD.notifyAdComplete
 * is called; success or an already-rewarded error leads to initWebView, and any other error shows
 * a dialog that closes the activity. Links tapped on that page pass through RWDVideoWebViewClient,
 * which can close the activity, open the offer wall, replay the video, launch external intents or
 * start a next video by calling init again. mSeekTime carries the playback position across pause,
 * resume and the leave-confirmation dialog, and mIsActivateWebview picks which back-button
 * behaviour applies.
 */
package com.skplanet.rwd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RWDVideoView extends Activity {

	private static final String TAG = RWDVideoView.class.getName();

	/**
	 * Intent extra keys; onCreate requires both and finishes the activity if either is missing.
	 */
	public static final String EXTRA_VIDEO_URL = "extra_video_url";
	public static final String EXTRA_ADS_ID = "extra_ads_id";

	/**
	 * A URL containing this marker is treated as an external link: the marker is removed and the
	 * rest is opened with ACTION_VIEW.
	 */
	private static final String USER_BUTTON_TAG = "_____REWARD_CPV_COMPLETE_USER_BTN_____";

	private static final int VIDEO_MODE = 1;
	private static final int WEB_MODE = 2;

	private String mVideoUrl = null;
	private VideoView mVideoView = null;
	private WebView mWebView = null;
	private String mWebViewUrl = null;
	private RelativeLayout mBgLayout = null;
	MediaController mMediaController = null;

	private ProgressBar mProgressbar = null;

	/**
	 * Playback position in milliseconds saved on pause or back press; 0 means nothing to restore,
	 * and it is reset to 0 once completion has been handled.
	 */
	private int mSeekTime = 0;

	/**
	 * True while the leave-confirmation dialog is up, so onResume does not restart playback behind
	 * it.
	 */
	private boolean mIsShowingDialog = false;

	private String mAdIds = null;

	/**
	 * True once initWebView has replaced the video; onBackPressed uses it to choose between web
	 * history and the video dialog.
	 */
	private boolean mIsActivateWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// do not need background, just for background color.
		mBgLayout = new RelativeLayout(RWDVideoView.this);
		setContentView(mBgLayout);

		mVideoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
		mAdIds = intent.getStringExtra(EXTRA_ADS_ID);
		// Without both extras there is nothing to report, so the activity ends before init builds
		// any views.
		if (mVideoUrl == null || mAdIds == null) {
			Toast.makeText(RWDVideoView.this,
					"Unable to play video. parameters are invalid",
					Toast.LENGTH_SHORT).show();
			RWDVideoView.this.finish();
			return;
		}

		init();
	}

	private void init() {

		// Builds the completion page URL from the SDK's mandatory parameters plus ads_id, then
		// starts the video. It is also re-entered for "ppv" links after mVideoUrl and mAdIds have
		// been replaced. A failed put is only printed, so the URL is still built.
		JSONObject initParam = RWDInternalCore.getInstance()
				.getMandatoryParam();
		try {
			initParam.put("ads_id", mAdIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String escapedParam = RWDUtil.escapeUrlString(initParam);
		mWebViewUrl = "https://adserver.example/api/video_complete_view?"
				+ escapedParam;

		initVideoView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores only a saved position, e.g. paused at 12000 ms resumes by seeking to 12000 and
		// starting; if the dialog is showing, the user's choice decides instead.
		if (mSeekTime > 0) {
			RWDLog.i(TAG, "seekTime: " + mSeekTime);
			if (!mIsShowingDialog) {
				mVideoView.seekTo(mSeekTime);
				mVideoView.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved only while playing, so a video that was already paused or finished
		// keeps its previous mSeekTime.
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			mSeekTime = mVideoView.getCurrentPosition();
			RWDLog.i(TAG, "seekTime: " + mSeekTime);
		}
	}

	/**
	 * Rebuilds the whole view tree for playback: clears the layout (removing the WebView on
	 * replay), creates a new VideoView, controller, listeners and spinner, then starts playing.
	 * Setting mIsActivateWebview false restores video back handling.
	 */
	private void initVideoView() {
		mIsActivateWebview = false;

		// remove webview in bg layout
		mBgLayout.removeAllViews();
		mVideoView = new VideoView(RWDVideoView.this);

		mMediaController = new IGADMediaController(RWDVideoView.this);
		mVideoView.setMediaController(mMediaController);
		Uri video = Uri.parse(mVideoUrl);
		mVideoView.setVideoURI(video);
		mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
					}
				});

		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {

						// The spinner stays visible until the completion report answers.
						mProgressbar.setVisibility(View.VISIBLE);

						RWD.notifyAdComplete(mAdIds,
								new RWDAdCompleteListener() {

									@Override
									public void onNotifyAdComplete() {
										mProgressbar.setVisibility(View.INVISIBLE);
										// Clearing the position keeps a later onResume from
										// seeking a video that has already been handled.
										mSeekTime = 0;
										initWebView();

									}

									@Override
									public void onFailedToNotifyAdComplte(
											int errorCode, String errorMsg) {
										RWDLog.e(TAG,
												"adComplte failed  errorCode:"
														+ errorCode
														+ "   errorMessage:"
														+ errorMsg);

										// An already-rewarded ad is handled like success so the
										// completion page is still shown; any other error shows a
										// dialog whose button ends the activity.
										if (errorCode == RWDError.REQUESTED_AD_ID_ALREADY_REWARDED) {
											mProgressbar.setVisibility(View.INVISIBLE);
											mSeekTime = 0;
											initWebView();
										} else {
											mProgressbar.setVisibility(View.INVISIBLE);
											AlertDialog errDialog = new AlertDialog.Builder(
													RWDVideoView.this)
													.setTitle("\u00eb\u201e\u00a4\u00ed\u0160\u00b8\u00ec\u203a\u0152\u00ed\ufffd\u00ac \u00ec\u2014\ufffd\u00eb\u0178\u00ac")
													.setMessage(
															"\u00eb\u201e\u00a4\u00ed\u0160\u00b8\u00ec\u203a\u0152\u00ed\ufffd\u00ac\u00eb\u00a5\u00bc \u00ec\ufffd\u00bc\u00ec\u2039\u0153\u00ec\u00a0\ufffd\u00ec\u0153\u00bc\u00eb\u00a1\u0153 \u00ec\ufffd\u00b4\u00ec\u0161\u00a9 \u00ed\u2022\u00a0 \u00ec\u02c6\u02dc \u00ec\u2014\u2020\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00eb\u2039\u00a4. \u00eb\u201a\u02dc\u00ec\u00a4\u2018\u00ec\u2014\ufffd \u00eb\u2039\u00a4\u00ec\u2039\u0153 \u00ec\u2039\u0153\u00eb\ufffd\u201e\u00ed\u2022\u00b4 \u00ec\u00a3\u00bc\u00ec\u201e\u00b8\u00ec\u0161\u201d.")
													.setPositiveButton(
															"OK",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	dialog.dismiss();
																	RWDVideoView.this
																			.finish();
																}

															}).create();
											errDialog.show();
										}
									}

								});
					}
				});

		mBgLayout.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mBgLayout.addView(mVideoView, param);

		// The spinner is added after the video view, so RelativeLayout draws it above the video;
		// it stays hidden until playback completes.
		mProgressbar = new ProgressBar(RWDVideoView.this, null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressbar.setLayoutParams(layoutParams);
		mProgressbar.setVisibility(View.INVISIBLE);

		mBgLayout.addView(mProgressbar);

		mVideoView.requestFocus();
		mVideoView.start();

	}

	@Override
	protected void onDestroy() {
		// The WebView is torn down before super.onDestroy and the field cleared.
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// In web mode, back walks the page history and leaves when there is none. In video mode,
		// back leaves at once if nothing is playing; otherwise it pauses, saves the position and
		// asks for confirmation.
		if (mIsActivateWebview) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			if (!mVideoView.isPlaying()) {
				super.onBackPressed();
			} else {
				mVideoView.pause();
				mSeekTime = mVideoView.getCurrentPosition();

				AlertDialog alertDialog = new AlertDialog.Builder(
						RWDVideoView.this)
						.setTitle("\u00eb\u00b9\u201e\u00eb\u201d\u201d\u00ec\u02dc\u00a4\u00ec\u2039\u0153\u00ec\u00b2\u00ad \u00ec\u00b7\u00a8\u00ec\u2020\u0152")
						.setMessage("\u00eb\u00b9\u201e\u00eb\u201d\u201d\u00ec\u02dc\u00a4 \u00ec\u2039\u0153\u00ec\u00b2\u00ad\u00ec\ufffd\u201e \u00ea\u00b7\u00b8\u00eb\u00a7\u0152\u00ed\u2022\u02dc\u00ec\u2039\u0153\u00ea\u00b2\u00a0\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00ea\u00b9\u0152?")
						.setNegativeButton(
								"\u00ed\u2122\u2022\u00ec\ufffd\u00b8",
								new DialogInterface.OnClickListener() {

									// The negative button leaves the activity; the positive button
									// and cancelling the dialog both resume from the saved
									// position and clear mIsShowingDialog.
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										RWDVideoView.this.finish();
									}

								})
						.setPositiveButton("\u00ec\u00b7\u00a8\u00ec\u2020\u0152",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										mVideoView.start();
										mVideoView.seekTo(mSeekTime);
										mIsShowingDialog = false;
									}

								}).create();

				alertDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								mVideoView.start();
								mVideoView.seekTo(mSeekTime);
								mIsShowingDialog = false;
							}
						});

				alertDialog.show();
				// The flag is set after show so that an onResume during the dialog skips
				// restarting playback.
				mIsShowingDialog = true;

			}
		}

	}

	/**
	 * Intercepts every URL load from the completion page and tests the markers in order, first
	 * match winning: back, offerwall, video_replay, the user-button tag, then any URL without
	 * "_rwd_redirect_" is loaded in place, and the rest are decoded as JSON link objects.
	 * Returning true stops the WebView from loading the URL itself.
	 */
	private class RWDVideoWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			RWDLog.i("log", "redirecting url:[" + url + "]");

			if (url.contains("rwd://back")) { // close activity
				RWDVideoView.this.finish();
				return true;

			} else if (url.contains("rwd://offerwall")) {
				RWD.showOfferWall();
				RWDVideoView.this.finish();
				return true;

			} else if (url.contains("rwd://video_replay")) {
				initVideoView();
				return true;
			} else if (url.contains(USER_BUTTON_TAG)) {
				String appUrl = url.replaceAll(USER_BUTTON_TAG, "");
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(appUrl));
				try {
					RWDVideoView.this.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(RWDVideoView.this,
							"link url is invalid. url:" + appUrl,
							Toast.LENGTH_LONG).show();
				}
				return true;
			} else if (!url.contains("_rwd_redirect_")) { // for webview links.
				// webview redirection links ( open urls in webview )
				mWebView.loadUrl(url);
				return true;
			} else {
				// redirecting links
				int endIndex = 0;
				if (url.startsWith("https://adserver.example")) {

					endIndex = "https://adserver.example".length();

				} else if (url.startsWith("http://adserver.example:8000")) {
					endIndex = "http://adserver.example:8000".length();
				}

				String jsonUrl = url.substring(endIndex + 1);

				String redirectionUrlObjectString = null;
				try {
					redirectionUrlObjectString = URLDecoder.decode(jsonUrl,
							"UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					return false;
				}

				String linkType = null;
				String appStoreUrl = null;
				String videoUrl = null;
				String actionUrl = null;
				String adsId = null;

				try {
					JSONObject json = new JSONObject(
							redirectionUrlObjectString);
					// getString throws when link_type is absent, which lands in the catch below;
					// the other fields are optional and stay null.
					linkType = json.getString("link_type");
					if (json.has("app_store_url")) {
						appStoreUrl = json.getString("app_store_url");
					}

					if (json.has("video_url")) {
						videoUrl = json.getString("video_url");
					}

					if (json.has("action_url")) {
						actionUrl = json.getString("action_url");
					}

					if (json.has("ads_id")) {
						adsId = json.getString("ads_id");
					}

					if (linkType == null) {
						return false;
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					RWDLog.e(TAG, "link error:" + e1.getMessage());

					Toast.makeText(RWDVideoView.this,
							"link object parameter is invalid",
							Toast.LENGTH_SHORT).show();

					return false;
				}

				// "ppv" replaces the current ad with a new one and reruns init, which rebuilds the
				// completion URL and restarts playback; adsId may be null here.
				if (linkType.equals("ppv")) { // next video link

					if (videoUrl == null) {
						Toast.makeText(RWDVideoView.this, "video url is invalid",
								Toast.LENGTH_SHORT).show();
						return false;
					}

					mVideoUrl = videoUrl;
					mAdIds = adsId;

					RWDVideoView.this.init();

					return true;
				} else {

					// "ppi" and "ppa_install" open app_store_url and "ppa_action" opens
					// action_url; other types leave phoneUrl null. A failed launch only shows a
					// toast, and true is returned either way.
					String phoneUrl = null;
					if (linkType.equals("ppi")) { // open app store url

						phoneUrl = appStoreUrl;
					} else if (linkType.equals("ppa_install")) { // open
																	// appstore
																	// url
						phoneUrl = appStoreUrl;
					} else if (linkType.equals("ppa_action")) { // open action
																// url

						phoneUrl = actionUrl;
					}

					RWDLog.i(TAG, "Opening URL in new browser = [" + phoneUrl
							+ "]");

					try {

						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(phoneUrl));
						RWDVideoView.this.startActivity(intent);

					} catch (Exception e) {

						Toast.makeText(RWDVideoView.this,
								"link url is invalid. url:" + phoneUrl,
								Toast.LENGTH_LONG).show();

						return true;
					}

					return true;
				}
			}
		}
	}

	/**
	 * Any previous WebView is destroyed before a new one is created, so each replay-and-complete
	 * cycle holds one instance. Clearing the layout removes the video view and spinner.
	 */
	private void initWebView() {

		mIsActivateWebview = true;
		if (mWebView != null) {
			mWebView.destroy();
		}
		mWebView = new WebView(RWDVideoView.this);
		mWebView.setWebViewClient(new RWDVideoWebViewClient());

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mBgLayout.removeAllViews();
		mBgLayout.addView(mWebView);

		mWebView.loadUrl(mWebViewUrl);
	}

	/**
	 * Hides the pause, fast-forward and rewind buttons and blocks dragging. It finds them through
	 * framework ids looked up with getIdentifier, and each may be absent, hence the null checks.
	 */
	private class IGADMediaController extends MediaController {

		/**
		 * Last progress set by playback, used to undo user drags.
		 */
		private int seekPos = 0;

		public IGADMediaController(Context context) {
			super(context);
		}

		@Override
		public void setAnchorView(View view) {
			super.setAnchorView(view);

			int mediacontroller_progress_id = getResources()
					.getIdentifier("mediacontroller_progress", "id", "android");
			SeekBar progressBar = (SeekBar) findViewById(mediacontroller_progress_id);
			if (progressBar != null) {
				// block user seeking: restore the last position set by playback
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// A user drag snaps back, e.g. progress 300 dragged to 700 is reset to
						// 300; that setProgress call reports fromUser false, so seekPos stays 300.
						if (fromUser) {
							seekBar.setProgress(seekPos);
						} else {
							seekPos = progress;
						}

					}
				});
			}

			int pause_id = getResources().getIdentifier("pause", "id",
					"android");
			View pause_view = findViewById(pause_id);
			if (pause_view != null) {
				pause_view.setVisibility(View.GONE);
			}

			int ffwd_id = getResources().getIdentifier("ffwd", "id", "android");
			View ffwd_view = findViewById(ffwd_id);
			if (ffwd_view != null) {
				ffwd_view.setVisibility(View.GONE);
			}

			int rew_id = getResources().getIdentifier("rew", "id", "android");
			View rew_view = findViewById(rew_id);
			if (rew_view != null) {
				rew_view.setVisibility(View.GONE);
			}

		}
	}

}
