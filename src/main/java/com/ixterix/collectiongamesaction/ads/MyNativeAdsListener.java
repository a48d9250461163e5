/*
 * Receives loaded native ads as Objects, since each network has its own type.
 */
package com.ixterix.collectiongamesaction.ads;

import java.util.List;

public interface MyNativeAdsListener {
    void onAdsLoaded(List<Object> nativeAdsList);
}
