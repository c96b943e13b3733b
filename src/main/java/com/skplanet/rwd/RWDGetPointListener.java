/*
 * Callback for point requests: amounts on success, error details on failure.
 */
package com.skplanet.rwd;

public interface RWDGetPointListener {
    public void onGetPoint(String unitID, long point, long accPoint);
    
    public void onFailedToGetPoint(int errorCode, String errorMessage);

}
