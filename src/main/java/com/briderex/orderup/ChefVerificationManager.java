/*
 * Verifies a store purchase by posting its signature and signed data to the game server and
 * checking the JSON reply, then hands either a success or an error Runnable to mView.post. The
 * constructor only stores the inputs and run does all of the network work, so run is meant to be
 * executed off the caller's thread. Success requires the reply's "response" field to equal the
 * lowercase hex MD5 of the product id. A mismatch, an "error" key or any exception ends in the
 * error Runnable instead.
 */
package com.briderex.orderup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ChefVerificationManager implements Runnable {
	
	// The game's server: a setting (system property orderup.server), its own address by default.
	static final String gameServer = System.getProperty("orderup.server", "http://203.0.113.10:8080");

	/**
	 * getIABServer picks one of these three endpoints, and all of them share gameServer as their
	 * base.
	 */
	private static final String iabServer = gameServer + "/svs/IABv3";
	
	private static final String iabServer_joymoa_kr = gameServer + "/svs/IABv3_kr";	
	private static final String iabServer_joymoa_jp = gameServer + "/svs/IABv3_jp";
	
	/**
	 * When false, run skips the server and reports success at once for every product; being public
	 * and static, it applies to all instances.
	 */
	public static boolean serverVerify = true;
	
	// All the data that's needed to perform the server-checked authentication.
	private String mSignedData;
	private String mSignature;
	private String mProductId;
	private Runnable mSuccessRunnable = null;
	private Runnable mErrorRunnable = null;
	private OrderUpView mView = null;
	
	public ChefVerificationManager(String signedData, String signature,
			String productId, OrderUpView view, Runnable successRunnable, Runnable errorRunnable) {
		mView = view;
		mSuccessRunnable = successRunnable;
		mErrorRunnable = errorRunnable;
		mSignedData = signedData;
		mSignature = signature;
		mProductId = productId;
	}
	
	/**
	 * The build flags come from OrderUpActivity.sActivity, so that activity must be set before run
	 * reaches this call.
	 */
	private String getIABServer()
	{
		if (OrderUpActivity.sActivity.isJoymoaBuild())
			return 	OrderUpActivity.sActivity.isKoreanBuild() ? iabServer_joymoa_kr : iabServer_joymoa_jp;
		else
			return iabServer;
	}
    
	/**
	 * Each digest byte becomes two hex digits: 0x0A gives "a" from toHexString, "%2s" pads it to "
	 * a", and the replace yields "0a", so the 16 MD5 bytes always give 32 characters.
	 */
	private String calculateSignature(String sig) throws Exception {
		byte [] bytesOfMessage = sig.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte [] messageMD5bytes = md.digest(bytesOfMessage);
		
		StringBuffer hexString = new StringBuffer();
		for(int i=0; i < messageMD5bytes.length; ++i)
			hexString.append(String.format("%2s", Integer.toHexString(0xff &  messageMD5bytes[i])).replace(' ', '0'));

		return hexString.toString();
	}

	public void run()
	{
		try {
		    DefaultHttpClient httpclient = null;
		    // Products whose id contains the test-purchase id skip the server, as does
		    // serverVerify being false; both cases post success immediately.
		    if (serverVerify && !mProductId.contains("android.test.purchased")) {
		    	System.out.println("IAB verification started (productId: " + mProductId + ")");
    		    HttpParams httpParameters = new BasicHttpParams();
    		    // Both the connect and read timeouts are 15 seconds, and a timeout throws, which
    		    // ends in the error Runnable.
    		    int timeoutConnection = 15000;
    		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    		    int timeoutSocket = 15000;
    		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    		    httpclient = new DefaultHttpClient(httpParameters);
    		    HttpPost httppost = new HttpPost(getIABServer());
    
    		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
    		    nameValuePairs.add(new BasicNameValuePair("signature", mSignature));	
    		    nameValuePairs.add(new BasicNameValuePair("signedData", mSignedData));
    		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		        // Execute HTTP Post Request
		        HttpResponse response = httpclient.execute(httppost);
		    	HttpEntity entity = response.getEntity();
		        InputStream is = entity.getContent();
		    	Reader reader = new InputStreamReader(is);
		    	JsonParser parser = new JsonParser();
		    	JsonObject jsonResponse = parser.parse(reader).getAsJsonObject();
		    	
		    	// Only a reply without an "error" key is compared; calling getAsString on a
		    	// missing "response" field throws and is caught below.
		    	if (jsonResponse.get("error") == null) {
		    		String response_string = jsonResponse.get("response").getAsString();
		    		String hash = calculateSignature(mProductId);
		        	if (response_string.equals(hash)) {
		        		if (mSuccessRunnable != null)
		        			mView.post(mSuccessRunnable);
		        		// Returning here keeps the error Runnable below from also being posted.
		        		return;
		        	} else {
		        		System.out.println("IAB verification failed from server: " + response_string + ", expected: " + hash);    		        		
		        	}
		    	} else {
		    		System.out.println("IAB verification error from server");		        		
		    	}
		    } else {
	    		if (mSuccessRunnable != null)
	    			mView.post(mSuccessRunnable);
	    		return;		    	
		    }		        
		} catch (Exception e) {
			System.out.println("ChefVerificationManager exception " + e);
			e.printStackTrace();		    
		}
		
		// Reached after any mismatch, server error or exception, so at most one of the two
		// Runnables is posted per run, and none when that Runnable is null.
		if (mErrorRunnable != null)
			mView.post(mErrorRunnable);
	}
	
}
