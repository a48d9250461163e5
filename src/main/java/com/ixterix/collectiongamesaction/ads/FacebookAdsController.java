/*
 * Wraps the Facebook Audience Network SDK. init adds a height-50 banner to the banner_container
 * layout when the banner type is 1, and creates and loads an interstitial. Dismissing the
 * interstitial notifies the listener and loads the next one. showInterstitialAd either shows a
 * loaded ad or starts a load. Native ads are fetched with a new manager per call and passed on as
 * a fresh list, and inflateNativeAd binds one to a layout and registers it for clicks. release
 * destroys the banner and the interstitial, and init must run before any other instance method.
 */
package com.ixterix.collectiongamesaction.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixterix.collectiongamesaction.R;
import com.ixterix.collectiongamesaction.Utils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public class FacebookAdsController {
    private Context mContext;

    /**
     * The ad to load.
     */
    private InterstitialAd mFacebookInterstitialAd;

    private MyAdsListener mAdsListener;

    private AdView mFacebookAdView;

    public static void inflateNativeAd(Context context, NativeAd nativeAd, View adView) {
        AdIconView nativeIconView = (AdIconView) adView.findViewById(R.id.native_icon_view);
        TextView nativeTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeSponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        TextView nativeSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);
        RelativeLayout adChoicesContainer = (RelativeLayout) adView.findViewById(R.id.ad_choices_container);
        // A new options view is built on every call. The container is emptied first so that a
        // reused layout holds only one.
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, null);

        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        // Setting the Text
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeTitle.setText(nativeAd.getAdvertiserName());
        nativeSponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        nativeSocialContext.setText(nativeAd.getAdSocialContext());

        // Only the title and the call-to-action button react to clicks
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeTitle);
        clickableViews.add(nativeAdCallToAction);

        // Registers the whole layout, with the icon view for the ad icon. Only the title and the
        // call-to-action button are passed as clickable.
        nativeAd.registerViewForInteraction(adView, nativeIconView, clickableViews);
    }

    public void init(Context context, Activity activity, View banner_container, final MyAdsListener listener) {
        mContext = context;
        mAdsListener = listener;
        if (Utils.getBannerAdType() == 1) {
            // banner
            mFacebookAdView = new AdView(mContext, mContext.getResources().getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
            if (banner_container == null) {
                banner_container = activity.getWindow().getDecorView();
            }
            // The container must be a LinearLayout, or the cast throws ClassCastException. If none
            // is found, the banner is created but never attached or loaded.
            LinearLayout container = (LinearLayout) banner_container.findViewById(R.id.banner_container);
            if (container != null) {

                // The banner is attached before it loads, and the container is made visible at
                // once.
                container.addView(mFacebookAdView);
                mFacebookAdView.loadAd();
                container.setVisibility(View.VISIBLE);
            }
        }

        // inter ads
        mFacebookInterstitialAd = new InterstitialAd(mContext, mContext.getResources().getString(R.string.facebook_inter_id));
        // Set a listener to get notified on changes or when the user interact with the ad.
        mFacebookInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                if (mAdsListener != null) {
                    mAdsListener.onAdClosed();
                }
                // Reloads right after dismissal, so the next show can find an ad ready.
                mFacebookInterstitialAd.loadAd();
            }

            // Errors are ignored here; a later showInterstitialAd call starts another load.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        // Load a new interstitial.
        mFacebookInterstitialAd.loadAd();
    }

    public void loadNativeAds(int num, final MyNativeAdsListener listener) {
        // A new manager is made per call, so overlapping requests share no state; num is passed
        // uncapped.
        final NativeAdsManager nam = new NativeAdsManager(mContext, mContext.getResources().getString(R.string.facebook_native_id), num);
        // Set a listener to get notified when the ad has finished loading
        nam.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                List<Object> ads = new ArrayList<>();
                // Takes exactly the unique count. For example, 3 unique ads give 3 nextNativeAd
                // calls and a list of 3, while a count of 0 gives an empty list.
                int count = nam.getUniqueNativeAdCount();
                for (; count > 0; count--) {
                    NativeAd nativeAd = nam.nextNativeAd();
                    ads.add(nativeAd);
                }
                listener.onAdsLoaded(ads);
            }

            @Override
            public void onAdError(AdError adError) {
                // Ad error callback
            }
        });

        nam.loadAds();
    }

    /**
     * The null checks let this run even if init never created the banner or the interstitial.
     */
    public void release() {
        if (mFacebookAdView != null) {
            mFacebookAdView.destroy();
        }
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
        }
    }

    /**
     * When no ad is ready, this starts a load so that a later call may succeed, and returns false
     * now.
     */
    public boolean showInterstitialAd() {
        if (mFacebookInterstitialAd.isAdLoaded()) {
            mFacebookInterstitialAd.show();
            return true;
        } else {
            mFacebookInterstitialAd.loadAd();
            return false;
        }
    }
}
