package com.skplanet.rwd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util Class of SDK
 * 
 */
public class RWDUtil {
	// HMAC algorithm name.
	private static final String HMAC_ALGORITHM = "HmacSHA256";

	private static final String ENCODE_TYPE = "UTF-8";

	private static final String TAG = RWDUtil.class.getName();

	/**
	 * encrypt the data by HMAC algorithm
	 * 
	 * @param sourceStr
	 * @param AppSecret
	 * @return encrypted string
	 */
	public static String encryptByHMAC(String sourceStr, String AppSecret) {
		String hex = null;

		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			// The key is the UTF-8 bytes of the secret. A null secret or source throws inside the
			// try, and the method returns null.
			SecretKeySpec signingKey = new SecretKeySpec(
					AppSecret.getBytes(ENCODE_TYPE), mac.getAlgorithm());
			mac.init(signingKey);

			mac.update(sourceStr.getBytes(ENCODE_TYPE));
			// The MAC covers sourceStr followed by the decimal text of getTimeStamp(). The
			// receiver must use the same timestamp to match.
			mac.update(String.valueOf(RWDInternalCore.getInstance().getTimeStamp())
					.getBytes(ENCODE_TYPE));

			byte[] rawHmac = mac.doFinal();

			hex = byteArrayToHex(rawHmac);
		} catch (Exception e) {
			RWDLog.e("RWDUtil", "Failed to generate HMAC : " + e.getMessage());
		}

		return hex;
	}

	/**
	 * Check changed the log date
	 * 
	 * @param key banner, featured, icon
	 * @return true: the logged date is not today, false: same day or failed
	 */
	public static boolean isChangedLogDate(String key) {
		JSONObject jsonObj = RWDInternalCore.getInstance().getDailyAdInfo();

		if (jsonObj == null) {
			return false;
		}

		long timeStamp = 0;

		try {
			// A missing key makes getLong throw. That case, and a zero value, both return false.
			timeStamp = jsonObj.getLong(key);

			if (timeStamp == 0)
				return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// The Date getters use the default time zone. getYear is the year minus 1900 and getMonth
		// is zero-based, but both sides are read the same way.
		@SuppressWarnings("deprecation")
		Date lastDate = new Date(timeStamp);
		@SuppressWarnings("deprecation")
		int year = lastDate.getYear();
		int month = lastDate.getMonth() + 1;
		int date = lastDate.getDate();

		Date now = Calendar.getInstance().getTime();
		@SuppressWarnings("deprecation")
		int nowYear = now.getYear();
		int nowMonth = now.getMonth() + 1;
		int nowDate = now.getDate();

		// This compares calendar days, not elapsed time. For example, 23:59 and 00:01 the next day
		// count as changed.
		boolean isChanged = year != nowYear || month != nowMonth
				|| date != nowDate;
		RWDLog.i("log", key + " isChagned:" + isChanged);

		return isChanged;
	}

	/**
	 * update daily log time stamp
	 * @param key banner, featured, icon
	 * @return return result. if true: success, otherwise false
	 */
	public static boolean updateChangedLogDate(String key) {
		if (key == null) {
			return false;
		}

		JSONObject jsonObj = RWDInternalCore.getInstance().getDailyAdInfo();

		if (jsonObj == null) {
			return false;
		}

		Date lastDate = null;

		try {
			// Only these three keys are accepted. Any other key returns false before anything is
			// written.
			if (key.equals("banner")) {
				lastDate = new Date(jsonObj.getLong("banner"));
			} else if (key.equals("featured")) {
				lastDate = new Date(jsonObj.getLong("featured"));
			} else if (key.equals("icon")) {
				lastDate = new Date(jsonObj.getLong("icon"));
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		@SuppressWarnings("deprecation")
		int year = lastDate.getYear();
		@SuppressWarnings("deprecation")
		int month = lastDate.getMonth();
		int date = lastDate.getDate();

		Date now = Calendar.getInstance().getTime();
		@SuppressWarnings("deprecation")
		int nowYear = now.getYear();
		int nowMonth = now.getMonth();
		int nowDate = now.getDate();

		boolean isChanged = year != nowYear || month != nowMonth || date != nowDate;

		// The stored time moves only when the day differs. The file is rewritten either way, and
		// writeFile's result is returned.
		if (isChanged) {
			try {
				jsonObj.put(key, now.getTime());
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		String filePath = RWDStorage.getLogFilePath();
		return RWDStorage.writeFile(filePath, jsonObj.toString(), false);
	}

	/**
	 * Convert array of byte to hex string
	 * 
	 * @param bytes
	 *            byte array
	 * @return hex string
	 */
	public static String byteArrayToHex(byte[] bytes) {
		// Null or empty input gives null, not an empty string.
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		StringBuffer hexBuffer = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xff maps a signed byte to 0..255. The leading "0" plus the last two
			// characters pads each byte to two digits: 0x0A gives "0a" and -1 gives "ff". A
			// 32-byte HMAC becomes 64 characters.
			String hex = "0" + Integer.toHexString(bytes[i] & 0xff);
			hexBuffer.append(hex.substring(hex.length() - 2));
		}

		return hexBuffer.toString();
	}

	/** 
	 * Encode parameter string for url
	 * @param params
	 * @return Encoded parameter string
	 */
	public static String escapeUrlString(JSONObject params) {
		StringBuilder encodedParams = null;

		if (params != null) {
			// Parameter order follows the JSONObject key iterator, which is not guaranteed to
			// match insertion order.
			Iterator<?> iterator = params.keys();

			while (iterator.hasNext()) {
				if (encodedParams == null) {
					encodedParams = new StringBuilder();
				} else {
					encodedParams.append('&');
				}

				String key = (String) iterator.next();

				try {

					// URLEncoder uses form encoding, so "a b" becomes "a+b". If reading the value
					// then fails, "key=" stays in the output.
					encodedParams.append(URLEncoder.encode(key, ENCODE_TYPE)).append('=');
					String value = params.getString(key);

					if (value != null)
						encodedParams.append(URLEncoder.encode(value, ENCODE_TYPE));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Null when params is null or has no keys.
		return encodedParams != null ? encodedParams.toString() : null;
	}

	/**
	 * Check SD card eject or insert.
	 * 
	 * @return true SD card Insert.
	 *         false SD card Eject.
	 */
	public static boolean isAvailableSdcard() {
		String external_status = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts. A read-only mount returns false.
		if (external_status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * check if the application is installed
	 * 
	 * @param packageName package name of the applicaiton to check
	 * @return true: app is installed, otherwise false 
	 */
	public static boolean isInstalled(String packageName) {
		Context context = RWDInternalCore.getInstance().getApplicationContext();

		if (context == null) {
			RWDLog.i(TAG, "application context is null");
			return false;
		}

		PackageManager pm = null;
		
		if (packageName != null) {
			pm = context.getPackageManager();
			try {
				// Only whether NameNotFoundException is thrown matters here. The returned info is
				// discarded.
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// Not Installed
			}
		}

		return false;
	}
	
	/**
	 * Get the version name of the application
	 * 
	 * @return application version name 
	 */
	static String getAppVersionName() {
		String verName = null;

		Context context = RWDInternalCore.getInstance().getApplicationContext();

		if (context != null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo ctxInfo = null;

			try {
				ctxInfo = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return verName;
			}

			// versionName is null when the manifest does not set it.
			verName = ctxInfo.versionName;
		}

		return verName;
	}
}
