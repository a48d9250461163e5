/*
 * Shows a searchable list of ROM entries fetched as JSON from a URL resource, and lets the user
 * play, download or favourite each entry. A network check gates the list fetch and shows the "more
 * game" image only when offline. The refresh button and the network check share one download
 * listener, coordinated through mCheckRomListFlag. A play click stores the game in mCurGame and
 * sets mStartGameFlag, so the game starts when the interstitial closes, or at once if no ad shows.
 * View updates from the download and network callbacks are posted through mHandler.
 */
package com.ixterix.collectiongamesaction;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixterix.collectiongamesaction.ads.AdsController;
import com.ixterix.collectiongamesaction.ads.MyAdsListener;
import com.ixterix.collectiongamesaction.ads.MyNativeAdsListener;
import com.github.ybq.android.spinkit.style.Circle;
import com.mancj.materialsearchbar.MaterialSearchBar;

import java.util.List;

public class WikiFragment extends Fragment {
    private static final String TAG = "WikiFragment";

    private Context mContext;
    private ListView mListView;
    /**
     * Bound to the looper of the thread that builds the fragment; every view change made from a
     * download or network callback is posted here.
     */
    private Handler mHandler = new Handler();
    private WikiAdapter mWikiAdapter;
    private ImageView refreshRomList;
    private ProgressBar mLoadRomListProgress;
    private MaterialSearchBar searchBar;
    /**
     * True while no ROM list has loaded and none is loading, so a successful network check
     * requests the list only then; a failed or empty response sets it again.
     */
    private boolean mCheckRomListFlag = true;

    /**
     * The game picked by the last play click, read later when the interstitial closes or when no
     * ad can be shown.
     */
    private GameInfo mCurGame;

    // ads
    private AdsController mAdsController;
    /**
     * Set after a game is launched from a closed interstitial, so the next onResume tries one more
     * interstitial without starting a game.
     */
    private boolean mShowAdFlag = false;
    /**
     * True only between a play click that waits on an ad and the close of that ad.
     */
    private boolean mStartGameFlag = false;

    private LinearLayout mLinearLayout;

    private ImageView moreGame;

    /**
     * Mutable pair reused for every play click rather than recreated.
     */
    private class GameInfo {
        String type;
        String name;
    }


    /**
     * Shared by all ROM downloads; the Cancel button is the only way to close it early.
     */
    private ProgressDialog progressDialog;


    public static WikiFragment newInstance() {
        return new WikiFragment();
    }

    public WikiFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_wiki, container, false);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.wiki_linear_layout);
        refreshRomList = (ImageView) view.findViewById(R.id.refresh);
        mListView = (ListView) view.findViewById(R.id.wiki_list);
        mWikiAdapter = new WikiAdapter(mContext, onPlayClickListener, onLikeClickListener);
        mListView.setAdapter(mWikiAdapter);

        // The horizontal style with max 100 matches the progress values fed in by downloadRom.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("Downloading");
        progressDialog.setMax(100);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadUtil.get().cancelDownload();
                    }
                });

        // Clears the flag first so a network check arriving meanwhile does not start a second
        // fetch of the same list.
        refreshRomList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckRomListFlag = false;
                setLoadRomListVisible(true);
                refreshRomList.setVisibility(View.GONE);
                DownloadUtil.get().getJsonList(getResources().getString(R.string.roms_url), mRomListDownloadListener);
            }
        });
        mLoadRomListProgress = (ProgressBar) view.findViewById(R.id.loading_romlist);
        Circle circle = new Circle();
        mLoadRomListProgress.setIndeterminateDrawable(circle);

        // init ads
        if (mAdsController != null) {
            mAdsController.release();
        }
        mAdsController = new AdsController(mContext, new AdsController.InitAvailableListener() {
            @Override
            public void available() {
                // Initialisation is posted through mHandler because the availability callback may
                // arrive off the UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdsController.init(mContext, getActivity(),
                                view,
                                new MyAdsListener() {
                                    @Override
                                    public void onAdClosed() {
                                        // Ads closed without a pending play click do not launch
                                        // anything.
                                        if (mStartGameFlag) {
                                            Utils.startGame(mContext, mCurGame.type, mCurGame.name);
                                            mStartGameFlag = false;
                                            mShowAdFlag = true;
                                        }
                                    }
                                });
                    }
                });

            }
        });
        moreGame = (ImageView) view.findViewById(R.id.image_more_game);
        moreGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is only visible after a failed check, so the toast reports that state
                // and a new check runs.
                Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show();
                checkNetwork();

            }
        });

        // reset list
        mWikiAdapter.resetList();
        mCheckRomListFlag = true;
        // check network
        checkNetwork();

        // init cur game
        mCurGame = new GameInfo();
        searchBar = (MaterialSearchBar) view.findViewById(R.id.searchBar);
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {
            @Override
            public void onSearchStateChanged(boolean enabled) {

            }

            @Override
            public void onSearchConfirmed(CharSequence text) {
                // Confirming filters the list and then hides the keyboard via the search bar's
                // window token.
                mWikiAdapter.searchRom(text.toString());
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            }

            @Override
            public void onButtonClicked(int buttonCode) {

            }
        });
        searchBar.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered on every keystroke, not only on confirm.
                mWikiAdapter.searchRom(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    private void checkNetwork() {
        // The availability result arrives as the Boolean passed to compareTo. When online, the
        // list is fetched if needed and the "more game" image is hidden. When offline, the image
        // is shown.
        Utils.isNetWorkAvailableOfGet(mContext, getResources().getString(R.string.check_network_url), new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean aBoolean) {
                if (aBoolean) {
                    // Skips the download once a list has loaded or is loading, so resuming does
                    // not append the same ROMs twice. The URL comes from mContext, since the
                    // fragment may be detached by the time this runs.
                    if (mCheckRomListFlag) {
                        mCheckRomListFlag = false;
                        setLoadRomListVisible(true);
                        DownloadUtil.get().getJsonList(mContext.getResources().getString(R.string.roms_url), mRomListDownloadListener);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            moreGame.setVisibility(View.GONE);
                            mLinearLayout.requestLayout();
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            moreGame.setVisibility(View.VISIBLE);
                            mLinearLayout.requestLayout();
                        }
                    });
                }
                return 0;
            }
        });
    }

    /**
     * Serves both the refresh button and checkNetwork. Success hides the spinner and the refresh
     * button; failure shows the refresh button instead.
     */
    private DownloadUtil.OnDownloadListener mRomListDownloadListener = new DownloadUtil.OnDownloadListener() {
        @Override
        public void onDownloadSuccess(final String data) {
            setLoadRomListVisible(false);
            setRefreshButtonVisible(false);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler thread. loadAds follows addRoms so getMaxAdsNum is read
                    // with the new ROMs already in the adapter.
                    mWikiAdapter.addRoms(data);
                    // An empty response sets the flag again, so the next successful network check
                    // fetches the list again.
                    if (data.equals("")) {
                        mCheckRomListFlag = true;
                    }
                    loadAds();
                }
            });
        }

        @Override
        public void onDownloading(int progress) {

        }

        @Override
        public void onDownloadFailed() {
            // Resetting the flag lets either the refresh button or the next successful network
            // check retry the fetch.
            mCheckRomListFlag = true;
            setLoadRomListVisible(false);
            setRefreshButtonVisible(true);
        }
    };

    /**
     * Asks for up to the adapter's maximum native-ad count, then appends each returned ad and
     * refreshes the list once.
     */
    private void loadAds() {
        // add native ads
        int maxNativeNum = mWikiAdapter.getMaxAdsNum();
        mAdsController.loadNativeAds(maxNativeNum, new MyNativeAdsListener() {
            @Override
            public void onAdsLoaded(List<Object> nativeAds) {
                for (Object item : nativeAds) {
                    mWikiAdapter.addNativeAd(item);
                }
                mWikiAdapter.notifyDataSetChanged();
            }
        });
    }


    private View.OnClickListener onLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag holds its adapter position; the cast unboxes it.
            int pos = (int) v.getTag();
            WikiInfo info = mWikiAdapter.getWikiInfo(pos);
            // Toggles membership and then redraws the list so the row shows its new favourite
            // state.
            if (FavouriteGameManager.getInstance().contains(info)) {
                FavouriteGameManager.getInstance().removeFavourite(info);
            } else {
                FavouriteGameManager.getInstance().addFavourite(info);
            }
            mWikiAdapter.notifyDataSetChanged();
        }
    };
    private View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared first so a download branch never leaves an earlier game to be started by a
            // later ad close.
            mCurGame.type = "";
            mCurGame.name = "";

            int pos = (int) v.getTag();
            WikiInfo info = mWikiAdapter.getWikiInfo(pos);
            // A ROM already on disk, or an entry of the default game type, can start directly;
            // anything else is downloaded first.
            if (Utils.checkRomExist(info.getGameName())
                    || info.getGameType().equals(mContext.getResources().getString(R.string.default_game_type))) {
                mCurGame.type = info.getGameType();
                mCurGame.name = info.getGameName();

                mStartGameFlag = true;
                // Passing true lets showInterstitialAd start the game itself when no ad can be
                // shown.
                showInterstitialAd(true);
            } else {
                progressDialog.show();
                // Reset after showing, so the bar does not keep the value from a previous
                // download.
                progressDialog.setProgress(0);
                downloadRom(info.getGameUrl(), info.getGameName());
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Rechecking here loads the list once a connection returns. mShowAdFlag, set after an
        // ad-launched game, brings one more interstitial on return, with isCanStart false so no
        // game restarts.
        checkNetwork();
        if (mShowAdFlag) {
            showInterstitialAd(false);
        }
    }

    @Override
    public void onDestroy() {
        if (mAdsController != null) {
            mAdsController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Downloads the ROM with two directory paths and the file name. On success the dialog closes,
     * a toast shows for 1000, and the adapter redraws so the row reflects the ROM now present. On
     * failure only the dialog closes.
     */
    void downloadRom(String url, final String name) {
        DownloadUtil.get().download(url, "/ALL_RAYQUAZA/downloads", "/ALL_RAYQUAZA/ROMS", name, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String path) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showMyToast(Toast.makeText(mContext, name + " download success!", Toast.LENGTH_LONG), 1000);
                        mWikiAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                // Applied directly, with values expected in 0 to 100 given setMax(100).
                progressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posted through mHandler so download callbacks on any thread can call it.
     */
    private void setLoadRomListVisible(final boolean visible) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mLoadRomListProgress.setVisibility(View.VISIBLE);
                } else {
                    mLoadRomListProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setRefreshButtonVisible(final boolean visible) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    refreshRomList.setVisibility(View.VISIBLE);
                } else {
                    refreshRomList.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * When no controller exists or it reports no ad shown, the game starts at once if isCanStart.
     * When an ad does show, the start waits for onAdClosed through mStartGameFlag. Either way
     * mShowAdFlag is cleared, so at most one extra interstitial follows an ad-launched game.
     */
    private void showInterstitialAd(boolean isCanStart) {
        if (mAdsController == null || (!mAdsController.showInterstitialAd())) {
            if (isCanStart) {
                Utils.startGame(mContext, mCurGame.type, mCurGame.name);
            }
        }
        mShowAdFlag = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
