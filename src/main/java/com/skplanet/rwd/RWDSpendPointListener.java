/*
 * Receives the outcome of spending points: currency and amount, or an error.
 */
package com.skplanet.rwd;

public interface RWDSpendPointListener {
	public void onSpendPoint(String currencyName, long currencyAmount);
	public void onFailedToSpendPoint(int errorCode, String errorMsg);
}
