/*
 * Lazily created singleton that makes the SDK's network calls for a featured ad, the CPI ad lists
 * and ad-complete notices. Each call builds a JSON request descriptor (url, method and an argument
 * object taken from RWDInternalCore's mandatory params) on a new background thread. It runs
 * RWDBaseRequest.excute there, then posts the result handling to RWDInternalCore's handler, so
 * listener callbacks and field updates happen on that handler's thread. Listeners live in shared
 * fields rather than per request, so a later call replaces the listener that an earlier,
 * still-running request will notify. requestConnection is what hands the context and keys to
 * RWDInternalCore, whose params and handler every other request reads.
 */
package com.skplanet.rwd;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RWDConnection {

    /**
     * Created on the first getInstance call and never cleared by this class.
     */
    static private RWDConnection mInstance = null;
    private static final String TAG = RWDConnection.class.getName();

    // listeners
    private RWDFeaturedAdListener mFeaturedAdListener = null;
    private RWDAdCompleteListener mAdCompleteListener = null;
    /**
     * One-shot listener: each handler path that calls it sets it back to null, so one getCpiAdList
     * call gets at most one callback.
     */
    private RWDGetCpiAdListListener mCpiAdListListener = null;
    /**
     * Unlike mCpiAdListListener this one is never cleared, so it is notified again by later CPI
     * responses whenever no external listener is waiting.
     */
    private RWDGetCpiAdListListener mInternalCpiAdListListener = null;
    private RWDNonSDKCpiListener mNonSdkCpiListener = null;

    // featured ad
    private String mFeaturedAdId = null;
    /**
     * Only overwritten when a response carries try_install, so a response without that key reuses
     * the value from an earlier load.
     */
    private boolean mTryInstall = false;


    static public RWDConnection getInstance() {
        if (mInstance == null) {
            mInstance = new RWDConnection();
        }
        return mInstance;
    }

    /**
     * Core init runs on the caller's thread before the session init starts on its own thread, so
     * the context, application id and secret key are set before the session begins.
     */
    public void requestConnection(Context context, String applicationId, String secretKey, RWDNonSDKCpiListener nonSdkCpiListener) {
        mNonSdkCpiListener = nonSdkCpiListener;
        RWDInternalCore.getInstance().init(context, applicationId, secretKey);

        new Thread(new Runnable() {
            public void run() {
                // The session init runs off the caller's thread, so requestConnection returns
                // before it has finished.
                RWDSession.getInstance().init();
            }
        }).start();
    }

    public void setRWDNonSDKCpiListener(RWDNonSDKCpiListener nonSdkCpiListener) {
        mNonSdkCpiListener = nonSdkCpiListener;
    }

    public RWDNonSDKCpiListener getRWDNonSDKCpiListener() {
        return mNonSdkCpiListener;
    }

    /**
     * With no exclusion lists, the request argument carries only the mandatory params and the
     * daily_first flag.
     */
    void loadFeaturedAd(RWDFeaturedAdListener listener) {
        loadFeaturedAd(null, null, listener);
    }

    /**
     * Also re-entered from handleFeatuedAdResponse, with one-element lists naming an ad whose
     * package is already installed, so the server can return a different ad.
     */
    private void loadFeaturedAd(final JSONArray preInstalledList, final JSONArray completeList, final RWDFeaturedAdListener listener) {
        mFeaturedAdListener = listener;

        new Thread(new Runnable() {
            public void run() {
                JSONObject initParam = RWDInternalCore.getInstance().getMandatoryParam();
                JSONObject param = new JSONObject();

                try {
                    boolean dailyFirstAd = false;
                    // The daily_first flag stays false when no SD card is available, because the
                    // log-date check is only consulted in that case.
                    if(RWDUtil.isAvailableSdcard()) {
                        dailyFirstAd = RWDUtil.isChangedLogDate(RWDConstant.LOG_FEATURED);
                    }
                    initParam.put(RWDConstant.Request.RWD_DAILY_FIRST_AD, dailyFirstAd);

                    // ads_list is added only when both lists are given, so the plain load never
                    // sends it.
                    if (completeList != null && preInstalledList != null) {
                        JSONObject adListParam = new JSONObject();
                        adListParam.put(RWDConstant.Request.RWD_PRE_INSTALLED_ADS, preInstalledList);
                        adListParam.put(RWDConstant.Request.RWD_COMPLETE_ADS, completeList);
                        initParam.put(RWDConstant.Request.RWD_ADS_LIST, adListParam);
                    }

                    param.put(RWDConstant.Request.RWD_REQEUST_URL, RWDConstant.Api.FEATURED_AD_URL);
                    param.put(RWDConstant.Request.RWD_REQUEST_METHOD, RWDConstant.Request.RWD_REQUEST_METHOD_GET);
                    param.put(RWDConstant.Request.RWD_REQUEST_ARGUMENT, initParam);
                } catch (JSONException e) {
                    RWDLog.e(TAG, "request param setting failed! " + e.getMessage());
                    return;
                }

                RWDBaseRequest br = new RWDBaseRequest(param);
                RWDBaseRequest.ResponseObject response = br.excute();
                handleFeatuedAdResponse(response);
            }
        }).start();
    }

    /**
     * Every failure path reports false, a body that fails to parse too.
     */
    private void handleFeatuedAdResponse(final RWDBaseRequest.ResponseObject response) {
        // Posting to the core handler moves the checks and every listener call off the network
        // thread.
        RWDInternalCore.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    RWDLog.e(TAG, "loadFeaturedAd response object is null!");
                    if (mFeaturedAdListener != null) {
                        mFeaturedAdListener.onLoadFeaturedAd(false);
                    }
                } else if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    RWDLog.e(TAG, "http error code:" + response.getResponseCode());
                    if (mFeaturedAdListener != null) {
                        mFeaturedAdListener.onLoadFeaturedAd(false);
                    }
                } else {
                    try {
                        JSONObject jResponse = new JSONObject(response.getResponseBody());
                        // A body without an error object throws here and lands in the catch below,
                        // which reports false.
                        JSONObject errObject = jResponse.getJSONObject(RWDConstant.Response.ERROR);
                        int errorCode = errObject.getInt(RWDConstant.Response.CODE);
                        String errorMsg = errObject.getString(RWDConstant.Response.MESSAGE);

                        // The featured log date is updated for any parseable reply, before the
                        // error code is checked, so a server error also marks the day as seen for
                        // the next daily_first check.
                        RWDUtil.updateChangedLogDate(RWDConstant.LOG_FEATURED);

                        if (errorCode != RWDError.NO_ERROR) {
                            RWDLog.i(TAG, "errorCode:" + errorCode + "  errorMsg:" + errorMsg);
                            // A server-side error clears any id left over from an earlier
                            // successful load.
                            mFeaturedAdId = null;
                            if (mFeaturedAdListener != null) {
                                mFeaturedAdListener.onLoadFeaturedAd(false);
                            }
                        } else {
                            mFeaturedAdId = jResponse.getString(RWDConstant.Common.ADS_ID);
                            if (jResponse.has(RWDConstant.Response.TRY_INSTALL)) {
                                mTryInstall = jResponse.getBoolean(RWDConstant.Response.TRY_INSTALL);
                            }

                            String packageName = null;
                            if (jResponse.has(RWDConstant.Common.APP_PACKAGE_NAME)) {
                                packageName = jResponse.getString(RWDConstant.Common.APP_PACKAGE_NAME);
                            }

                            // If the returned app is already on the device the ad is not reported;
                            // it is requested again with that ad id excluded. For example, ad "A"
                            // with try_install true gives a second request whose ads_list is
                            // pre_installed_ads [] and complete_ads ["A"]; with try_install false
                            // "A" goes into pre_installed_ads instead.
                            if (packageName != null && RWDUtil.isInstalled(packageName)) {

                                RWDLog.i(TAG, "already installed package name:" + packageName + "  tryInstall:" + mTryInstall);

                                JSONArray preInstalledList = new JSONArray();
                                JSONArray completeList = new JSONArray();
                                if (mTryInstall) {
                                    completeList.put(mFeaturedAdId);
                                } else {
                                    preInstalledList.put(mFeaturedAdId);
                                }

                                // The same listener is passed on, so it fires only once the
                                // repeated request reaches a non-installed ad or a failure.
                                loadFeaturedAd(preInstalledList, completeList, mFeaturedAdListener);
                            } else {
                                if (mFeaturedAdListener != null) {
                                    mFeaturedAdListener.onLoadFeaturedAd(true);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any parse or type error in the body, including a missing ads_id, ends as
                        // a false result.
                        e.printStackTrace();
                        if (mFeaturedAdListener != null) {
                            mFeaturedAdListener.onLoadFeaturedAd(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Null until a load succeeds, and null again after a load that got a server error code.
     */
    public String getFeatuedAdId() {
        return mFeaturedAdId;
    }

    /**
     * Stores the internal listener and sends the same request as getCpiAdList; which listener is
     * told is decided in handleGetCpiAdListResponse.
     */
    void getInternalCpiAdList(RWDGetCpiAdListListener listener) {
        mInternalCpiAdListListener = listener;
        requestCpiList();
    }

    void getCpiAdList(RWDGetCpiAdListListener listener) {
        mCpiAdListListener = listener;
        requestCpiList();
    }

    /**
     * Same GET flow as the featured load but with no extra params; the response goes to
     * handleGetCpiAdListResponse.
     */
    private void requestCpiList() {
        new Thread(new Runnable() {
            public void run() {
                JSONObject initParam = RWDInternalCore.getInstance().getMandatoryParam();
                JSONObject param = new JSONObject();

                try {
                    param.put(RWDConstant.Request.RWD_REQEUST_URL, RWDConstant.Api.CPI_ADS_ACTION);
                    param.put(RWDConstant.Request.RWD_REQUEST_METHOD, RWDConstant.Request.RWD_REQUEST_METHOD_GET);
                    param.put(RWDConstant.Request.RWD_REQUEST_ARGUMENT, initParam);
                } catch (JSONException e) {
                    RWDLog.e(TAG, "request param setting failed! " + e.getMessage());
                    return;
                }

                RWDBaseRequest br = new RWDBaseRequest(param);
                RWDBaseRequest.ResponseObject response = br.excute();
                handleGetCpiAdListResponse(response);
            }
        }).start();
    }

    /**
     * Dispatch order: with no response at all, both listeners are told; in every other case the
     * external listener wins and the internal one is told only when no external listener is
     * pending. On an HTTP error the external listener gets the real status code while the internal
     * one gets UNKNWON_NETWORK_ERROR.
     */
    private void handleGetCpiAdListResponse(final RWDBaseRequest.ResponseObject response) {
        RWDInternalCore.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    RWDLog.e(TAG, "getCpiAdList response object is null!");
                    if (mInternalCpiAdListListener != null) {
                        mInternalCpiAdListListener.onFaildToGetCpiAdList(RWDError.UNKNWON_NETWORK_ERROR, RWDConstant.HTTP_REQUEST_ERROR);
                    }

                    if (mCpiAdListListener != null) {
                        mCpiAdListListener.onFaildToGetCpiAdList(RWDError.UNKNWON_NETWORK_ERROR, RWDConstant.HTTP_REQUEST_ERROR);
                        mCpiAdListListener = null;
                    }
                } else {
                    int responseCode = response.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        RWDLog.e(TAG, "http error code:" + responseCode);
                        if (mCpiAdListListener != null) {
                            mCpiAdListListener.onFaildToGetCpiAdList(responseCode, RWDConstant.HTTP_REQUEST_ERROR);
                            mCpiAdListListener = null;
                        } else if (mInternalCpiAdListListener != null) {
                            mInternalCpiAdListListener.onFaildToGetCpiAdList(RWDError.UNKNWON_NETWORK_ERROR, RWDConstant.HTTP_REQUEST_ERROR);
                        }
                    } else {
                        try {
                            JSONObject jResponse = new JSONObject(response.getResponseBody());

                            JSONObject errObject = jResponse.getJSONObject(RWDConstant.Response.ERROR);
                            int errorCode = errObject.getInt(RWDConstant.Response.CODE);
                            String errorMsg = errObject.getString(RWDConstant.Response.MESSAGE);

                            if (errorCode != RWDError.NO_ERROR) {
                                RWDLog.i(TAG, "errorCode:" + errorCode + "  errorMsg:" + errorMsg);

                                if (mCpiAdListListener != null) {
                                    mCpiAdListListener.onFaildToGetCpiAdList(errorCode, errorMsg);
                                    mCpiAdListListener = null;
                                } else if (mInternalCpiAdListListener != null) {
                                    mInternalCpiAdListListener.onFaildToGetCpiAdList(errorCode, errorMsg);
                                }
                                // Stops here so the list parsing below runs only for NO_ERROR.
                                return;
                            }

                            // try_ads feeds the first list and ads the second; getCpiList returns
                            // null when a key is missing or malformed, so listeners can receive a
                            // null list.
                            List<RWDSimpleAdInfo> actionList = getCpiList(jResponse, RWDConstant.Common.TRY_ADS);
                            List<RWDSimpleAdInfo> nonActionList = getCpiList(jResponse, RWDConstant.Common.ADS);

                            if (mCpiAdListListener != null) {
                                mCpiAdListListener.onGetCpiAdList(actionList, nonActionList);
                                mCpiAdListListener = null;
                            } else if (mInternalCpiAdListListener != null) {
                                mInternalCpiAdListListener.onGetCpiAdList(actionList, nonActionList);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mCpiAdListListener != null) {
                                mCpiAdListListener.onFaildToGetCpiAdList(RWDError.UNKNWON_NETWORK_ERROR, "invalid response");
                                mCpiAdListListener = null;
                            } else if (mInternalCpiAdListListener != null) {
                                mInternalCpiAdListListener.onFaildToGetCpiAdList(RWDError.UNKNWON_NETWORK_ERROR, "invalid response");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns a new list with one entry per array element; an empty array gives an empty list. Any
     * missing key or wrong type, in the array or in any single element, gives null for the whole
     * list instead of a partial one.
     */
    private List<RWDSimpleAdInfo> getCpiList(JSONObject jObject, String key) {
        List<RWDSimpleAdInfo> cpiList = new ArrayList<RWDSimpleAdInfo>();

        try {
            JSONArray jArray = jObject.getJSONArray(key);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                RWDSimpleAdInfo item = new RWDSimpleAdInfo(jObj.getString(RWDConstant.Common.ADS_ID),
                        jObj.getString(RWDConstant.Common.APP_PACKAGE_NAME));
                cpiList.add(item);
            }

            return cpiList;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Wraps the single id in a one-element complete list and goes through the SDK-ad path.
     */
    void notifyAdComplete(String AdId, RWDAdCompleteListener listener) {
        JSONArray completeList = new JSONArray();
        completeList.put(AdId);
        notifyAdComplete(completeList, listener);
    }

    /**
     * SDK-ad path: isNonSDKCpi is false and the pre-installed list is sent empty. The listener
     * field is replaced, so a second call before the first reply redirects the first reply.
     */
    private void notifyAdComplete(JSONArray completeList, RWDAdCompleteListener listener) {
        mAdCompleteListener = listener;
        new Thread(new AdComplteRunnable(false, new JSONArray(), completeList)).start();
    }


    /**
     * Non-SDK path: nothing is sent only when both lists are null; one null list is still passed
     * on into the request.
     */
    void notifyAdComplete(JSONArray completeList, JSONArray preInstalledList) {
        if (completeList == null && preInstalledList == null) {
            RWDLog.e(TAG, "notifyAdComplete params are null");
        } else {
            // When the complete list is null or empty the request is still sent, but its reply is
            // never handled, so no callback follows.
            new Thread(new AdComplteRunnable(true, preInstalledList, completeList)).start();
        }
    }

    /**
     * Success calls onCpiReward on the non-SDK listener when isNonSDKCpi is set, else
     * onNotifyAdComplete. A server error code is reported only on the SDK path. A null response,
     * an HTTP error or an unparseable body is only logged and no listener is called.
     */
    private void handleAdCompleteResponse(final RWDBaseRequest.ResponseObject response, final boolean isNonSDKCpi) {
        RWDInternalCore.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    RWDLog.e(TAG, "notifyAdComplete response object is null!");
                } else {
                    int responseCode = response.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        RWDLog.e(TAG, "http error code:" + responseCode);
                    } else {
                        try {
                            JSONObject jResponse = new JSONObject(response.getResponseBody());
                            JSONObject errObject = jResponse.getJSONObject(RWDConstant.Response.ERROR);
                            int errorCode = errObject.getInt(RWDConstant.Response.CODE);
                            String errorMsg = errObject.getString(RWDConstant.Response.MESSAGE);

                            if (errorCode != RWDError.NO_ERROR) {
                                RWDLog.i(TAG, "notifyAdComplte request errorCode:" + errorCode + "  errorMsg:" + errorMsg);

                                if (!isNonSDKCpi && mAdCompleteListener != null) {
                                    mAdCompleteListener.onFailedToNotifyAdComplte(errorCode, errorMsg);
                                }
                            } else {
                                if (isNonSDKCpi) {
                                    if (mNonSdkCpiListener != null) {
                                        mNonSdkCpiListener.onCpiReward();
                                    }
                                } else {
                                    if (mAdCompleteListener != null) {
                                        mAdCompleteListener.onNotifyAdComplete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Carries one notice onto its own thread: the lists to send, which listener path to use, and
     * whether the reply should be handled at all.
     */
    private class AdComplteRunnable implements Runnable {

        private boolean mIsNonSDKCpi;
        private JSONArray mPreInstalledList;
        private JSONArray mCompleteList;
        private boolean mIsExistCompltedAd;

        public AdComplteRunnable(boolean isNonSDKCpi, JSONArray preInstalledList, JSONArray completeList) {
            mIsNonSDKCpi = isNonSDKCpi;
            mPreInstalledList = preInstalledList;
            mCompleteList = completeList;

            // Decided once at construction: a null or empty complete list means the reply is
            // ignored.
            if (mCompleteList == null || mCompleteList.length() == 0) {
                mIsExistCompltedAd = false;
            } else {
                mIsExistCompltedAd = true;
            }
        }

        @Override
        public void run() {
            JSONObject initParam = RWDInternalCore.getInstance().getMandatoryParam();
            JSONObject param = new JSONObject();
            JSONObject adListParam = new JSONObject();

            try {
                adListParam.put(RWDConstant.Request.RWD_PRE_INSTALLED_ADS, mPreInstalledList);
                adListParam.put(RWDConstant.Request.RWD_COMPLETE_ADS, mCompleteList);
                initParam.put(RWDConstant.Request.RWD_ADS_LIST, adListParam);

                param.put(RWDConstant.Request.RWD_REQEUST_URL, RWDConstant.Api.AD_COMPLEATE);
                // This endpoint is called with POST, while the featured and CPI list requests use
                // GET.
                param.put(RWDConstant.Request.RWD_REQUEST_METHOD, RWDConstant.Request.RWD_REQUEST_METHOD_POST);
                param.put(RWDConstant.Request.RWD_REQUEST_ARGUMENT, initParam);
            } catch (JSONException e) {
                RWDLog.e(TAG, "request param setting failed! " + e.getMessage());
                return;
            }

            RWDBaseRequest br = new RWDBaseRequest(param);
            RWDBaseRequest.ResponseObject response = br.excute();

            // The request is sent regardless, and only a notice with completed ads gets its reply
            // handled.
            if (mIsExistCompltedAd) {
                handleAdCompleteResponse(response, mIsNonSDKCpi);
            }
        }
    }

    /**
     * actionList comes from the try_ads array and nonActionList from ads; either can be null when
     * getCpiList fails.
     */
    public interface RWDGetCpiAdListListener {
        public void onGetCpiAdList(List<RWDSimpleAdInfo> actionList, List<RWDSimpleAdInfo> nonActionList);

        public void onFaildToGetCpiAdList(int errorCode, String errorMsg);
    }

    /**
     * A non-static inner class, so each instance is tied to an RWDConnection; getCpiList creates
     * them from each element's ads_id and app_package_name.
     */
    public class RWDSimpleAdInfo {
        private String mAdId;
        private String mPackageName;

        public RWDSimpleAdInfo(String adId, String packagename) {
            mAdId = adId;
            mPackageName = packagename;
        }

        public String getAdId() {
            return mAdId;
        }

        public String getPackageName() {
            return mPackageName;
        }
    }
}
