/*
 * Collects app, device, carrier, locale and screen details once into a process-wide singleton,
 * which other code reads through getters or as one JSON map. init must run first: it fills the
 * fields, derives a device id (falling back to a random id kept in shared preferences), signs
 * "appId:deviceId" with the secret key through RWDUtil.encryptByHMAC, and loads the daily ad log
 * from RWDStorage. getMandatoryParam then packs the cached fields under fixed request keys, and
 * clear drops only the context reference.
 */
package com.skplanet.rwd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RWDInternalCore {
	private static final String TAG = RWDInternalCore.class.getName();
	private static final String SDK_LIB_VERSION = "1.2";
	/**
	 * Created lazily by getInstance and never reset, so clear and any repeated init act on this
	 * same object.
	 */
	private static RWDInternalCore mInstance = null;

	private Context mApplicationContext;
	private Handler mHandler;

	// mandatory param
	private String mAppId;
	private String mSecretKey;
	private String mDeviceId;
	private String mDeviceType;
	private String mOSVersion;
	private String mCarrierCountryCode;
	private String mDeviceModel;
	private String mAppVer;
	private String mSdkVer;
	private String mCarrierName;
	private String mScrDensity;
	private String mScrLayout;
	private String mMobileCountryCode;


	private String mCountryCode;
	private String mLanguageCode;
	/**
	 * HMAC of "appId:deviceId" keyed by the secret key; when the device id is null the input
	 * becomes "appId:null".
	 */
	private String mVerifier;
	/**
	 * Captured once in init, so every getMandatoryParam call sends the init time rather than a
	 * fresh one.
	 */
	private long mTimeStamp;

	// daily ad information
	private JSONObject mDailyAdInfo = null;

	private static final String RWD_APP_ID = "app_id";
	private static final String RWD_DEVICE_ID = "device_id";
	private static final String RWD_DEVICE_TYPE = "device_type";
	private static final String RWD_OS_VERSION = "os_ver";
	private static final String RWD_CARRIER_COUNTRY_CODE = "carrier_country_code";
	private static final String RWD_CARRIER_NAME = "carrier_name";

	private static final String RWD_MOBILE_COUNTRY_CODE = "mobile_country_code";
	private static final String RWD_DEVICE_MODEL = "device_model";
	private static final String RWD_APP_VERSION = "app_ver";
	private static final String RWD_SDK_VERSION = "sdk_ver";
	private static final String RWD_COUNTRY_CODE = "country_code";
	private static final String RWD_LANG = "lang";
	private static final String RWD_SCR_DENSITY = "scr_density";
	private static final String RWD_SCR_LAYOUT = "scr_layout";
	private static final String RWD_TIMESTAMP = "timestamp";
	private static final String RWD_VERIFIER = "verifier";
	
	/**
	 * Serves both as the preferences file name and as the key under which the generated device id
	 * is stored.
	 */
	private static final String RWD_PREFERNCE_KEY = "rewardAdPreferenceKey";
	

	/**
	 * Returns the same instance on every call, whether or not init has run yet.
	 */
	public static RWDInternalCore getInstance() {
		if (mInstance == null) {
			mInstance = new RWDInternalCore();
		}
		return mInstance;
	}

	/**
	 * Set only at the end of a successful init; an exception in the outer try leaves it false.
	 */
	private boolean mIsInitialized = false;
	public boolean isInitialized() {
		return mIsInitialized;
	}
	
	void init(Context applicationContext, String appId, String secretKey) {
		
		// Keeps the application-level context so the long-lived singleton does not hold on to a
		// passed Activity or Service.
		mApplicationContext = applicationContext.getApplicationContext();
		mAppId = appId;
		mSecretKey = secretKey;
		// new Handler() binds to the calling thread's Looper, so init must run on a thread that
		// has one; this line sits outside the try, so a failure here escapes init.
		mHandler = new Handler();

		PackageManager packageManager = mApplicationContext.getPackageManager();

		try {
			// Set before the package lookup, so the timestamp keeps its value even if
			// getPackageInfo throws.
			mTimeStamp = System.currentTimeMillis();
			PackageInfo pckinfo = packageManager.getPackageInfo(mApplicationContext.getPackageName(), 0);
			mAppVer = pckinfo.versionName;
			mDeviceType = "1";
			mDeviceModel = Build.MODEL;
			mOSVersion = Build.VERSION.RELEASE;
			mCountryCode = Locale.getDefault().getCountry();
			mLanguageCode = Locale.getDefault().getLanguage();
			mSdkVer = SDK_LIB_VERSION;

			boolean isEmulator =false;
			SharedPreferences prferences = mApplicationContext
					.getSharedPreferences(RWD_PREFERNCE_KEY,
							Context.MODE_PRIVATE);

			try {
				TelephonyManager manager = (TelephonyManager) mApplicationContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				// A null manager leaves the device id null, which sends control to the
				// generated-id path below; carrier fields stay null.
				if (manager != null) {
					mDeviceId = manager.getDeviceId();
					String cname = manager.getNetworkOperatorName();
					// Strips line breaks, spaces and underscores, so an operator name such as "SK
					// Telecom" becomes "SKTelecom".
					cname = cname.replaceAll("\r", "");
					cname = cname.replaceAll("\n", "");
					cname = cname.replaceAll(" ", "");
					mCarrierName = cname.replaceAll("_", "");
					mCarrierCountryCode = manager.getNetworkCountryIso();
					mMobileCountryCode = manager.getNetworkOperator();

				}
				RWDLog.i(TAG, "deviceID: " + mDeviceId);

				/** 
				 * When the device id is null, empty or a known emulator value,
				 * a generated id is used instead and kept in the preferences.
				 */
				if (mDeviceId == null) {
					RWDLog.e(TAG, "Device id is null.");
					isEmulator = true;
				} else {
					if (mDeviceId.length() == 0
							|| mDeviceId.equals("000000000000000")
							|| mDeviceId.equals("0")) {
						RWDLog.e(TAG, "Device id is empty or an emulator.");
						isEmulator = true;
					} else {
						// Only a real device id is lowercased here; a generated id is lowercased
						// when built and a stored one is reused as saved.
						mDeviceId = mDeviceId.toLowerCase();
					}

				}

				RWDLog.i(TAG, "ANDROID SDK VERSION: " + Build.VERSION.SDK);

				if (isEmulator) {
					StringBuffer strBuf = new StringBuffer();
					strBuf.append("EMULATOR");
					// Reuses an id saved by an earlier run, so the fallback id stays the same
					// across launches until app data is cleared.
					String prefId = prferences.getString(RWD_PREFERNCE_KEY,
							null);

					if (prefId == null || prefId.equals("")) {
						String[] source = { "1", "2", "3", "4", "5", "6", "7",
								"8", "9", "0", "a", "b", "c", "d", "e", "f",
								"g", "h", "i", "j", "k", "l", "m", "n", "o",
								"p", "q", "r", "s", "t", "u", "v", "w" };
						// Each pass scales a random value to 0..99 and takes it modulo 30, so only
						// the first 30 entries can be picked; for example 0.4567 gives 45, 45 % 30
						// = 15, which appends "f". The result is "emulator" followed by 32
						// characters.
						for (int i = 0; i < 32; i++) {
							double dTemp = Math.random() * 100;
							int nTemp = (int) dTemp % 30;
							strBuf.append(source[nTemp]);
						}
						mDeviceId = strBuf.toString().toLowerCase();
						SharedPreferences.Editor editor = prferences.edit();
						editor.putString(RWD_PREFERNCE_KEY, mDeviceId);
						// commit writes synchronously, so the id is on disk before init continues.
						editor.commit();
					} else {
						mDeviceId = prefId;
					}

				}
			} catch (Exception e) {
				RWDLog.e(TAG, "Error getting deviceID. e: " + e.toString());
				// Any failure while reading the device id leaves it null, so the verifier below is
				// computed over "appId:null".
				mDeviceId = null;
			}

			try {
				// Build.VERSION.SDK is a string and must parse as an integer; at level 3 or below
				// density and layout stay null.
				if (Integer.parseInt(Build.VERSION.SDK) > 3) {
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wmg = (WindowManager) mApplicationContext
							.getSystemService(Context.WINDOW_SERVICE);
					wmg.getDefaultDisplay().getMetrics(metrics);
					mScrDensity = "" + metrics.densityDpi;
					// Keeps only the screen-size bits of screenLayout, so the value is one of the
					// Configuration size constants such as 2 for normal.
					mScrLayout = ""
							+ (mApplicationContext.getResources()
									.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
				}

			} catch (Exception e) {
				RWDLog.e(TAG, "Error getting screen density/dimensions/layout: "
						+ e.toString());
			}

			// For app id "abc" and device id "x" the signed input is "abc:x"; changing the
			// separator or order changes every verifier sent.
			StringBuilder sb = new StringBuilder();
			sb.append(mAppId).append(":").append(mDeviceId);

			mVerifier = RWDUtil.encryptByHMAC(sb.toString(), mSecretKey);
			RWDLog.i(TAG, "verifier: [" + (mVerifier != null ? "set" : "null") + "]");
			RWDLog.i(TAG, "APP_ID = [" + mAppId + "]");
			RWDLog.i(TAG, "APP_VERSIONS = [" + mAppVer + "]");
			RWDLog.i(TAG, "deviceID: [" + mDeviceId + "]");
			RWDLog.i(TAG, "deviceName: [" + mDeviceModel + "]");
			RWDLog.i(TAG, "deviceType: [" + mDeviceType + "]");
			RWDLog.i(TAG, "sdkVersion: [" + mSdkVer + "]");
			RWDLog.i(TAG, "deviceOSVersion: [" + mOSVersion + "]");
			RWDLog.i(TAG, "COUNTRY_CODE: [" + mCountryCode + "]");
			RWDLog.i(TAG, "LANGUAGE_CODE: [" + mLanguageCode + "]");
			RWDLog.i(TAG, "density: [" + mScrDensity + "]");
			RWDLog.i(TAG, "screen_layout: [" + mScrLayout + "]");
			RWDLog.i(TAG, "carrier_name: [" + mCarrierName + "]");
			RWDLog.i(TAG, "carrier_country_code: [" + mCarrierCountryCode + "]");
			RWDLog.i(TAG, "mobile_country_code: [" + mMobileCountryCode + "]");

			// Loaded after the verifier is computed; may stay null, and getDailyAdInfo returns
			// this same object.
			mDailyAdInfo = RWDStorage.loadDailyAdLog();

			if (mDailyAdInfo != null) {

				RWDLog.i("log", "daily adinfo:" + mDailyAdInfo.toString());
			}
			mIsInitialized = true;
			

		} catch (Exception e) {
			// Fields set before the failing step keep their values, later ones stay null, and
			// mIsInitialized remains false.
			RWDLog.e(TAG, "Error initializing parameters:" + e.getMessage());
		}

	}

	JSONObject getDailyAdInfo() {
		return mDailyAdInfo;
	}

	/**
	 * Drops only the context; ids, verifier, handler and mIsInitialized keep their values, so
	 * isInitialized may still report true.
	 */
	void clear() {
		mApplicationContext = null;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getSecretKey() {
		return mSecretKey;
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}

	public String getOSVersion() {
		return mOSVersion;
	}

	public String getCarrierCountryCode() {
		return mCarrierCountryCode;
	}

	public String getDeviceModel() {
		return mDeviceModel;
	}
	public String getAppVersion() {
		return mAppVer;
	}
	
	public String getSdkVersion() {
		return mSdkVer;
	}
	
	public String getCarrierName() {
		return mCarrierName;
	}
	
	public String getScrDensity() {
		return mScrDensity;
	}
	public String getScrLayout() {
		return mScrLayout;
	}
	
	public String getMobileCountryCode() {
		return mMobileCountryCode;
	}	
	
	public long getTimeStamp() {
		return mTimeStamp;
	}
	
	/**
	 * Builds a fresh map on every call from the cached fields; org.json removes a key whose value
	 * is null, so any field that init left null is simply absent from the result.
	 */
	JSONObject getMandatoryParam() {

		JSONObject paramObj = new JSONObject();
		try {
			paramObj.put(RWDInternalCore.RWD_LANG, mLanguageCode);
			paramObj.put(RWDInternalCore.RWD_SCR_LAYOUT, mScrLayout);
			paramObj.put(RWDInternalCore.RWD_COUNTRY_CODE, mCountryCode);
			paramObj.put(RWDInternalCore.RWD_DEVICE_MODEL, mDeviceModel);
			paramObj.put(RWDInternalCore.RWD_TIMESTAMP, mTimeStamp);
			paramObj.put(RWDInternalCore.RWD_APP_ID, mAppId);
			paramObj.put(RWDInternalCore.RWD_SCR_DENSITY, mScrDensity);
			paramObj.put(RWDInternalCore.RWD_CARRIER_COUNTRY_CODE,
					mCarrierCountryCode);
			paramObj.put(RWDInternalCore.RWD_VERIFIER, mVerifier);
			paramObj.put(RWDInternalCore.RWD_APP_VERSION, mAppVer);
			paramObj.put(RWDInternalCore.RWD_SDK_VERSION, mSdkVer);
			paramObj.put(RWDInternalCore.RWD_DEVICE_TYPE, mDeviceType);
			paramObj.put(RWDInternalCore.RWD_MOBILE_COUNTRY_CODE, mMobileCountryCode);
			paramObj.put(RWDInternalCore.RWD_CARRIER_NAME, mCarrierName);
			paramObj.put(RWDInternalCore.RWD_OS_VERSION, mOSVersion);
			paramObj.put(RWDInternalCore.RWD_DEVICE_ID, mDeviceId);
		
		} catch (JSONException e) {
		}

		return paramObj;
	}
}
