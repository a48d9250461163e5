/*
 * Callback the ad controllers call after an interstitial closes.
 */
package com.ixterix.collectiongamesaction.ads;

public interface MyAdsListener {
    void onAdClosed();
}
