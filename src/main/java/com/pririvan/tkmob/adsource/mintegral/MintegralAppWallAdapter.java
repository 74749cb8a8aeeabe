/*
 * Loads a batch of Mintegral native campaigns and renders them into app-wall layouts in several
 * styles. setListener starts a request through a new MBNativeHandler, and adListener stores the
 * returned campaigns and reports success or failure to the stored AdLoadCallback. Each rendering
 * method first checks isReady, which needs both a handler and a non-empty campaign list. Each
 * method then inflates rows for all campaigns or for randomly chosen ones, and registers a
 * clickable view with the handler. Shared state across calls includes remainingPositions, which
 * drives refreshAd's rotation, and installedNames, which loadAdForPlacement fills so that a later
 * addAdView skips those apps.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.AdLoadCallback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.api.AppWallAdapter;
import com.pririvan.tkmob.core.api.ScrollListAdapter;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.core.view.NiceImageView;
import com.pririvan.tkmob.core.view.SmoothScrollLayout;
import com.mbridge.msdk.nativex.view.MBMediaView;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.NativeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MintegralAppWallAdapter extends AppWallAdapter {
    private Bundle loadParams;
    private List<Campaign> campaigns;
    private AdLoadCallback loadListener;
    private String unitId;
    private MBNativeHandler nativeHandler;
    /**
     * Set from MBNativeHandler.load() in setListener and cleared by both load callbacks; isEnabled
     * returns it.
     */
    private volatile boolean loading = false;
    /**
     * Holds no app names: onAdLoaded fills it with one MintegralHelper.sourceName entry per
     * campaign, and getImageUrls returns it.
     */
    private List<String> appNames;
    /**
     * Campaign indices that refreshAd has not yet shown in the current cycle; refilled with every
     * index once it is empty.
     */
    private List<Integer> remainingPositions = new ArrayList<>();
    /**
     * App names added by the last loadAdForPlacement call. addAdView skips these names.
     */
    private List<String> installedNames = new ArrayList<>();
    /**
     * Indices picked by the most recent getAdCount call, cleared at the start of each call.
     */
    List<Integer> shownPositions = new ArrayList<>();


    public MintegralAppWallAdapter(Bundle loadParams) {
        this.loadParams = loadParams;
    }

    /**
     * Clears the handler's video cache before releasing it, then nulls the field so isReady is
     * false until setListener builds a new handler.
     */
    private void releaseHandler() {
        if(nativeHandler != null) {
            nativeHandler.clearVideoCache();
            nativeHandler.release();
            nativeHandler = null;
        }
    }

    // Adds the games that were not shown by the last search
    @Override
    public boolean addAdView(Context context, LinearLayout contentView) {
        if (!isReady()) {
            Logger.warn("MintegralAppWallNativeAdapter, installSearchGameWithStr NativeAd not loaded");
            return false;
        }

        for (int i = 0; i < campaigns.size(); i++) {
            View adViewContainer = View.inflate(context, R.layout.item_game_app_wall, null);
            TextView mHeadline = adViewContainer.findViewById(R.id.headline);
            TextView mReason = adViewContainer.findViewById(R.id.body);
            RatingBar mRatingBar = adViewContainer.findViewById(R.id.rating_bar);
            NiceImageView mIcon = adViewContainer.findViewById(R.id.app_icon);
            Button btDown = adViewContainer.findViewById(R.id.call_to_action);

            Campaign nativeAd = campaigns.get(i);
            // Besides null campaigns, this skips campaigns with an empty name and any app the last
            // loadAdForPlacement call already added, so a search followed by addAdView lists each
            // app once.
            if (nativeAd == null || TextUtils.isEmpty(nativeAd.getAppName())
                    || installedNames.contains(nativeAd.getAppName())) {
                continue;
            }

            if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
                mIcon.setVisibility(View.INVISIBLE);
            } else {
                mIcon.setUrl(nativeAd.getIconUrl());
            }

            if (nativeAd.getAppName() == null) {
                mHeadline.setVisibility(View.INVISIBLE);
            } else {
                mHeadline.setVisibility(View.VISIBLE);
                mHeadline.setText(nativeAd.getAppName());
            }

            if (nativeAd.getAppDesc() == null) {
                mReason.setVisibility(View.INVISIBLE);
            } else {
                mReason.setVisibility(View.VISIBLE);
                mReason.setText(nativeAd.getAppDesc());
            }

            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating((float) nativeAd.getRating());
            // Only the call-to-action button is registered with the handler, not the whole row.
            nativeHandler.registerView(btDown, nativeAd);

            contentView.addView(adViewContainer);
        }

        // Returns true even when every campaign was skipped and no row was added.
        return true;
    }

    @Override
    public void release() {
        releaseHandler();
        // Also releases the SDK instance returned by MBridgeSDKFactory, not only this adapter's
        // handler.
        MBridgeSDKFactory.getMBridgeSDK().release();
        if (appNames != null) {
            appNames.clear();
        }
        loadListener = null;
        // With campaigns null, isReady is false, so every rendering method returns early until a
        // new load succeeds.
        campaigns = null;
    }

    @Override
    public String getName() {
        return MintegralHelper.sourceName;
    }

    @Override
    public List<String> getImageUrls() {
        // Holds one copy of the source name per loaded campaign rather than URLs; it is null until
        // setListener or onAdLoaded creates it.
        return appNames;
    }

    @Override
    public List<String> getTitles() {
        if (!isReady()) return null;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < campaigns.size(); i++) {
            // The size check runs before each campaign is examined, so at most five titles come
            // back. Only names of 5 to 20 characters qualify: a 4-letter or a 25-letter name is
            // skipped.
            if (titles.size() > 4) return titles;
            String title = campaigns.get(i).getAppName();
            if (!TextUtils.isEmpty(title) && title.length() <= 20 && title.length() >= 5) {
                titles.add(title);
            }
        }
        return titles;
    }

    @Override
    public boolean bindView(Context context, LinearLayout contentView) {
        if (!isReady()) {
            Logger.warn("MintegralAppWallNativeAdapter, installGameVertical NativeAd not loaded");
            return false;
        }

        for (int i = 0; i < campaigns.size(); i++) {
            View adViewContainer = View.inflate(context, R.layout.item_game_app_wall, null);
            TextView mHeadline = adViewContainer.findViewById(R.id.headline);
            TextView mReason = adViewContainer.findViewById(R.id.body);
            RatingBar mRatingBar = adViewContainer.findViewById(R.id.rating_bar);
            NiceImageView mIcon = adViewContainer.findViewById(R.id.app_icon);
            Button btDown = adViewContainer.findViewById(R.id.call_to_action);

            Campaign nativeAd = campaigns.get(i);
            // Renders every non-null campaign with no name filter and no check against
            // installedNames, so it can repeat apps that loadAdForPlacement showed.
            if (nativeAd == null) {
                continue;
            }

            if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
                mIcon.setVisibility(View.INVISIBLE);
            } else {
                mIcon.setUrl(nativeAd.getIconUrl());
            }

            if (nativeAd.getAppName() == null) {
                mHeadline.setVisibility(View.INVISIBLE);
            } else {
                mHeadline.setVisibility(View.VISIBLE);
                mHeadline.setText(nativeAd.getAppName());
            }

            if (nativeAd.getAppDesc() == null) {
                mReason.setVisibility(View.INVISIBLE);
            } else {
                mReason.setVisibility(View.VISIBLE);
                mReason.setText(nativeAd.getAppDesc());
            }

            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating((float) nativeAd.getRating());
            nativeHandler.registerView(btDown, nativeAd);

            contentView.addView(adViewContainer);
        }

        return true;
    }

    @Override
    public int getAdCount(Context context, LinearLayout contentView, int count) {
        // Returns 0 without touching contentView when nothing is loaded.
        if (!isReady()) return 0;
        // Capped at the number of non-null campaigns. For example, 10 campaigns and count 3 give
        // three distinct random rows.
        int nonNullCount = 0;
        for (Campaign c : campaigns) {
            if (c != null) nonNullCount++;
        }
        int requestCount = Math.min(nonNullCount, count);
        shownPositions.clear();

        int success = 0;
        // The loop ends because requestCount never exceeds the number of non-null campaigns, so
        // enough distinct non-null indices exist. A repeated or null pick just draws again without
        // counting.
        while (success < requestCount) {
            int randPos = TkMobUtils.randomInt(0, campaigns.size() - 1);
            if (shownPositions.contains(randPos)) {
                continue;
            }
            Campaign mData = campaigns.get(randPos);
            if (mData == null) {
                continue;
            }
            shownPositions.add(randPos);
            success ++;

            View adViewContainer;
            adViewContainer = View.inflate(context, R.layout.item_game_app_wall_native_mitegral, null);
            TextView mTitle = adViewContainer.findViewById(R.id.title);
            ImageView mIcon = adViewContainer.findViewById(R.id.app_icon);
            MBMediaView mediaContainer = adViewContainer.findViewById(R.id.media_container);
            TextView mHeadline = adViewContainer.findViewById(R.id.headline);
            TextView desc = adViewContainer.findViewById(R.id.body);
            TextView action = adViewContainer.findViewById(R.id.call_to_action);

            // With a single row the title view is hidden.
            if (requestCount == 1) {
                mTitle.setVisibility(View.GONE);
            }

            // Full screen, screen changes and sound are switched off on the media view before the
            // campaign is attached.
            mediaContainer.setIsAllowFullScreen(false);
            mediaContainer.setAllowScreenChange(false);
            mediaContainer.setSoundIndicatorVisibility(false);
            mediaContainer.setVideoSoundOnOff(false);
            mediaContainer.setNativeAd(mData);

            if (TextUtils.isEmpty(mData.getIconUrl())) {
                mIcon.setVisibility(View.INVISIBLE);
            } else {
                ImageLoader.loadImage(mData.getIconUrl(), mIcon);
            }

            if (mData.getAppName() == null) {
                mHeadline.setVisibility(View.INVISIBLE);
            } else {
                mHeadline.setVisibility(View.VISIBLE);
                mHeadline.setText(mData.getAppName());
            }

            if (mData.getAppDesc() == null) {
                desc.setVisibility(View.INVISIBLE);
            } else {
                desc.setVisibility(View.VISIBLE);
                desc.setText(mData.getAppDesc());
            }

            nativeHandler.registerView(action, mData);

            contentView.addView(adViewContainer);
        }

        // Equals the number of rows added, since the loop runs until success reaches requestCount.
        return requestCount;
    }

    @Override
    public boolean loadAd(Context context, LinearLayout contentView) {
        if (!isReady()) {
            Logger.warn("MintegralAppWallNativeAdapter,installHorizontal  NativeAd not loaded");
            return false;
        }

        for (int i = 0; i < campaigns.size(); i++) {
            View adViewContainer;
            adViewContainer = View.inflate(context, R.layout.item_app_wall_horizontal, null);
            TextView mHeadline = adViewContainer.findViewById(R.id.headline);
            NiceImageView mIcon = adViewContainer.findViewById(R.id.app_icon);

            Campaign mData = campaigns.get(i);
            // A null campaign ends the method with false at that point, and any rows already added
            // stay in contentView.
            if (mData == null) {
                return false;
            }

            if (TextUtils.isEmpty(mData.getIconUrl())) {
                mIcon.setVisibility(View.INVISIBLE);
            } else {
                mIcon.setUrl(mData.getIconUrl());
            }

            if (mData.getAppName() == null) {
                mHeadline.setVisibility(View.INVISIBLE);
            } else {
                mHeadline.setVisibility(View.VISIBLE);
                mHeadline.setText(mData.getAppName());
            }

            // In this layout the whole row is registered as the click target, not a button.
            nativeHandler.registerView(adViewContainer, mData);

            contentView.addView(adViewContainer);
        }

        return true;
    }

    @Override
    public boolean showAd(Context context, boolean isFirstShow, LinearLayout contentView) {
        if (!isReady()) {
            return false;
        }

        // Needs at least seven campaigns; with six or fewer nothing is added and false is
        // returned.
        if (campaigns.size() <= 6) {
            return false;
        }

        View adViewContainer;

        // The first scroll block uses the stroked layout with a title, and later blocks use the
        // layout without a stroke.
        if (isFirstShow) {
            adViewContainer = View.inflate(context, R.layout.game_categories_scroll_ad_stoke_item, null);
            TextView title = adViewContainer.findViewById(R.id.title);
            title.setText(R.string.mit_game_title);
        } else {
            adViewContainer = View.inflate(context, R.layout.game_categories_scroll_ad_no_stoke_item, null);
        }

        adViewContainer.setTag(MintegralHelper.sourceName);
        // The container is added before the adapter is looked up, so it stays in contentView even
        // when the layout has no ScrollListAdapter.
        contentView.addView(adViewContainer);

        SmoothScrollLayout mListView = adViewContainer.findViewById(R.id.top_smooth_scroll_layout);

        ScrollListAdapter adapter = (ScrollListAdapter) mListView.getAdapter();
        // The campaigns reach the scroll list, and the delayed scroll message is sent, only when
        // the layout's adapter exists; the method returns true either way.
        if (adapter != null) {
            adapter.setMintegralList(campaigns);
            mListView.sendEmptyMessageDelayed();
        }

        return true;
    }

    @Override
    public boolean loadAdForPlacement(Context context, String placement, LinearLayout contentView) {
        if (!isReady()) {
            Logger.warn("MintegralAppWallNativeAdapter, installSearchGameWithStr NativeAd not loaded");
            return false;
        }
        // Reset so it holds only the matches of this search, which addAdView then excludes.
        installedNames.clear();
        for (int i = 0; i < campaigns.size(); i++) {
            View adViewContainer;

            adViewContainer = View.inflate(context, R.layout.item_game_app_wall, null);
            TextView mHeadline = adViewContainer.findViewById(R.id.headline);
            TextView mReason = adViewContainer.findViewById(R.id.body);
            RatingBar mRatingBar = adViewContainer.findViewById(R.id.rating_bar);
            NiceImageView mIcon = adViewContainer.findViewById(R.id.app_icon);
            Button btDown = adViewContainer.findViewById(R.id.call_to_action);

            Campaign nativeAd = campaigns.get(i);
            if (nativeAd == null || TextUtils.isEmpty(nativeAd.getAppName())) {
                continue;
            }
            String text = nativeAd.getAppName().toLowerCase();

            // This is a case-insensitive substring test: the placement "race" matches an app named
            // "Car Racing".
            if (!text.contains(placement.toLowerCase())) {
                continue;
            }

            // This counts every child of contentView, including rows added before the call. Once
            // the count reaches defaultAdCount, the method returns without adding the current
            // match.
            if (contentView.getChildCount() >= AppWallNativeAd.defaultAdCount) {
                return true;
            } else if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
                mIcon.setVisibility(View.INVISIBLE);
            } else {
                mIcon.setUrl(nativeAd.getIconUrl());
            }


            if (nativeAd.getAppName() == null) {
                mHeadline.setVisibility(View.INVISIBLE);
            } else {
                mHeadline.setVisibility(View.VISIBLE);
                mHeadline.setText(nativeAd.getAppName());
            }

            if (nativeAd.getAppDesc() == null) {
                mReason.setVisibility(View.INVISIBLE);
            } else {
                mReason.setVisibility(View.VISIBLE);
                mReason.setText(nativeAd.getAppDesc());
            }

            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating((float) nativeAd.getRating());
            // Recorded before the row is added, so addAdView skips this app.
            installedNames.add(nativeAd.getAppName());
            nativeHandler.registerView(btDown, nativeAd);


            contentView.addView(adViewContainer);
        }

        // Returns true whether or not any campaign matched.
        return true;
    }

    @Override
    public boolean refreshAd(Context context, LinearLayout contentView) {
        if (!isReady()) {
            Logger.warn("MintegralAppWallNativeAdapter, installVertical NativeAd not loaded");
            return false;
        }
        View adViewContainer;


        adViewContainer = View.inflate(context, R.layout.item_app_wall, null);
        TextView mHeadline = adViewContainer.findViewById(R.id.headline);
        TextView mReason = adViewContainer.findViewById(R.id.body);
        RatingBar mRatingBar = adViewContainer.findViewById(R.id.rating_bar);
        NiceImageView mIcon = adViewContainer.findViewById(R.id.app_icon);
        Button btDown = adViewContainer.findViewById(R.id.call_to_action);

        // On the first call, or once every index has been used, the pool is refilled with 0 to
        // campaigns.size()-1, so each campaign comes up once per cycle before any repeats.
        if (remainingPositions.size() == 0) {
            for (int i = 0; i < campaigns.size(); i++) {
                remainingPositions.add(i);
            }
        }
        // random indexes into remainingPositions, not into campaigns.
        int random = TkMobUtils.randomInt(0, remainingPositions.size()-1);
        Logger.debug("MintegralAppWallNativeAdapter, random: " + random);
        int pos = remainingPositions.get(random);
        Logger.debug("MintegralAppWallNativeAdapter, pos: " + pos);
        // Because random is an int, List.remove(int) drops the entry at that position, not the
        // matching value. For example, with pool [0, 3, 4] and random 1, pos is 3 and the pool
        // becomes [0, 4].
        remainingPositions.remove(random);
        // The pool is not rebuilt when a new load replaces campaigns, so an index left from a
        // longer earlier list can exceed the current one. Such a pick is already removed, and the
        // call returns false.
        if (pos >= campaigns.size()) {
            Logger.error("MintegralAppWallNativeAdapter, pos < mAdData.size");
            return false;
        }
        Campaign nativeAd = campaigns.get(pos);
        // The index is already consumed, so a null campaign is not retried in this cycle.
        if (nativeAd == null) {
            return false;
        }

        if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
            mIcon.setVisibility(View.INVISIBLE);
        } else {
            mIcon.setUrl(nativeAd.getIconUrl());
        }

        if (nativeAd.getAppName() == null) {
            mHeadline.setVisibility(View.INVISIBLE);
        } else {
            mHeadline.setVisibility(View.VISIBLE);
            mHeadline.setText(nativeAd.getAppName());
        }

        if (nativeAd.getAppDesc() == null) {
            mReason.setVisibility(View.INVISIBLE);
        } else {
            mReason.setVisibility(View.VISIBLE);
            mReason.setText(nativeAd.getAppDesc());
        }

        mRatingBar.setVisibility(View.VISIBLE);
        mRatingBar.setRating((float) nativeAd.getRating());
        nativeHandler.registerView(btDown, nativeAd);

        contentView.addView(adViewContainer);

        return true;
    }


    /**
     * Callbacks for the handler built in setListener; they clear loading and decide what
     * campaigns, and so isReady, hold.
     */
    private NativeListener.NativeAdListener adListener = new NativeListener.NativeAdListener() {

        @Override
        public void onAdLoaded(List<Campaign> list, int template) {
            Logger.debug("MintegralAppWallNativeAdapter, onAdLoaded list: " + list);
            loading = false;
            // A null or empty result leaves the previous campaigns in place and reports "no fill".
            // Only a non-empty list replaces them.
            if (list != null && list.size() > 0) {
                // The SDK's list is stored by reference, and remainingPositions and shownPositions
                // are not reset here.
                campaigns = list;
                Logger.debug("MintegralAppWallNativeAdapter, mAdData size: " + campaigns.size());

                appNames = new ArrayList<>();
                for (int x=0; x < campaigns.size(); x++) {
                    appNames.add(MintegralHelper.sourceName);
                }

                if (loadListener != null) {
                    loadListener.onAdLoadSuccess(MintegralHelper.sourceName);
                }
            } else {
                Logger.debug("MintegralAppWallNativeAdapter, mAdData size is null");
                if (loadListener != null) {
                    loadListener.onAdLoadFailure(MintegralHelper.sourceName, "no fill");
                }
            }
        }

        @Override
        public void onAdLoadError(String message) {
            // Errors leave campaigns unchanged, so content from an earlier successful load can
            // still be rendered.
            loading = false;
            Logger.error("MintegralAppWallNativeAdapter, onAdLoadError: " + message );
            if (loadListener != null) {
                loadListener.onAdLoadFailure(MintegralHelper.sourceName, message);
            }
        }

        // Click, frame and impression events are only logged.
        @Override
        public void onAdClick(Campaign campaign) {
            Logger.debug("MintegralAppWallNativeAdapter, onAdClick");
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            Logger.debug("MintegralAppWallNativeAdapter, onAdFramesLoaded");
        }

        @Override
        public void onLoggingImpression(int type) {
            Logger.debug("MintegralAppWallNativeAdapter, onLoggingImpression");
        }
    };

    @Override
    public boolean isReady() {
        // Both checks matter: campaigns survive releaseHandler, and every rendering method calls
        // registerView on nativeHandler.
        return (nativeHandler != null && campaigns != null && campaigns.size() > 0);
    }

    @Override
    public void setListener(Context context, AdLoadCallback adLoadCallback) {
        // Starts a new load. loading is cleared first, so a call that fails validation leaves
        // isEnabled false.
        loading = false;
        if (loadParams == null) {
            Logger.error("MintegralAppWallNativeAdapter, native load params is null");
            return;
        }
        if (adLoadCallback == null) {
            Logger.error("MintegralAppWallNativeAdapter, native load listener is null");
            return;
        }

        // The SDK is initialized and the listener stored before the unit id is checked. With an
        // invalid unit id the listener stays stored, but no request is made.
        MintegralHelper.initSdk(context, loadParams);

        loadListener = adLoadCallback;

        // The unit id must yield at least two parts, and the first two go to getNativeProperties.
        String[] unitIdParts = MintegralHelper.getUnitIdParts(loadParams);
        if (unitIdParts != null && unitIdParts.length >= 2) {
            // The previous handler and its video cache are released before a new one is built;
            // campaigns from the earlier load are kept.
            releaseHandler();

            Map<String, Object> properties = MBNativeHandler
                    .getNativeProperties(unitIdParts[0], unitIdParts[1]);
            // Asks for 15 campaigns per request and turns video support off.
            properties.put("ad_num", 15);
            properties.put("videoSupport", false);
            if (appNames == null) {
                appNames = new ArrayList();
            } else {
                appNames.clear();
            }

            nativeHandler = new MBNativeHandler(properties, context);
            // Attached before load() so callbacks from this request reach adListener.
            nativeHandler.setAdListener(adListener);
            // loading takes the boolean that load() returns, and either load callback later resets
            // it to false.
            loading = nativeHandler.load();

            Logger.debug("MintegralAppWallNativeAdapter, load Ad");
        } else {
            Logger.error(" MintegralAppWallNativeAdapter, unitId is null");
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports whether a request is in flight, not whether ads are ready; isReady covers that.
        return loading;
    }
}
