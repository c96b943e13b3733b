/*
 * Handles push-messaging callbacks for the app. A new registration id is sent to the game server
 * in a background AsyncTask, and only a reply of "success" records that id with an expiration time
 * in private preferences; any other outcome unregisters the device. isRegisteredOnServer reads the
 * same preferences and treats the record as valid only while the id matches and the time has not
 * passed. Incoming messages raise a notification and, when they carry a positive coin count, store
 * it under PUSH_COINS in the default preferences.
 */
package com.briderex.orderup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.sql.Timestamp;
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
import org.apache.http.util.EntityUtils;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * The registration endpoint is built on the same server base as purchase verification.
	 */
	private static final String regServer = 
	   ChefVerificationManager.gameServer + "/svs/svs/OrderUpRegistrationId";
    
    // Use your PROJECT ID from Google APIs console
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Tag used on log messages.
    private static final String TAG = "orderup.GCMIntentService";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * These are keys in the "com.google.android.gcm" preferences file; this class only reads the
     * lifespan key, so without another writer the seven-day default applies.
     */
    private static final String PROPERTY_ON_SERVER = "onServerRegId";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";    
    private static final String PREFERENCES = "com.google.android.gcm";

    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in int arithmetic before it is
     * widened to long.
     */
    public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000 * 3600 * 24 * 7; // 7 days

    /**
     * Gets the GCM SharedPreferences.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sets whether the device was successfully registered in the server side.
     * 
     * @param context the context
     * @param regId the registration id
     */
    public static void setRegisteredOnServer(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_ON_SERVER, regId);

        // set the flag's expiration date
        long lifespan = getRegisterOnServerLifespan(context);
        // With the default lifespan, a record written now expires exactly seven days later.
        long expirationTime = System.currentTimeMillis() + lifespan;
        Log.v(TAG, "Setting registeredOnServer status as " + regId + " until " +
                new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously, so the record is on disk before the background task
        // returns.
        editor.commit();
    }

    /**
     * Get the lifespan (in ms) of the {@link #setRegisteredOnServer(Context,
     * String) registeredOnServer} flag.
     */
    private static long getRegisterOnServerLifespan(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        return prefs.getLong(PROPERTY_ON_SERVER_LIFESPAN,
                DEFAULT_ON_SERVER_LIFESPAN_MS);
    }

    /**
     * Checks whether the device was successfully registered in the server side.
     */
    public static boolean isRegisteredOnServer(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String regIdOnServer = prefs.getString(PROPERTY_ON_SERVER, "");
        Log.v(TAG, "Currently registered on server: " + regIdOnServer);

        // An unset id reads as "", and an unset expiration reads as -1, which makes any current
        // time count as expired.
        if (regIdOnServer.equals(regId)) {
            long expirationTime =
                    prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
            if (System.currentTimeMillis() > expirationTime) {
                Log.v(TAG, "Registered on server flag expired on: " +
                      new Timestamp(expirationTime));
                return false;
            }
            else
            	return true;
        } else
            return false;
    }

    public static void serverRegister(final Context context, final String registrationId) {
		// The network access runs in doInBackground, off the thread that delivered the callback.
		AsyncTask<Void, Void, Void> registerTask = new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... params) {
	        	try {
		    		System.out.println("GCM, attempting to register: " + registrationId);
	        		
	       		    HttpParams httpParameters = new BasicHttpParams();
	       		    
	       		    int timeoutConnection = 15000;
	       		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	       		    int timeoutSocket = 15000;
	       		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	       
	        		
	        		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	        		HttpPost httppost = new HttpPost(regServer);
	        		
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        		nameValuePairs.add(new BasicNameValuePair("regId", registrationId));
	        		// The region field is always sent as "Korea", whatever the build.
	        		nameValuePairs.add(new BasicNameValuePair("region", "Korea"));
	        		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        		HttpResponse response = httpclient.execute(httppost);
	        		HttpEntity entity = response.getEntity();
	        		
	            	String responseString = EntityUtils.toString(entity);
	            	// The body is read into a string first, so the connections can be released
	            	// before it is checked.
	            	httpclient.getConnectionManager().shutdown();
	        		
	            	// Surrounding whitespace is ignored. Any other body, like an exception, falls
	            	// through to the unregister call.
	            	if (responseString.trim().equals("success")) {
	            		setRegisteredOnServer(context, registrationId);
	            		return null;
	            	}
	        	} catch (Exception e) {
	        		System.out.println("GCMIntentService onRegistered exception " + e);
	        		e.printStackTrace();
	        	}
		    	// If we didn't return in the try block, unregister should be called
	            	GCMRegistrar.unregister(context);
                        return null;
	        }

		};
	    // doInBackground ignores its parameters, so execute only serves to start the task.
	    registerTask.execute(null, null, null);
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The base service calls this for each new registration id; the server call runs
        // asynchronously, so this returns at once.
        serverRegister(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received push message");
        // The "msg" extra becomes the notification text, which is shown even when no coins are
        // sent.
        String message = intent.getStringExtra("msg");

        generateNotification(context, message);
        
        String coin_message = intent.getStringExtra("coins");
        int coins = 0;
        if (coin_message != null) {
        	// The "coins" extra must be a decimal integer string, because Integer.valueOf throws
        	// otherwise.
        	coins = Integer.valueOf(coin_message);
            Log.i(TAG, "Received coin int : " + coins);
        }
        
        // Zero or negative counts store nothing. A positive count replaces any earlier PUSH_COINS
        // value instead of adding to it.
        if (coins > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PUSH_COINS", coins);
            editor.commit();
        }
        
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);        
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base result leaves the retry decision to the library.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
    	int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, OrderUpActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);              
    }

}
