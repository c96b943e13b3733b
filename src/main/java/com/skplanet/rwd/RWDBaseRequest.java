/*
 * Sends one JSON-described call to the ad server over HTTPS and wraps the status code and body in
 * a ResponseObject. The constructor reads "argument", "method" and "url" from the JSON into fields
 * and picks a timeout. excute() then checks SDK initialization and the session, except for the
 * initialize endpoint. It calls request() up to retryCount+1 times, stopping at the first HTTP
 * 200. Each attempt opens a connection through makeHttpsConnection, sends the parameters and reads
 * the reply, then stores the status and the body (rewritten by convertErrorCode) in
 * mResponseObject.
 */
package com.skplanet.rwd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

class RWDBaseRequest {
	private static final String TAG = RWDBaseRequest.class.getName();
	/**
	 * Used for the request body bytes, the Content-Type and Charset headers, and decoding the
	 * response stream.
	 */
	protected static String DEFAULT_ENCODING = "UTF-8";
	// A setting (system property rwd.server.host: host, or host:port); the ad server by default.
	protected static final String SERVER_HOST = System.getProperty("rwd.server.host", "service.example");
	protected static final String SERVER_HTTP_PROTOCOL = "http://";
	private static final String SERVER_HTTPS_PROTOCOL = "https://";
	private static final String SERVER_HTTP_PORT = "8000";
	
	/**
	 * init builds every request URL from the HTTPS prefix; this port-8000 HTTP prefix is not used
	 * inside this class.
	 */
	public static final String RWD_HTTP_URL_PREFIX = SERVER_HTTP_PROTOCOL + SERVER_HOST + ":"
			+SERVER_HTTP_PORT;
	public static final String RWD_HTTPS_URL_PREFIX = SERVER_HTTPS_PROTOCOL + SERVER_HOST;
	
	/**
	 * excute compares mUrl with this URL so that the initialize call can run before the SDK is
	 * initialized or a session exists.
	 */
	private static final String RWD_INIT_FULL_URL = RWD_HTTPS_URL_PREFIX + "/api/initialize";

	protected static final int DEFAULT_TIMEOUT = 5000;
	/**
	 * Two retries means up to three attempts in excute.
	 */
	protected static final int DEFAULT_RETRY_COUNT = 2;

	protected String mMethod;
	protected JSONObject mParam;
	protected ResponseObject mResponseObject;
	protected String mUrl;
	
	private int mTimeOut;
	private int mRetryCount = DEFAULT_RETRY_COUNT;
	
	
	public RWDBaseRequest(JSONObject jObject) {
		init(jObject);
	}
	
	/**
	 * A negative count is clamped to 0, so a value of -1 still gives exactly one attempt.
	 */
	public RWDBaseRequest(JSONObject jObject, int retryCount) {
		mRetryCount = retryCount;
		if( mRetryCount < 0) mRetryCount = 0;
		init(jObject);
	}

	/**
	 * On a null object or a missing key this returns early and leaves the remaining fields unset;
	 * a null mMethod then makes excute return null.
	 */
	protected void init(JSONObject jObject) {
		if(jObject == null) {
			RWDLog.e(TAG, "================================");
			RWDLog.e(TAG, "request JsonObject param is null");
			RWDLog.e(TAG, "================================");
			return;
		}
		
		try {
			mParam = jObject.getJSONObject("argument");
			mMethod = jObject.getString("method");
			// The "url" value is a path, so "/api/banner" becomes the HTTPS prefix followed by
			// "/api/banner".
			mUrl = RWD_HTTPS_URL_PREFIX + jObject.getString("url");
		} catch (JSONException je) {
			RWDLog.e(TAG, "================================");
			RWDLog.e(TAG, "parameter parsing exception: " + je.getMessage());
			RWDLog.e(TAG, "================================");
			return;
		}
		
		RWDLog.i(TAG, "argument:" + mParam.toString());
		RWDLog.i(TAG, "method:" + mMethod);
		RWDLog.i(TAG, "base url:" + mUrl);
		
		// Banner calls get 30000 ms for both the connect and read timeouts; every other path gets
		// 5000 ms.
		if (mUrl.contains("/api/banner")) {
			mTimeOut = 30000;
		} else {
			mTimeOut = DEFAULT_TIMEOUT;
		}
	} 


	/**
	 * Returns the ResponseObject of the last attempt. This can be null if no attempt ever opened a
	 * connection, for example with an unknown method.
	 */
	public ResponseObject excute() {
		if(!RWD_INIT_FULL_URL.equals(mUrl)) {
			if (!RWDInternalCore.getInstance().isInitialized()) {
				RWDLog.e(TAG, "======================================");
				RWDLog.e(TAG, "Error - sdk is not initialized.  call RWD.initialize() ");
				RWDLog.e(TAG, "======================================");
				return null;
			}
			
			
			// An invalid session is re-initialized before the request goes out.
			if (!RWDSession.getInstance().isValiedSession()) {
				RWDSession.getInstance().init();
			}
		}
		
		// http request
		if (mMethod != null) {
			// With the default count of 2, i runs 0, 1, 2, giving three attempts; any status other
			// than 200 leads to another try.
			for (int i = 0; i < mRetryCount+1; i++) {
				if (request()) {
					break;
				}
			}

			return mResponseObject;
		} else {
			RWDLog.e(TAG, "=========================");
			RWDLog.e(TAG, "Error - method param is null");
			RWDLog.e(TAG, "=========================");
			return null;
		}
	}
	

	protected boolean request() {
		String responseBody = null;
		int responseCode = RWDError.UNKNWON_NETWORK_ERROR;

		HttpsURLConnection connection = null;
		// A null result means no parameters are sent: POST and PUT get an empty body, and GET and
		// DELETE get no query string.
		String escappedParam = RWDUtil.escapeUrlString(mParam);
		if (escappedParam != null) {
			RWDLog.i(TAG, "encoded arguments : " + escappedParam);
		}
		
		// Both settings are process-wide: the default SSL socket factory is replaced and
		// keep-alive is disabled on every attempt.
		installDefaultSocketFactory();
		System.setProperty("http.keepAlive", "false");

		try {
			// request URL(POST, PUT) 형식
			if (mMethod.equalsIgnoreCase("POST")
					|| mMethod.equalsIgnoreCase("PUT")) {

				URL url = new URL(mUrl);
				connection = makeHttpsConnection(url);
				if (connection == null) {
					throw new Exception("connection is null");
				}
				connection.setRequestMethod(mMethod.toUpperCase());
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset="
								+ DEFAULT_ENCODING);
				connection.setDoOutput(true);

				// device data post
				if (escappedParam != null) {
					// The body must be written after setRequestMethod and setDoOutput, because
					// opening the output stream starts the request.
					OutputStream os = connection.getOutputStream();
					os.write(escappedParam.getBytes(DEFAULT_ENCODING));
					os.flush();
					os.close();
				}

			} else if (mMethod.equalsIgnoreCase("GET")
					|| mMethod.equalsIgnoreCase("DELETE")) {  // request URL(GET, DELETE) 형식
				StringBuilder sbUri = new StringBuilder(mUrl);
				if (escappedParam != null) {
					sbUri.append("?").append(escappedParam);
				}

				URL url = new URL(sbUri.toString());
				connection = makeHttpsConnection(url);
				if (connection == null) {
					throw new Exception("connction is null");
				}
				connection.setRequestMethod(mMethod.toUpperCase());
				connection.setRequestProperty("Content-Type",
						"application/json; charset=" + DEFAULT_ENCODING);

			} else {
				// Returns without touching mResponseObject, so excute retries the same failure and
				// may still return null.
				RWDLog.e(TAG, "method param is not exist!");
				return false;
			}

			// get response
			StringBuilder payload = new StringBuilder();

			// For status codes of 400 and above, getInputStream throws. The catch then leaves
			// responseBody null while finally still records the status.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), DEFAULT_ENCODING));
			String line = null;
			while ((line = br.readLine()) != null) {
				payload.append(line);
			}
			br.close();
			responseBody = payload.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				try {
					// Called in finally so the status is read even after an exception. If it
					// throws, the IOException branch keeps UNKNWON_NETWORK_ERROR as the code.
					responseCode = connection.getResponseCode();
					if (responseCode <= 0) {
						responseCode = RWDError.UNKNWON_NETWORK_ERROR;
					}
					
					// http error -> rwd error code 변환
					responseBody = convertErrorCode(responseBody);

					mResponseObject = new ResponseObject(responseCode, responseBody);
					
				} catch (IOException e) {
					RWDLog.e(TAG, e.getMessage());
					mResponseObject = new ResponseObject(responseCode, responseBody);
				}

				connection.disconnect();
			}
		}

		if (responseCode == HttpURLConnection.HTTP_OK) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * http error code -> rwd error code 변환
	 * @param responseBody 서버 응답 본문
	 * @return 에러 코드가 변환된 응답 본문
	 */
	protected String convertErrorCode(String responseBody) {
		// A body that is not JSON, or has no error.code, is returned unchanged.
		String convertBody = responseBody;

		if (responseBody == null) {
			convertBody = responseBody;
		} else {
			try {
				int errorCode = 0;
				JSONObject jbResp = new JSONObject(responseBody);
				if (jbResp.has("error")) {
					JSONObject joError = jbResp.getJSONObject("error");
					if (joError.has("code")) {
						errorCode = joError.getInt("code");
						
						// A code of 100 or more is multiplied by ten, so {"error":{"code":401}}
						// becomes code 4010. A code such as 42 keeps its value, but the body is
						// still reserialized.
						if(errorCode >= 100) {
							// 에러 코드에 한 자리 추가
							joError.put("code", errorCode*10);
						}			
						convertBody = jbResp.toString();
					}
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertBody;
	}

	/**
	 * The cast holds because mUrl is always built on the HTTPS prefix.
	 */
	private HttpsURLConnection makeHttpsConnection(URL url) throws IOException {
		HttpsURLConnection conn = null;
		if (url == null) {
			conn = null;
		} else {
			conn = (HttpsURLConnection) url.openConnection();
			conn.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

			// The same per-request timeout, 5000 or 30000 ms, limits both connecting and each
			// read.
			conn.setConnectTimeout(mTimeOut);
			conn.setReadTimeout(mTimeOut);
			conn.setRequestProperty("Charset", DEFAULT_ENCODING);

			conn.setDoInput(true);
			conn.setUseCaches(false);
		}

		return conn;
	}

	protected void installDefaultSocketFactory() {
		// Install a socket factory that uses the platform's default certificate validation
		try {
			// Passing null key and trust managers to init makes the context use the platform
			// defaults. If this fails, the exception is printed and the previous default factory
			// stays in place.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Delegates to the platform's default hostname verification
	final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	
	/**
	 * The code may be RWDError.UNKNWON_NETWORK_ERROR when the status was non-positive or could not
	 * be read. The body is null when the server answered with an error status.
	 */
	public class ResponseObject {
		private int mResponseCode;
		private String mResponseBody;
		
		
		public ResponseObject(int code, String body) {
			mResponseCode = code;
			mResponseBody = body;
		}
		
		public int getResponseCode() {
			return mResponseCode;
		}
		
		public String getResponseBody() {
			return mResponseBody;
		}
	}
}
