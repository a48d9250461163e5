// Plain stand-in of the ad SDK (com.garvelia.ads): the ad options of one screen; this stand-in
// has no screen configuration, so it holds none.
package com.garvelia.ads.data.vo;

public class AppScreenVO {
    public AdOptionVO getFirstOption(String placement) {
        return null;
    }
}
