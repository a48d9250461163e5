/*
 * Fronts the four ad-network controllers and sends each call to the network that Utils selects.
 * The static init(Activity) starts every SDK with test and debug modes on. The constructor first
 * fetches the ad switch and, on success, stores it in Config.AD_TYPE_SWITCH. On success or failure
 * it then creates a controller for each network Utils reports in use and calls available. Only
 * after that does init(context, ...) reach the controllers; calls made earlier find every
 * controller null, so they do nothing and showInterstitialAd returns false.
 */
package com.ixterix.collectiongamesaction.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinSdk;
import com.ixterix.collectiongamesaction.Config;
import com.ixterix.collectiongamesaction.DownloadUtil;
import com.ixterix.collectiongamesaction.R;
import com.ixterix.collectiongamesaction.Utils;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.UnityBanners;

public class AdsController {
    private AdmobAdsController admobAdsController;
    private UnityAdsController unityAdsController;
    private FacebookAdsController facebookAdsController;
    private AppLovinAdsController appLovinAdsController;

    public interface InitAvailableListener {
        void available();
    }


    /**
     * Starts false on every new instance and is set only inside the download callback, so the
     * constructor takes the download path each time.
     */
    private boolean adsSwitchFlag = false;

    public AdsController(Context context, final InitAvailableListener listener) {
        if (!adsSwitchFlag) {
            Utils.getAdsSwitch(context, new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(String s) {
                    // The downloaded string is parsed into the global switch before init, so the
                    // using*Ads checks read the new value.
                    Config.AD_TYPE_SWITCH = Utils.getAdsSwitchFromString(s);
                    adsSwitchFlag = true;
                    init();
                    if (listener != null) {
                        listener.available();
                    }
                }

                @Override
                public void onDownloading(int i) {

                }

                @Override
                public void onDownloadFailed() {
                    // On failure the Config value already in place decides which controllers
                    // exist, and the listener is still told that ads are available.
                    init();
                    if (listener != null) {
                        listener.available();
                    }
                }
            });
        } else {
            init();
            if (listener != null) {
                listener.available();
            }
        }
    }

    /**
     * Only creates the controllers; none of them has a context or listener until the instance init
     * is called.
     */
    private void init() {
        if (Utils.usingAdmobAds()) {
            admobAdsController = new AdmobAdsController();
        }

        if (Utils.usingFacebookAds()) {
            facebookAdsController = new FacebookAdsController();
        }

        if (Utils.usingApplovinAds()) {
            appLovinAdsController = new AppLovinAdsController();
        }

        if (Utils.usingUnityAds()) {
            unityAdsController = new UnityAdsController();
        }
    }

    public static void init(Activity activity) {
        // Sets Facebook integration errors to crash in debug mode before the other SDKs start.
        AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
        MobileAds.initialize(activity, activity.getResources().getString(R.string.admob_app_id));
        AppLovinSdk.getInstance(activity).initializeSdk();
        AppLovinSdk.getInstance(activity).getSettings().setTestAdsEnabled(true);
        UnityAds.setDebugMode(true);
        // The Unity listeners are static fields of UnityAdsController, so they can be registered
        // here before any controller instance exists.
        UnityBanners.setBannerListener(UnityAdsController.mUnityBannerListener);
        UnityAds.initialize(activity, activity.getResources().getString(R.string.unity_game_id), UnityAdsController.mUnityAdsListener, true);
    }

    /**
     * Forwards to every controller that was created, so each enabled network preloads its
     * interstitial. Each controller checks the banner type itself before adding a banner.
     */
    public void init(Context context, Activity activity, View banner_container, final MyAdsListener listener) {
        if (admobAdsController != null) {
            admobAdsController.init(context, activity, banner_container, listener);
        }

        if (facebookAdsController != null) {
            facebookAdsController.init(context, activity, banner_container, listener);
        }

        if (appLovinAdsController != null) {
            appLovinAdsController.init(context, activity, banner_container, listener);
        }

        if (unityAdsController != null) {
            unityAdsController.init(context, activity, banner_container, listener);
        }
    }

    // Ad network types: 0 = AdMob, 1 = Facebook, 2 = AppLovin, 3 = Unity
    public void loadNativeAds(int num, final MyNativeAdsListener listener) {
        // Only types 0, 1 and 2 load native ads. Type 3, any other value, or a missing controller
        // leaves the listener uncalled.
        switch (Utils.getNativeAdType()) {
            case 1:
                if (facebookAdsController != null) {
                    facebookAdsController.loadNativeAds(num, listener);
                }
                break;
            case 0:
                if (admobAdsController != null) {
                    admobAdsController.loadNativeAds(num, listener);
                }
                break;
            case 2:
                if (appLovinAdsController != null) {
                    appLovinAdsController.loadNativeAds(num, listener);
                }
                break;
        }
    }


    /**
     * Only the AdMob banner and the Facebook banner and interstitial are destroyed here.
     */
    public void release() {
        if (admobAdsController != null) {
            admobAdsController.release();
        }

        if (facebookAdsController != null) {
            facebookAdsController.release();
        }
    }

    /**
     * The network is chosen by the banner ad type, not the native one; for example, type 3 shows a
     * Unity interstitial. An unknown type or a missing controller returns false.
     */
    public boolean showInterstitialAd() {
        boolean result = false;
        switch (Utils.getBannerAdType()) {
            case 1:
                if (facebookAdsController != null) {
                    result = facebookAdsController.showInterstitialAd();
                }
                break;
            case 0:
                if (admobAdsController != null) {
                    result = admobAdsController.showInterstitialAd();
                }
                break;
            case 3:
                if (unityAdsController != null) {
                    result = unityAdsController.showInterstitialAd();
                }
                break;
            case 2:
                if (appLovinAdsController != null) {
                    result = appLovinAdsController.showInterstitialAd();
                }
                break;
        }
        return result;
    }

}
