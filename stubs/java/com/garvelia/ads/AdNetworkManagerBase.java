// Plain stand-in of the ad SDK (com.garvelia.ads): no ads and no screen configuration, so the
// Ploom wrapper activities run as plain file browsers.
package com.garvelia.ads;

import android.content.res.Configuration;
import android.view.KeyEvent;

import com.garvelia.ads.data.vo.AppScreenVO;

public abstract class AdNetworkManagerBase {
    /** No screen configuration: the wrappers then drop the manager. */
    public AppScreenVO getScreenVO() {
        return null;
    }

    public void onActivityCreate() {
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityonBackPressed() {
    }

    public boolean blockBackButton() {
        return false;
    }

    public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onActivityConfigurationChanged(Configuration config) {
    }
}
