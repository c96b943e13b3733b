package com.skplanet.rwd;

/**
 * Result of RWD.notifyAdComplete, on the RWDInternalCore handler thread.
 */
public interface RWDAdCompleteListener {
	public void onNotifyAdComplete();

	public void onFailedToNotifyAdComplte(int errorCode, String errorMsg);
}
