/*
 * Keeps one process-wide server session id together with the time it was received, and treats it
 * as valid for one day. init returns at once while the session is valid; otherwise it POSTs the
 * mandatory parameters to /api/initialize and stores session_id only when the response's error
 * code is NO_ERROR. After each new session it requests the internal CPI ad list with itself as
 * listener and reports installed ad ids through notifyAdComplete. init blocks on the network, and
 * RWDOfferWall calls it only from worker threads.
 */
package com.skplanet.rwd;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RWDSession implements RWDConnection.RWDGetCpiAdListListener {

	private static final String TAG = RWDSession.class.getName();

	/**
	 * Created lazily by getInstance.
	 */
	private static RWDSession mInstance = null;

	private String     mSession          = null;
	/**
	 * Zero means no session has been received yet.
	 */
	private long mSessionTimestamp = 0;

	public RWDSession(){
		mSession          = null;
		mSessionTimestamp = 0;
	}
	
	/**
	 * Synchronized so threads racing on first use cannot create two instances.
	 */
	public static synchronized RWDSession getInstance(){
		if ( mInstance == null) {
			mInstance = new RWDSession();
		}
		return mInstance;
	}
	
	public String getValue(){
		return mSession;
	}
	
	public long getTimestamp(){
		return mSessionTimestamp;
	}
	
	public boolean isValiedSession(){
		boolean valiedSession = false;
		if ( (mSession != null) && (mSessionTimestamp != 0 )) {
			final long curTime = System.currentTimeMillis();
			RWDLog.d("RWDSession", "timestamp diff:" + (curTime -mSessionTimestamp) );
			// a session stays valid for one day
			if ( ((curTime -mSessionTimestamp)/1000) <  86400L ) {
				valiedSession = true;
			}
		} 

		return valiedSession;
		
	}
	
	/**
	 * Synchronized, so refresh threads started together run one at a time; the later one sees the
	 * new session and returns true without a second request.
	 */
	public synchronized boolean init() {
			
			if ( isValiedSession() ) {
				return true;
			} 
			
			JSONObject param = RWDInternalCore.getInstance().getMandatoryParam();
			JSONObject http = new JSONObject();
			try {
				// Request description for RWDBaseRequest: path, HTTP method and the JSON body
				// arguments.
				http.put("url",  "/api/initialize" );
				http.put("method", "POST");
				http.put("argument", param);
			} catch (JSONException e) {
				RWDLog.e(TAG, "initial request param setting failed! "+ e.getMessage());
				return false;
			}
			
			RWDLog.e(TAG, http.toString());
			
			RWDBaseRequest sessionConnection = new RWDBaseRequest(http);
			RWDBaseRequest.ResponseObject responseObj = sessionConnection.excute();
			// A null response, a non-200 status or a non-zero error code returns false and leaves
			// any previous session values unchanged.
			if ( responseObj == null ) {
				RWDLog.e(TAG, "initialize response object is null!");
				return false;
			}
			
			if ( responseObj.getResponseCode() != HttpURLConnection.HTTP_OK) {
				RWDLog.e(TAG, "http error code:" +  responseObj.getResponseCode());
				return false;
			}
			
			try {
				JSONObject jsonRes = new JSONObject(responseObj.getResponseBody());
				// getJSONObject and getInt throw when the error object or its code is missing; the
				// catch below turns that into false.
				JSONObject errObj = jsonRes.getJSONObject("error");
				
				final int errorCode = errObj.getInt("code");
				final String errorMessage = errObj.getString("msg");
				if ( errorCode == RWDError.NO_ERROR )  {
					mSession          = jsonRes.getString("session_id");
					mSessionTimestamp = System.currentTimeMillis();
					
					RWDLog.i(TAG,"sessionId received");
					RWDLog.i(TAG,"timeStample: " + mSessionTimestamp);

					// The ad-list request runs after the session is stored, and its outcome does
					// not change what init returns.
					RWDConnection.getInstance().getInternalCpiAdList(RWDSession.this);
				} else {
					String msg = "initialzie failed!!\n" +
							"errorCode: "+ errorCode +"  errorMessage: "+ errorMessage;
					RWDLog.e(TAG,msg);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
		return true;		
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
		
		// notifyAdComplete is called only when at least one listed app is installed.
		if ( completeList.length() != 0 || preInstalledList.length() != 0) {
			RWDConnection.getInstance().notifyAdComplete(completeList, preInstalledList);
		} else {
			RWDLog.i(TAG, "not exist installed pacakage" );
		}
		
	}

	@Override
	public void onFaildToGetCpiAdList(int errorCode, String errorMessage) {
		
	}
	
}
