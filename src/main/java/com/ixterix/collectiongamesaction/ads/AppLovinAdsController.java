/*
 * Wraps the AppLovin SDK. init adds a banner view to the banner_container layout when the banner
 * type is 2, and requests an interstitial whose load listener keeps the received ad in
 * mAppLovinLoadedAd. showInterstitialAd shows that stored ad through a dialog created in init.
 * When the dialog is hidden, the listener is notified and another interstitial is requested into
 * the same field. Native ads are requested per call and returned in a fresh list; inflateNativeAd
 * binds one to a layout with its own click handling. init must run first, since it sets the
 * context and dialog the other methods use.
 */
package com.ixterix.collectiongamesaction.ads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.ixterix.collectiongamesaction.R;
import com.ixterix.collectiongamesaction.Utils;

import java.util.ArrayList;
import java.util.List;

public class AppLovinAdsController {

    private final String TAG = "AppLovinAdsController";

    private AppLovinInterstitialAdDialog mAppLovinInterstitialAd;
    private Context mContext;

    private MyAdsListener mAdsListener;

    private AppLovinAdLoadListener mAppLovinAdLoadListener;
    /**
     * Null until the first interstitial arrives. It is not cleared when shown, only replaced by
     * the next ad received.
     */
    private AppLovinAd mAppLovinLoadedAd;

    public static void inflateNativeAd(final Context context, final AppLovinNativeAd nativeAd,
                                       View adView) {
        ImageView nativeIconView = (ImageView) adView.findViewById(R.id.native_icon_view);
        TextView nativeTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeSponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        TextView nativeSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeAd.getCtaText());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeTitle.setText(nativeAd.getTitle());
        nativeSocialContext.setText(nativeAd.getDescriptionText());
        // The image and the impression share one try block, so if populating the image throws,
        // trackImpression is skipped too and the error is swallowed.
        try {
            AppLovinSdkUtils.safePopulateImageView(nativeIconView, Uri.parse(nativeAd.getImageUrl()), 64);
            nativeAd.trackImpression();
        } catch (Exception e) {
        }
        // Only the call-to-action button opens the ad's target; the title and icon do not react to
        // clicks.
        nativeAdCallToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Let the SDK handle the click
                nativeAd.launchClickTarget(context);
            }
        });

    }

    public void init(Context context, Activity activity, View banner_container, final MyAdsListener listener) {
        mContext = context;
        mAdsListener = listener;

        // Built before any load, so both the first request and the reload in adHidden use it. A
        // failed load leaves the previous ad in the field.
        mAppLovinAdLoadListener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                mAppLovinLoadedAd = appLovinAd;
            }

            @Override
            public void failedToReceiveAd(int i) {
            }
        };

        if (Utils.getBannerAdType() == 2) {
            // banner
            AppLovinAdView adView = new AppLovinAdView(AppLovinAdSize.BANNER, mContext);
            if (banner_container == null) {
                banner_container = activity.getWindow().getDecorView();
            }
            // The container must be a LinearLayout, or the cast throws ClassCastException.
            LinearLayout container = (LinearLayout) banner_container.findViewById(R.id.banner_container);
            if (container != null) {

                container.addView(adView);
                container.setVisibility(View.VISIBLE);

                adView.loadNextAd();
            }
        }

        // inter ads
        AppLovinSdk.getInstance(mContext).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, mAppLovinAdLoadListener);

        // The dialog only displays ads; the ad itself comes from the ad service request above,
        // through mAppLovinLoadedAd.
        mAppLovinInterstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(mContext), mContext);

        mAppLovinInterstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                // Load the next interstitial.
                if (mAdsListener != null) {
                    mAdsListener.onAdClosed();
                }
                // Requests the next interstitial into the same listener, so the next show gets a
                // new ad once it arrives.
                AppLovinSdk.getInstance(mContext).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, mAppLovinAdLoadListener);
            }
        });
        mAppLovinInterstitialAd.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {

            }
        });
    }

    /**
     * Each call creates a new listener; results go to this call's listener in a list of their
     * own.
     */
    void loadNativeAds(int num, final MyNativeAdsListener listener) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(mContext);
        AppLovinNativeAdLoadListener appLovinNativeAdLoadListener = new AppLovinNativeAdLoadListener() {
            @Override
            public void onNativeAdsFailedToLoad(int errorCode) {
                // Failure is only logged, and the caller's listener is not called.
                Log.d(TAG, "Load Native ads failed : " + errorCode);
            }

            @Override
            public void onNativeAdsLoaded(List<AppLovinNativeAd> nativeAds) {
                // Each request gets its own list, so overlapping requests keep their ads apart.
                List<Object> ads = new ArrayList<>();
                for (AppLovinNativeAd ad : nativeAds) {
                    ads.add(ad);
                }
                listener.onAdsLoaded(ads);
            }
        };

        // num is passed as given, with no cap on the number of ads.
        sdk.getNativeAdService().loadNativeAds(num, appLovinNativeAdLoadListener);
    }

    /**
     * Returns true whenever an ad has ever been received, because the field is not reset after
     * showing.
     */
    boolean showInterstitialAd() {
        if (mAppLovinLoadedAd != null) {
            mAppLovinInterstitialAd.showAndRender(mAppLovinLoadedAd);
            return true;
        } else {
            return false;
        }
    }

}
