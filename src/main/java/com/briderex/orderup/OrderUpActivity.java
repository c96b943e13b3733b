package com.briderex.orderup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.briderex.sys.XSysAudioStreamer;
import com.google.android.gcm.GCMRegistrar;
import com.skplanet.rwd.RWD;
import com.skplanet.rwd.RWDGetPointListener;
import com.skplanet.rwd.RWDSpendPointListener;
import com.skplanet.rwd.RWDVirtualCurrency;

import java.io.IOException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game's screen: the engine's GL view and sound, the store, and the coins that push messages
 * and the reward-ad SDK bring.
 */
public class OrderUpActivity extends Activity {
	public static OrderUpActivity sActivity;

	/** Build settings: the shell and the download service read them before this activity exists. */
	public static boolean mJoymoaBuild = false;
	public static boolean sFreemiumMode = false;

	/** Work for the GL thread, run before its next frame; any thread may add to it. */
	public static final Queue<ProcessingInterface> processingQueue = new ConcurrentLinkedQueue<ProcessingInterface>();

	/** The dialogs that the engine opens through displayDialog. */
	public static final int DIALOG_STORE = 0;
	public static final int DIALOG_SILVER_STORE = 1;
	public static final int DIALOG_PURCHASE_FAILED = 2;

	// The game's keys for the reward-ad SDK (placeholders, like the code's other keys).
	private static final String RWD_APP_ID = "RWD_APP_ID_PLACEHOLDER";
	private static final String RWD_SECRET_KEY = "RWD_SECRET_KEY_PLACEHOLDER";

	OrderUpView mView;
	private OrderUpAudio mAudio;
	private OrderUpPurchaseManager mPurchaseManager;
	private Dialog mStoreDialog;
	private final Properties mBuildFlags = new Properties();
	private volatile boolean mProcessingRequestPurchase = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		OrderUpJNILib.sActivity = this;
		try {
			mBuildFlags.load(getResources().openRawResource(R.raw.orderup));
		} catch (IOException ex) {
			System.out.println("Properties exception " + ex);
		}

		mView = new OrderUpView(this);
		setContentView(mView);
		XSysAudioStreamer.getStreamer().setActivity(this);

		mPurchaseManager = isBuildFlag("amazon") ? OrderUpAmazonIAPManager.getInstance() : OrderUpIABManager.getInstance();
		mPurchaseManager.initializeBilling(this);

		if (isTAdRewardEnabled()) {
			RWD.initialize(getApplicationContext(), RWD_APP_ID, RWD_SECRET_KEY);
		}

		// Push messages: a registration id from the push server, registered on the game's server.
		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
		} else if (!GCMIntentService.isRegisteredOnServer(this, regId)) {
			GCMIntentService.serverRegister(this, regId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPurchaseManager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		OrderUpJNILib.resume();
		XSysAudioStreamer.getStreamer().resumeAll();
		mAudio = new OrderUpAudio(Thread.MAX_PRIORITY);
		mAudio.start();
		creditPushCoins();
		if (isTAdRewardEnabled()) {
			creditRewardPoints();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
		OrderUpJNILib.pause();
		XSysAudioStreamer.getStreamer().pauseAll();
		mAudio.requestExitAndWait();
		mAudio = null;
	}

	@Override
	protected void onStop() {
		mPurchaseManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPurchaseManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mPurchaseManager.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Coins that a push message brought (GCMIntentService) are credited once. */
	private void creditPushCoins() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final int coins = prefs.getInt("PUSH_COINS", 0);
		if (coins > 0) {
			prefs.edit().remove("PUSH_COINS").commit();
			processingQueue.add(new ProcessingInterface() {
				public void process() {
					OrderUpJNILib.goldCredit(coins);
				}
			});
		}
	}

	/** Points earned on the offer wall are all spent, and what was spent becomes gold. */
	private void creditRewardPoints() {
		RWDVirtualCurrency.getInstance().getPoint(new RWDGetPointListener() {
			public void onGetPoint(String unitID, final long point, long accPoint) {
				if (point <= 0) {
					return;
				}
				RWDVirtualCurrency.getInstance().spendPoint(point, new RWDSpendPointListener() {
					public void onSpendPoint(String currencyName, long currencyAmount) {
						processingQueue.add(new ProcessingInterface() {
							public void process() {
								OrderUpJNILib.goldCredit((int) point);
							}
						});
					}

					public void onFailedToSpendPoint(int errorCode, String errorMsg) {
						System.out.println("Reward points not spent: " + errorCode + " " + errorMsg);
					}
				});
			}

			public void onFailedToGetPoint(int errorCode, String errorMessage) {
				System.out.println("Reward points not read: " + errorCode + " " + errorMessage);
			}
		});
	}

	/** Opens one of the DIALOG_ dialogs; any thread may ask. */
	public void displayDialog(final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(id);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_STORE:
		case DIALOG_SILVER_STORE:
			return mPurchaseManager.createIAPDialog(this, id == DIALOG_SILVER_STORE);
		case DIALOG_PURCHASE_FAILED:
			return new AlertDialog.Builder(this).setMessage(R.string.purchase_failed)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_STORE || id == DIALOG_SILVER_STORE) {
			mStoreDialog = dialog;
			mPurchaseManager.prepareIAPDialog(this, dialog, id == DIALOG_SILVER_STORE);
		}
	}

	// The store's buttons (android:onClick in the iap layouts).
	public void onClickBuy(View view) {
		if (!mProcessingRequestPurchase) {
			mPurchaseManager.onClickBuy(view.getId());
		}
	}

	public void onClickMysteryGift(View view) {
		if (!mProcessingRequestPurchase) {
			mPurchaseManager.onClickMysteryGift();
		}
	}

	public void onClickRestore(View view) {
		mPurchaseManager.onClickRestore();
	}

	/** The store's OK button: the store closes. */
	public void onClickConfirm(View view) {
		mPurchaseManager.onClickConfirm();
		mStoreDialog.dismiss();
	}

	public void setProcessingRequestPurchase(boolean processing) {
		mProcessingRequestPurchase = processing;
	}

	/** The "Get Free Gold" row: no purchase follows it. */
	public void showOfferWall() {
		setProcessingRequestPurchase(false);
		RWD.showOfferWall();
	}

	public boolean isJoymoaBuild() {
		return mJoymoaBuild;
	}

	public boolean isKoreanBuild() {
		return isBuildFlag("korea");
	}

	public boolean isFreemiumBuild() {
		return sFreemiumMode;
	}

	public boolean isTAdRewardEnabled() {
		return isBuildFlag("tadreward");
	}

	private boolean isBuildFlag(String name) {
		return "true".equals(mBuildFlags.getProperty(name));
	}
}
