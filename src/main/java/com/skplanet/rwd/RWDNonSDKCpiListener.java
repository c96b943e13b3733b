package com.skplanet.rwd;

/**
 * Carries no reward details; implementers only learn that a reward arrived.
 */
public interface RWDNonSDKCpiListener {
	/** Called when a CPI reward is received. */
	public void onCpiReward();
}
