/*
 * Adds a banner ad and an ad manager to the file browser screen. On the first onResume, initAds
 * picks a resource package name, inflates a hidden banner, builds the manager by reflection and,
 * when the manager reports a screen config, places the banner at the top of the content root. Once
 * the banner reports a size, updateContentMargin pushes the original content down by that height
 * and shows the banner. Lifecycle, key, back and configuration events are then forwarded to the
 * manager while it is non-null.
 */
package com.garvelia.ads.wrapper;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvevik.gba.FileBrowserActivity;
import com.garvelia.ads.AdNetworkManagerBase;
import com.garvelia.ads.PloomLinearLayout;
import com.garvelia.ads.ViewUtil;
import com.garvelia.ads.data.vo.AdOptionVO;
import com.garvelia.ads.data.vo.AppScreenVO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PloomWrapperActivity1481029720473 extends FileBrowserActivity {

    protected AdNetworkManagerBase adNetworkManager;
    protected boolean initialized = false;
    protected String resourcePackageName = null;
    private ViewGroup rootGroup;
    private View contentView;
    private PloomLinearLayout bannerView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void initAds() {

        // read the resource package name configuration
        try {
            // The asset is read byte by byte and trimmed; any failure, such as a missing asset,
            // falls back to this app's own package name.
            InputStream inputStream = getAssets().open("moolpx_pkg.cfg");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            resourcePackageName = byteArrayOutputStream.toString().trim();
        } catch (Exception e) {
            resourcePackageName = getPackageName();
        }
        // Stored statically in ViewUtil; the banner layout lookup below reads it back from there.
        ViewUtil.RESOURCE_PACKAGE_NAME = resourcePackageName;

        try {
            int bannerResource = getApplication().getResources().getIdentifier("moolpx_view_banner", "layout", ViewUtil.RESOURCE_PACKAGE_NAME);
            bannerView = (PloomLinearLayout) getLayoutInflater().inflate(bannerResource, null);
            // Kept invisible until the first resize callback sets the content margin and makes it
            // visible.
            bannerView.setVisibility(View.INVISIBLE);
            bannerView.setOnPloomViewChangedListener(new PloomLinearLayout.OnPloomViewChanged() {
                @Override
                public void onResized(int newWidth, int newHeight) {
                    // Example: if the banner becomes 150 px tall, the content's top margin becomes
                    // 150, so banner and content do not overlap.
                    updateContentMargin(newHeight);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The activity's own layout sits in this container as child 0; the banner is later added
        // after it.
        rootGroup = findViewById(android.R.id.content);

        try {
            initNetworks(bannerView);
            // If initNetworks failed, adNetworkManager is null here and this call throws; the
            // catch below absorbs it, leaving no banner attached and no manager.
            AppScreenVO screenVO = adNetworkManager.getScreenVO();
            if (screenVO == null) {
                // A null manager turns every forwarding method below into a no-op.
                adNetworkManager = null;
            } else {
                AdOptionVO bannerOption = screenVO.getFirstOption("banner");
                if (bannerOption != null) {
                    FrameLayout.LayoutParams layParams;
                    // These two network codes get a fixed 50 dp height; any other network lets the
                    // banner size itself.
                    if (bannerOption.networkCode.equals("stap") || bannerOption.networkCode.equals("mobvista")) {
                        int bannerHeight = (int) ViewUtil.convertDpToPixel(50, this);
                        layParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight, Gravity.TOP);
                    } else {
                        layParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                    }
                    // Adding at the last index draws the banner above the existing content.
                    rootGroup.addView(bannerView, rootGroup.getChildCount(), layParams);
                }
                adNetworkManager.onActivityCreate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateContentMargin(int height) {
        // Relies on child 0 of the content root being the activity's layout with FrameLayout
        // params.
        contentView = rootGroup.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.topMargin = height;
        contentView.setLayoutParams(lp);
        bannerView.setVisibility(View.VISIBLE);
    }

    protected void initNetworks(ViewGroup adContainer) {
        try {
            // Looked up by name at runtime; its constructor must take an Activity, a screen name
            // and the banner container.
            Class<?> clazz = Class.forName("com.garvelia.ads.AdNetworkManager");
            adNetworkManager = (AdNetworkManagerBase) clazz.getConstructor(Activity.class, String.class, ViewGroup.class).newInstance(this, "mainActivity", adContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // On the first start the manager is still null, since initAds only runs in onResume, so
        // only later starts reach it.
        if (adNetworkManager != null) adNetworkManager.onActivityStart();
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The flag is set once initAds returns, even if parts of it failed, so initialization is
        // never retried.
        if (!initialized) {
            initAds();
            initialized = true;
        }

        if (adNetworkManager != null) adNetworkManager.onActivityResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adNetworkManager != null) adNetworkManager.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adNetworkManager != null) adNetworkManager.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (adNetworkManager != null) {
            adNetworkManager.onActivityonBackPressed();
            // The manager sees every back press; default back handling runs only when it does not
            // ask to block it.
            if (!adNetworkManager.blockBackButton()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (adNetworkManager != null) {
            consumed = adNetworkManager.onActivityKeyDown(keyCode, event);
        }
        // If the manager consumes the key, the superclass handler is skipped.
        return consumed || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (adNetworkManager != null) adNetworkManager.onActivityConfigurationChanged(config);
    }
}
