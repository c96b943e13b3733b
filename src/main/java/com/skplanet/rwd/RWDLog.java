/*
 * Thin wrapper over android.util.Log: the i, d, w and e methods drop null messages, substitute a
 * default tag for a null one, and pass a level to printLog, which writes through the matching Log
 * call only while the static enable flag is set.
 */
package com.skplanet.rwd;

import android.util.Log;

public class RWDLog {
	/**
	 * Static and shared by every caller; defaults to on, so output appears until
	 * setEnableLogging(false) is called.
	 */
	private static boolean mEnableLogging = true;
	private static final String TAG = RWDLog.class.getName();	
	private static final String LOG_SPLITE_STR = ",";
	
	public static void setEnableLogging(boolean en) {
		mEnableLogging = en;
	}
	
	
	/**
	 * A null message is dropped, and a null tag falls back to this class's name. The same applies
	 * to d, w and e.
	 */
	public static void i(String tag, String msg) {
		if (msg == null) {
			return;
		}
		if (tag == null) {
			tag = TAG;
		}
		
		printLog(Log.INFO, tag, msg);
	}
	
	public static void d(String tag, String msg) {
		if (msg == null) {
			return;
		}
		if (tag == null) {
			tag = TAG;
		}
		
		printLog(Log.DEBUG, tag, msg);
	}
	
		
	
	public static void w(String tag, String msg) {

		if (msg == null) {
			return;
		}
		if (tag == null) {
			tag = TAG;
		}
		
		printLog(Log.WARN, tag, msg);
	}
	
	public static void e(String tag, String msg) {

		if (msg == null) {
			return;
		}

		if (tag == null) {
			tag = TAG;
		}
		printLog(Log.ERROR, tag, msg);
	}
	
	private static void printLog(int level, String tag, String msg) {
		if (!mEnableLogging) {
			return;
		}
		// Only the four levels used by the public methods are handled; any other level prints
		// nothing.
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
