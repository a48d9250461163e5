// Plain stand-in of the ad SDK (com.garvelia.ads): one ad option of a screen.
package com.garvelia.ads.data.vo;

public class AdOptionVO {
    public String networkCode;
}
