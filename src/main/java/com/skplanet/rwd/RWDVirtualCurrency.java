/*
 * Gets and spends the user's virtual-currency balance through a lazily created singleton. Each
 * public call stores its listener in a field, runs an RWDBaseRequest on a new thread, and hands
 * the response to a handle method. That method checks SDK initialization and the listener, then
 * posts parsing and the callback to the core handler. A successful response's "vc" is saved in
 * SharedPreferences, and getPoint compares it with the stored value to report the increase.
 * Because listeners are held in fields, overlapping calls of one kind report to whichever listener
 * was set last.
 */
package com.skplanet.rwd;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RWDVirtualCurrency {

	private static final String TAG = RWDVirtualCurrency.class.getName();

	private RWDGetPointListener mGetPointListener = null;
	private RWDSpendPointListener mSpendPointListener = null;

	private static RWDVirtualCurrency mInstance;

	/**
	 * Created on first use; later calls return the same instance.
	 */
	public static RWDVirtualCurrency getInstance() {
		if (mInstance == null) {
			mInstance = new RWDVirtualCurrency();
		}

		return mInstance;
	}

	public void getPoint(RWDGetPointListener listener) {

		mGetPointListener = listener;

		new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject initParam = RWDInternalCore.getInstance()
						.getMandatoryParam();

				JSONObject params = new JSONObject();
				try {
					// Request envelope: the path, the HTTP method and the mandatory parameters as
					// the argument.
					params.put("url", "/api/virtual_currency/get");
					params.put("method", "GET");
					params.put("argument", initParam);
				} catch (JSONException e) {
					RWDLog.e(TAG, "initial request param setting failed! "
							+ e.getMessage());
				}

				RWDLog.e(TAG, params.toString());

				RWDBaseRequest br = new RWDBaseRequest(params);
				final RWDBaseRequest.ResponseObject response = br.excute();

				handleGetPoint(response);

			}
		}).start();

	}

	public void spendPoint(final long point, RWDSpendPointListener listener) {

		mSpendPointListener = listener;

		// A zero or negative amount fails at once on the caller's thread with POINT_INVALID_ERROR,
		// and no request is sent.
		if (point <= 0) {
			String errMsg = "Point must be the postive number.  point:"
					+ point;
			RWDLog.e(TAG, errMsg);

			if (mSpendPointListener != null)
				mSpendPointListener.onFailedToSpendPoint(RWDError.POINT_INVALID_ERROR, errMsg);

		} else {

			new Thread(new Runnable() {

				@Override
				public void run() {

					JSONObject initParam = RWDInternalCore.getInstance()
							.getMandatoryParam();

					JSONObject params = new JSONObject();
					try {
						// The amount to spend is sent as "vc" alongside the mandatory parameters.
						initParam.put("vc", point);
						params.put("url", "/api/virtual_currency/spend");
						params.put("method", "POST");
						params.put("argument", initParam);
					} catch (JSONException e) {
						RWDLog.e(TAG,
								"spendPoint request param setting failed! "
										+ e.getMessage());
					}
					RWDLog.e(TAG, params.toString());

					RWDBaseRequest br = new RWDBaseRequest(params);
					final RWDBaseRequest.ResponseObject response = br.excute();

					handleSpendPoint(response);

				}
			}).start();
		}

	}

	private void handleGetPoint(final RWDBaseRequest.ResponseObject response) {

		// If the SDK is not initialized, the result is dropped after logging and no listener is
		// called.
		if (!RWDInternalCore.getInstance().isInitialized()) {
			RWDLog.e(TAG, "======================================");
			RWDLog.e(TAG,
					"Error - sdk is not initialized.  call RWD.initialize() ");
			RWDLog.e(TAG, "======================================");
			return;
		}

		if (mGetPointListener == null) {
			RWDLog.e(TAG, "fail to notify. RWDGetPointListener is null");
			return;
		}

		// notify result to client
		RWDInternalCore.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {

				// handle error
				if (response == null) {
					RWDLog.e(TAG, "getPoint ResponseObject is null!");
					mGetPointListener.onFailedToGetPoint(RWDError.UNKNWON_NETWORK_ERROR,
							"http request error");
					return;
				}

				int responseCode = response.getResponseCode();
				// handle httpurlconnection errors
				if (responseCode != HttpURLConnection.HTTP_OK) {
					RWDLog.e(TAG, "http error code:" + responseCode);
					mGetPointListener.onFailedToGetPoint(responseCode,
							"http request error");
					return;
				}

				try {

					JSONObject jsonResponse = new JSONObject(
							response.getResponseBody());

					// The body must carry an "error" object with "code" and "msg"; a missing field
					// throws and is reported as "invalid response".
					JSONObject errorObject = jsonResponse.getJSONObject("error");
					int errorCode = errorObject.getInt("code");
					String errorMessage = errorObject.getString("msg");

					if (errorCode == RWDError.NO_ERROR) {

						long totalPoint = jsonResponse.getLong("vc");
						String name = jsonResponse.getString("name");

						RWDLog.i(TAG, "getPoint,  name:" + name
								+ "  totalPoint:" + totalPoint);

						// Increase example: stored 100 and server 150 gives 50; server 80 gives 0;
						// nothing stored yet gives 0. The server total then replaces the stored
						// value.
						long localPoint = getLocalRWDPoints();
						long increasedPoint = 0;

						// RWD_EMPTY_VIRTUAL_CURRENCY means no point has been saved locally yet
						if (localPoint != RWDConstant.RWD_EMPTY_VIRTUAL_CURRENCY) {
							if (totalPoint > localPoint) {
								increasedPoint = totalPoint - localPoint;
							}
						}

						// update local virtual currency
						saveRWDPoints(totalPoint);

						mGetPointListener.onGetPoint(name, totalPoint,
								increasedPoint);
					} else {
						RWDLog.e(TAG,
								"getPoint failed. \n errorCode:" + errorCode
										+ "  errorMessage: " + errorMessage);
						mGetPointListener.onFailedToGetPoint(errorCode,
								errorMessage);
					}

				} catch (Exception e) {
					e.printStackTrace();
					mGetPointListener.onFailedToGetPoint(RWDError.UNKNWON_NETWORK_ERROR, "invalid response");
				}

			}
		});

	}

	private void handleSpendPoint(final RWDBaseRequest.ResponseObject response) {

		if (!RWDInternalCore.getInstance().isInitialized()) {
			RWDLog.e(TAG, "======================================");
			RWDLog.e(TAG,
					"Error - sdk is not initialized.  call RWD.initialize() ");
			RWDLog.e(TAG, "======================================");
			return;
		}

		if (mSpendPointListener == null) {
			RWDLog.e(TAG, "fail to notify.  RWDSpendPointListener is null");
			return;
		}

		// notify result to client
		RWDInternalCore.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {

				// handle error
				if (response == null) {
					RWDLog.e(TAG, "getPoint ResponseObject is null!");
					mSpendPointListener.onFailedToSpendPoint(RWDError.UNKNWON_NETWORK_ERROR,
							"http request error");
					return;
				}

				int responseCode = response.getResponseCode();

				// handle httpurlconnection errors
				if (responseCode != HttpURLConnection.HTTP_OK) {

					RWDLog.e(TAG, "http error code:" + responseCode);
					mSpendPointListener.onFailedToSpendPoint(responseCode,
							"http request error");
					return;
				}

				try {

					JSONObject jsonResponse = new JSONObject(
							response.getResponseBody());

					JSONObject errorObject = jsonResponse.getJSONObject("error");
					int errorCode = errorObject.getInt("code");
					String errorMessage = errorObject.getString("msg");

					if (errorCode == RWDError.NO_ERROR) {

						// The remaining balance after spending becomes the new stored value, so
						// the next getPoint measures increases from it.
						long remainPoint = jsonResponse.getLong("vc");
						String name = jsonResponse.getString("name");

						RWDLog.i(TAG, "name:" + name + "  remainPoint:"
								+ remainPoint);

						// update local virtual currency
						saveRWDPoints(remainPoint);

						mSpendPointListener.onSpendPoint(name, remainPoint);

					} else {
						RWDLog.e(TAG,
								"spendPoint failed. \n errorCode:" + errorCode
										+ "  errorMessage: " + errorMessage);
						mSpendPointListener.onFailedToSpendPoint(errorCode,
								errorMessage);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					mSpendPointListener.onFailedToSpendPoint(RWDError.UNKNWON_NETWORK_ERROR, "invalid response");
				}

			}
		});

	}

	/**
	 * commit writes synchronously on the calling thread; getLocalRWDPoints reads the same key and
	 * returns RWD_EMPTY_VIRTUAL_CURRENCY when nothing has been saved.
	 */
	private static void saveRWDPoints(long points) {

		SharedPreferences settings = RWDInternalCore.getInstance()
				.getApplicationContext()
				.getSharedPreferences("RWD_Preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("RWD_VirtualCurrency", points);

		editor.commit();

	}

	private static long getLocalRWDPoints() {

		SharedPreferences settings = RWDInternalCore.getInstance()
				.getApplicationContext()
				.getSharedPreferences("RWD_Preference", Context.MODE_PRIVATE);
		return settings.getLong("RWD_VirtualCurrency", RWDConstant.RWD_EMPTY_VIRTUAL_CURRENCY);
	}

}
