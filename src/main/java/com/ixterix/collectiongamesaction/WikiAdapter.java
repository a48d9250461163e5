/*
 * Backs a list of ROM entries with native ad views placed at a fixed slot in every interval of
 * positions. Entries arrive as JSON through addRoms and are held twice: mOrigWikiList keeps all of
 * them, while mWikiList is the copy that searchRom filters and resetList reseeds. Ads arrive one
 * at a time through addNativeAd into mAdViews. getCount and getView translate list positions into
 * indices of the two lists. Row icons carry the entry index as their tag, so the shared play and
 * like listeners can resolve the entry through getWikiInfo.
 */
package com.ixterix.collectiongamesaction;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixterix.collectiongamesaction.ads.AdmobAdsController;
import com.ixterix.collectiongamesaction.ads.AppLovinAdsController;
import com.ixterix.collectiongamesaction.ads.FacebookAdsController;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class WikiAdapter extends BaseAdapter {
    private final String TAG = "WikiAdapter";
    /**
     * Holds the entries currently shown, possibly filtered; getView and getWikiInfo index into it.
     */
    private List<WikiInfo> mWikiList;
    /**
     * Holds every loaded entry; searchRom filters from this list.
     */
    private List<WikiInfo> mOrigWikiList;
    /**
     * Holds ad views in arrival order; index k fills the ad slot of the k-th interval of
     * positions.
     */
    private List<View> mAdViews;

    private LayoutInflater inflater;
    private Context mContext;
    private View.OnClickListener mOnPlayClickListener;
    private View.OnClickListener mOnLikeClickListener;
    private WikiInfo mDefaultGame;
    /**
     * Number of list positions per ad interval, read from the rom_list_ads_int resource.
     */
    private int nativeAdsInterval;
    /**
     * Offset of the ad slot inside each interval; with an interval of 5, ads sit at positions 2, 7
     * and 12.
     */
    private int nativeAdIndex = 2;


    private class ViewHolder {
        private TextView text_title;
        private ImageView item_icon;
        private ImageView item_play;
        private ImageView item_like;
        private TextView sub_text;
    }

    private void addAdmobNativeAd(UnifiedNativeAd nativeAd) {
        UnifiedNativeAdView adViewToAdd = (UnifiedNativeAdView) inflater.inflate(R.layout.native_admob_ads_item_layout, null);
        AdmobAdsController.inflateNativeAd(mContext, nativeAd, adViewToAdd);
        mAdViews.add(adViewToAdd);
    }

    private void addFacebookNativeAd(NativeAd nativeAd) {
        View fb_view = inflater.inflate(R.layout.native_facebook_ads_item_layout, null);
        // Detaches the ad from any earlier view before binding it to the new layout.
        nativeAd.unregisterView();
        FacebookAdsController.inflateNativeAd(mContext, nativeAd, fb_view);
        mAdViews.add(fb_view);
    }

    private void addAppLovinNativeAd(AppLovinNativeAd nativeAd) {
        View appLovinView = inflater.inflate(R.layout.native_applovin_ads_item_layout, null);
        AppLovinAdsController.inflateNativeAd(mContext, nativeAd, appLovinView);
        mAdViews.add(appLovinView);
    }

    /**
     * The object must be of the SDK type that Utils.getNativeAdType currently selects, because it
     * is cast unchecked. The inflater is created here because an ad may arrive before getView has
     * run.
     */
    void addNativeAd(Object nativeAd) {
        if (nativeAd == null) return;
        if (inflater == null) {
            inflater = LayoutInflater.from(mContext);
        }
        switch (Utils.getNativeAdType()) {
            case 0: {
                addAdmobNativeAd((UnifiedNativeAd)nativeAd);
                break;
            }
            case 1: {
                addFacebookNativeAd((NativeAd)nativeAd);
                break;
            }
            case 2: {
                addAppLovinNativeAd((AppLovinNativeAd)nativeAd);
                break;
            }
            
        }

        notifyDataSetChanged();
    }

    /**
     * Each array element is appended to both lists, even while a search filter is active. An empty
     * string returns with no refresh. On malformed input, elements parsed before the error are
     * kept and the list still refreshes.
     */
    void addRoms(String json) {
        if (json.equals("")) {
            return;
        }

        try {
            JsonParser jsonParser = new JsonParser();
            JsonArray wikis = jsonParser.parse(json).getAsJsonArray();
            Log.d(TAG, "add " + wikis.size() + " roms");
            Gson gson = new Gson();

            for (JsonElement element : wikis) {
                WikiInfo wikiInfo = gson.fromJson(element, WikiInfo.class);
                mWikiList.add(wikiInfo);
                mOrigWikiList.add(wikiInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the default game entry from string resources; resetList restores it as the only
     * entry.
     */
    WikiAdapter(Context context, View.OnClickListener onPlayClickListener, View.OnClickListener onLikeClickListener) {
        mContext = context;
        mOnPlayClickListener = onPlayClickListener;
        mOnLikeClickListener = onLikeClickListener;

        mWikiList = new ArrayList<>();
        mOrigWikiList = new ArrayList<>();

        mDefaultGame = new WikiInfo();
        mDefaultGame.setTitle(mContext.getResources().getString(R.string.default_game_title));
        mDefaultGame.setGameType(mContext.getResources().getString(R.string.default_game_type));
        mDefaultGame.setGameName(mContext.getResources().getString(R.string.default_game_name));
        mDefaultGame.setIconUrl(mContext.getResources().getString(R.string.default_icon_url));

        mAdViews = new ArrayList<>();

        nativeAdsInterval = Integer.parseInt(mContext.getResources().getString(R.string.rom_list_ads_int));
        
    }

    @Override
    public int getCount() {
        int curAdsNum = mWikiList.size() / nativeAdsInterval + 1;
        if (mWikiList.size() < nativeAdIndex) {
            return mWikiList.size();
        } else {
            if (mAdViews.size() > curAdsNum) {
                return mWikiList.size() + curAdsNum;
            } else {
                return mWikiList.size() + mAdViews.size();
            }
        }
    }

    @Override
    public Object getItem(int position) {

        if (position % nativeAdsInterval == nativeAdIndex) {
            if (position / nativeAdsInterval >= mAdViews.size()) {
                return mWikiList.get(position);
            } else {
                return mAdViews.get(position / nativeAdsInterval);
            }
        } else {
            return mWikiList.get(position);
        }
    }

    /**
     * Entries divided by the interval, with a minimum of 1: 12 entries with an interval of 5 give
     * 2, and 3 entries give 1.
     */
    int getMaxAdsNum() {
        int iCount = mWikiList.size() / nativeAdsInterval;
        if (iCount == 0) {
            iCount = 1;
        }
        return iCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With an interval of 5 and two ads, position 7 is slot 2 of interval 1 and returns
        // mAdViews.get(1). Position 8 maps to entry 8 - 1 - 1 = 6, because positions 2 and 7 hold
        // ads.
        int adsPos = position / nativeAdsInterval;
        int positionIndex = position % nativeAdsInterval;
        int curPos = 0;

        if (positionIndex == nativeAdIndex && mAdViews.size() > adsPos) {
            return mAdViews.get(adsPos);
        } else {
            // Shift the list position back by the number of ads shown before it
            if (adsPos > mAdViews.size()) {
                curPos = position - mAdViews.size();
            } else {
                curPos = position - adsPos;
            }
            // A position past the ad slot in its own interval also skips that slot's ad, when an
            // ad fills that slot.
            if (positionIndex >= nativeAdIndex && mAdViews.size() > adsPos) {
                curPos--;
            }

            // When there are no entries at all, the first ad view is returned instead of a row.
            if (mWikiList.size() == 0) {
                return mAdViews.get(0);
            }
            Log.d(TAG, "ADTEST position:" + curPos);
        }

        ViewHolder holder;
        View view = null;
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.wiki_item_layout, null, true);

            holder.text_title = view.findViewById(R.id.title);
            holder.item_play = view.findViewById(R.id.item_play);
            holder.item_icon = view.findViewById(R.id.item_icon);
            holder.sub_text = view.findViewById(R.id.sub_text);
            holder.item_like = view.findViewById(R.id.item_like);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // When the recycled view carries no tag, holder is null, so a fresh row layout is inflated
        // rather than reusing that view.
        if (holder == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.wiki_item_layout, null, true);
            holder.text_title = view.findViewById(R.id.title);
            holder.item_play = view.findViewById(R.id.item_play);
            holder.item_icon = view.findViewById(R.id.item_icon);
            holder.sub_text = view.findViewById(R.id.sub_text);
            holder.item_like = view.findViewById(R.id.item_like);

            view.setTag(holder);
        }
        WikiInfo item = mWikiList.get(curPos);

        final String title = item.getTitle();

        final String subText = item.getSubText();
        final String iconUrl = item.getIconUrl();
        final String gameType = item.getGameType();
        // The joystick2 icon marks a game that can start now, because its ROM file exists or it is
        // the default game; joystick1 marks one not yet downloaded.
        if (Utils.checkRomExist(item.getGameName()) || gameType.equals(mContext.getResources().getString(R.string.default_game_type))) {
            Log.d(TAG, "rom downloaded");
            holder.item_play.setImageResource(R.drawable.joystick2);
        } else {
            Log.d(TAG, "rom not download");
            holder.item_play.setImageResource(R.drawable.joystick1);
        }

        holder.text_title.setText(title);
        // The tag is the index into mWikiList rather than the list position, so it can be passed
        // straight to getWikiInfo.
        holder.item_play.setTag(curPos);
        holder.sub_text.setText(subText);

        int imgtype = R.drawable.default_rom;

        // default_rom is shown while the icon loads and stays if loading fails.
        RequestOptions options = new RequestOptions()
                .error(imgtype)
                .placeholder(imgtype);

        Glide.with(mContext).load(iconUrl).apply(options).into(holder.item_icon);

        if (mOnPlayClickListener != null) {
            holder.item_play.setOnClickListener(mOnPlayClickListener);
        }


        holder.item_like.setTag(curPos);
        // The like icon shows whether FavouriteGameManager already holds this entry.
        if (FavouriteGameManager.getInstance().contains(item)) {
            holder.item_like.setImageResource(R.drawable.like_sel);
        } else {
            holder.item_like.setImageResource(R.drawable.like);
        }

        if (mOnLikeClickListener != null) {
            holder.item_like.setOnClickListener(mOnLikeClickListener);
        }

        return view;
    }


    WikiInfo getWikiInfo(int position) {
        return mWikiList.get(position);
    }

    /**
     * Both lists are reduced to the default game; ad views are kept.
     */
    void resetList() {
        mWikiList.clear();
        mOrigWikiList.clear();

        mWikiList.add(mDefaultGame);
        mOrigWikiList.add(mDefaultGame);

        notifyDataSetChanged();
    }

    /**
     * Titles are matched case-insensitively by substring across all loaded entries, so an empty
     * keyword restores the full list; ad views are untouched.
     */
    void searchRom(String keyword) {
        mWikiList.clear();
        for (WikiInfo wiki : mOrigWikiList) {
            String title = wiki.getTitle().toLowerCase();
            if (title.contains(keyword.toLowerCase())) {
                Log.d(TAG, "search " + keyword +" from " + title);
                mWikiList.add(wiki);
            }
        }
        notifyDataSetChanged();
    }
}
