package com.skplanet.rwd;

import android.util.Log;

public class RWDLog {
	private static boolean mEnableLogging = true;
	private static final String TAG = RWDLog.class.getName();	
	private static final String LOG_SPLITE_STR = ",";
	
	public static void setEnableLogging(boolean en) {
		mEnableLogging = en;
	}
	
	
	/**
	 * A null message is dropped, and a null type falls back to this class's name. The same applies
	 * to d, w and e.
	 */
	public static void i(String type, String msg) {
		if (msg == null) {
			return;
		}
		if (type == null) {
			type = TAG;
		}
		
		printLog(Log.INFO, type, msg);
	}
	
	public static void d(String type, String msg) {
		if (msg == null) {
			return;
		}
		if (type == null) {
			type = TAG;
		}
		
		printLog(Log.DEBUG, type, msg);
	}
	
		
	
	public static void w(String type, String msg) {

		if (msg == null) {
			return;
		}
		if (type == null) {
			type = TAG;
		}
		
		printLog(Log.WARN, type, msg);
	}
	
	public static void e(String type, String msg) {

		if (msg == null) {
			return;
		}

		if (type == null) {
			type = TAG;
		}
		printLog(Log.ERROR, type, msg);
	}
	
	/**
	 * Levels other than these four are ignored. Logging starts enabled.
	 */
	private static void printLog(int level, String tag, String msg) {
		if (!mEnableLogging) {
			return;
		}
		switch (level) {
		
		case Log.INFO:
			Log.i(tag, msg);
			break;
			
		case Log.DEBUG:
			Log.d(tag, msg);
			break;
			
		case Log.WARN:
			Log.w(tag, msg);
			break;
			
		case Log.ERROR:
			Log.e(tag, msg);
			break;
		}
	}
}
