package com.skplanet.rwd;

/**
 * Invoked on the RWDInternalCore handler thread. A response body that fails to parse produces no
 * call.
 */
public interface RWDFeaturedAdListener {

    /**
     * invoke result when loading featured ad.
     * @param success if true, featured ad is loaded normally otherwise failed.
     */
    public void onLoadFeaturedAd(boolean success);
}
