/*
 * Wraps the AdMob SDK for one screen. init stores the context and listener, loads a banner into
 * the adViewBanner view when the banner type is 0, and creates and loads an interstitial that
 * reloads itself after every close. loadNativeAds collects unified native ads into a list kept
 * across calls and hands it to the latest native listener once the loader stops loading;
 * inflateNativeAd fills a native layout from one such ad. init must run before loadNativeAds or
 * showInterstitialAd, because it creates the list, context and interstitial they use.
 */
package com.ixterix.collectiongamesaction.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterix.collectiongamesaction.R;
import com.ixterix.collectiongamesaction.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class AdmobAdsController {

    private final String TAG = "AdmobAdsController";

    private Context mContext;

    /**
     * The ad to load.
     */
    private InterstitialAd mAdmobInterstitialAd;

    private MyAdsListener mAdsListener;

    /**
     * Created in init and reused by every loadNativeAds call. The same list object is passed to
     * listeners and is cleared at the start of the next request.
     */
    private List<Object> mNativeAdsList;

    private AdView mAdView;

    public static void inflateNativeAd(Context context, UnifiedNativeAd nativeAd,
                                       UnifiedNativeAdView adView) {
        // Expects adView to contain all five native views by these ids.
        ImageView nativeIconView = (ImageView) adView.findViewById(R.id.native_icon_view);
        TextView nativeTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeSponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        TextView nativeSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdCallToAction.setText(nativeAd.getCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeTitle.setText(nativeAd.getHeadline());
        nativeSponsoredLabel.setText(nativeAd.getAdvertiser());
        nativeSocialContext.setText(nativeAd.getBody());
        // If the ad has no images, get(0) throws and the exception is swallowed, so the icon keeps
        // whatever it showed before. The text fields are already set at this point.
        try {
            nativeIconView.setImageDrawable(((NativeAd.Image) nativeAd.getImages().get(0)).getDrawable());
        } catch (Exception e) {
        }
        adView.setNativeAd(nativeAd);
    }

    public void init(Context context, Activity activity, View banner_container, final MyAdsListener listener) {
        mContext = context;
        mAdsListener = listener;

        mNativeAdsList = new ArrayList<>();

        // Without a given container the whole window is searched, so the banner view must be
        // somewhere in the activity's layout.
        if (banner_container == null) {
            banner_container = activity.getWindow().getDecorView();
        }
        if (Utils.getBannerAdType() == 0) {
            // banner
            mAdView = (AdView) banner_container.findViewById(R.id.adViewBanner);
            // A layout without adViewBanner simply gets no banner; the interstitial is still set
            // up.
            if (mAdView != null) {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("8234C08265xxxxxxxxxxxx8E32BEF7D9").build();
                mAdView.loadAd(adRequest);
                mAdView.setVisibility(View.VISIBLE);
            }
        }

        // inter ads
        mAdmobInterstitialAd = new InterstitialAd(mContext);
        mAdmobInterstitialAd.setAdUnitId(mContext.getResources().getString(R.string.admob_inter_id));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("8234C08265xxxxxxxxxxxx8E32BEF7D9").build();

        mAdmobInterstitialAd.loadAd(adRequest);
        // onAdClosed notifies the listener first and then requests a fresh ad, so a later show can
        // find one ready.
        mAdmobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                if (mAdsListener != null) {
                    mAdsListener.onAdClosed();
                }
                mAdmobInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("8234C08265xxxxxxxxxxxx8E32BEF7D9").build());
            }
        });
    }

    /**
     * The loader is built once and reused; its callback hands each result to the listener of the
     * latest call.
     */
    void loadNativeAds(int num, final MyNativeAdsListener listener) {
        mNativeAdsListener = listener;
        AdLoader.Builder builder = new AdLoader.Builder(mContext, mContext.getResources().getString(R.string.admob_native_id));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // A multi-ad request fires this callback once per ad. The list is passed on only
                // when isLoading has turned false, so num 3 with three successes normally gives
                // three adds and one onAdsLoaded call.
                mNativeAdsList.add(unifiedNativeAd);
                if (!mAdLoader.isLoading()) {
                    mNativeAdsListener.onAdsLoaded(mNativeAdsList);
                }
            }
        });

        if (mAdLoader == null) {
            mAdLoader = builder
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Failures are only logged and the native listener is not called, so a
                            // caller waiting for ads gets no answer.
                            Log.d(TAG, "failed to load Ad");
                        }
                    })
                    .build();

        }

        // Cleared before each request, which also empties the list that an earlier listener was
        // given.
        mNativeAdsList.clear();
        // Caps the request at five. For example, num 8 requests 5, while 5 or less is passed as
        // given.
        if (num > 5) {
            num = 5;
        }
        mAdLoader.loadAds(new AdRequest.Builder().build(), num);
    }

    private AdLoader mAdLoader;

    private MyNativeAdsListener mNativeAdsListener;


    /**
     * Destroys only the banner; the interstitial is left as it is.
     */
    void release() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * When no ad is ready this returns false without requesting one; new loads start only in init
     * and onAdClosed.
     */
    boolean showInterstitialAd() {
        if (mAdmobInterstitialAd.isLoaded()) {
            mAdmobInterstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

}
