/*
 * Loads Appnext native ads into a list and renders them as app-wall rows inside caller-supplied
 * LinearLayouts. setListener starts a load. The shared loadListener appends each arriving ad to
 * ads and reports success or failure to the stored callback. isReady gates every rendering method
 * on ads being non-null and non-empty. The rendering methods each inflate a layout per ad, fill
 * icon, headline, body and rating, and register a clickable view with the ad. Their selection
 * rules differ: all ads, a random subset, a theme filter, a capped count or a no-repeat random
 * pool. release destroys the ads and nulls the list, which turns every rendering method back into
 * a no-op.
 */
package com.pririvan.tkmob.adsource.appnext;

import AdListenerHolder.AdLoadCallback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.AdLoader;
import com.appnext.nativeads.MediaView;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.api.AppWallAdapter;
import com.pririvan.tkmob.core.api.ScrollListAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.core.view.NiceImageView;
import com.pririvan.tkmob.core.view.SmoothScrollLayout;

import java.util.ArrayList;
import java.util.List;

public class AppNextAppWallNativeAdapter extends AppWallAdapter {
    /**
     * Source of the unit id passed to AppnextHelper.getUnitId; if it is null, setListener logs and
     * returns without loading.
     */
    private Bundle loadParams;
    /**
     * Null before the first setListener and after release; an empty list means a load is running
     * with nothing arrived yet. isReady treats both cases as not ready.
     */
    private List<NativeAd> ads;
    /**
     * Set by setListener before the load starts and nulled by release, so callbacks that arrive
     * later find no one to tell.
     */
    private AdLoadCallback listener;
    /**
     * True from the start of a load until the first ad or the first error arrives; it is read only
     * through isEnabled. It is volatile so a write made by a callback is seen by readers on other
     * threads.
     */
    private volatile boolean loading = false;
    /**
     * Gets one network-name entry per loaded ad, so its size tracks ads until release clears it.
     */
    private List<String>adNames = new ArrayList<>();
    /**
     * No-repeat pool of indexes into ads, used only by refreshAd. Neither setListener nor release
     * resets it, so indexes can outlive the load that produced them.
     */
    private List<Integer> unusedPositions = new ArrayList<>();
    /**
     * Titles placed by the last loadAdForPlacement call; addAdView skips ads whose title is in
     * here, so calling loadAdForPlacement first keeps the two from showing the same ad.
     */
    private List<String> shownTitles = new ArrayList<>();
    /**
     * Scratch list for getAdCount, cleared at the start of each call so picks are distinct within
     * one call only.
     */
    List<Integer> pickedPositions = new ArrayList<>();

    public AppNextAppWallNativeAdapter(Bundle loadParams) {
        this.loadParams = loadParams;
    }

    /**
     * Shared by every load request. Results that arrive after release has set ads to null are
     * dropped, and the listener is not told.
     */
    private NativeAdListener loadListener = new NativeAdListener() {
        @Override
        public void onAdLoaded(NativeAd ad, AppnextAdCreativeType appnextAdCreativeType) {
            // ECPM, PPR and PPU are only logged here, never stored.
            Logger.debug("AppNextAppWallNativeAdapter, onAdLoaded ecpm: " + ad.getECPM()+" ,ppr: "+ad.getPPR()+" ,ppu: "+ad.getPPU());
            // Cleared on every arriving ad, so isEnabled turns false after the first one even if
            // more follow.
            loading = false;
            if (ads != null) {
                ads.add(ad);
                adNames.add(AppnextHelper.NETWORK_NAME);
                if (listener != null) {
                    listener.onAdLoadSuccess(AppnextHelper.NETWORK_NAME);
                }
            }
        }

        @Override
        public void onError(NativeAd nativeAd, AppnextError appnextError) {
            // Unlike onAdLoaded, this path does not check ads, so an error still reaches the
            // listener if one is set.
            Logger.error("AppNextAppWallNativeAdapter, onAdLoadError: " + appnextError.getErrorMessage());
            loading = false;
            if (listener != null) {
                listener.onAdLoadFailure(AppnextHelper.NETWORK_NAME, appnextError.getErrorMessage());
            }
        }
    };



    @Override
    public boolean addAdView(Context context, LinearLayout container) {
        // Rows are added to whatever the container already holds; nothing is removed first.
        if (!isReady()){
            Logger.warn("AppNextAppWallNativeAdapter, installSearchGameWithStr not loaded");
            return false;
        }
        for (int i = 0; i < ads.size(); i++) {

            // The row is inflated before the filter below, so rows for skipped ads are built and
            // then thrown away.
            View view = View.inflate(context, R.layout.item_appnext_game_app_wall, null);


            NativeAdView naView = view.findViewById(R.id.na_view);
            TextView headline = view.findViewById(R.id.headline);
            TextView body = view.findViewById(R.id.body);
            RatingBar ratingBar = view.findViewById(R.id.rating_bar);
            NiceImageView appIcon = view.findViewById(R.id.app_icon);
            Button callToAction = view.findViewById(R.id.call_to_action);
            NativeAd ad = ads.get(i);
            // Skips null ads, ads with an empty title, and ads already placed by
            // loadAdForPlacement. This method does not add to shownTitles itself, so calling it
            // twice adds the same rows again.
            if (ad != null && !TextUtils.isEmpty(ad.getAdTitle()) && !shownTitles.contains(ad.getAdTitle())) {
                if (ad.getIconURL() == null) {
                    appIcon.setVisibility(View.INVISIBLE);
                } else {
                    appIcon.setUrl(ad.getIconURL());
                }

                if (ad.getAdTitle() == null) {
                    headline.setVisibility(View.INVISIBLE);
                } else {
                    headline.setVisibility(View.VISIBLE);
                    headline.setText(ad.getAdTitle());
                }

                if (ad.getAdDescription() == null) {
                    body.setVisibility(View.INVISIBLE);
                } else {
                    body.setVisibility(View.VISIBLE);
                    body.setText(ad.getAdDescription());
                }

                // A store rating that is not a number makes Float.parseFloat throw, and the
                // exception leaves this method with the rows added so far still in the container.
                if (TextUtils.isEmpty(ad.getStoreRating())) {
                    ratingBar.setVisibility(View.INVISIBLE);
                } else {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating(Float.parseFloat(ad.getStoreRating()));
                }

                // Replaces any listener set earlier on this ad. The impression and click callbacks
                // only log.
                ad.setAdListener(new NativeAdListener(){
                    @Override
                    public void adImpression(NativeAd ad) {
                        Logger.debug("AppNextAppWallNativeAdapter, adImpression11");
                    }
                    @Override
                    public void onAdClicked(NativeAd ad) {
                        Logger.debug("AppNextAppWallNativeAdapter, onAdClick");
                    }
                });

                // Only the call-to-action button is made clickable here; loadAd instead registers
                // the whole row.
                ad.registerClickableViews(callToAction);
                ad.setNativeAdView(naView);
                container.addView(view);
            }
        }

        return true;
    }

    @Override
    public void release() {
        // Only the list is null-checked; each element is destroyed in list order.
        if (ads != null)
            for (int i=0; i < ads.size(); i++) {
                ads.get(i).destroy();
            }
        // Clears the existing list rather than replacing it, so a list returned earlier by
        // getImageUrls is emptied too.
        adNames.clear();
        listener = null;
        // Nulling the list makes isReady false, so every rendering method returns false or 0 until
        // setListener runs again.
        ads = null;
    }

    @Override
    public String getName() {
        return AppnextHelper.NETWORK_NAME;
    }

    @Override
    public List<String> getImageUrls() {
        // Returns the live field, not a copy. A caller sees later additions and clears, but not
        // the new list setListener makes after a release.
        return adNames;
    }

    @Override
    public List<String> getTitles() {
        // Always null; callers must cope with having no titles.
        return null;
    }

    /**
     * Unlike addAdView, this method adds a row for every ad, with no title filter and no check
     * against shownTitles.
     */
    @Override
    public boolean bindView(Context context, LinearLayout vLayout) {
        if (!isReady()){
            Logger.warn("AppNextAppWallNativeAdapter, installGameVertical not loaded");
            return false;
        }
        for (int i = 0; i < ads.size(); i++) {

            View view = View.inflate(context, R.layout.item_appnext_game_app_wall, null);


            NativeAdView naView = view.findViewById(R.id.na_view);
            TextView headline = view.findViewById(R.id.headline);
            TextView body = view.findViewById(R.id.body);
            RatingBar ratingBar = view.findViewById(R.id.rating_bar);
            NiceImageView appIcon = view.findViewById(R.id.app_icon);
            Button callToAction = view.findViewById(R.id.call_to_action);
            NativeAd ad = ads.get(i);
            if (ad.getIconURL() == null) {
                appIcon.setVisibility(View.INVISIBLE);
            } else {
                appIcon.setUrl(ad.getIconURL());
            }

            if (ad.getAdTitle() == null) {
                headline.setVisibility(View.INVISIBLE);
            } else {
                headline.setVisibility(View.VISIBLE);
                headline.setText(ad.getAdTitle());
            }

            if (ad.getAdDescription() == null) {
                body.setVisibility(View.INVISIBLE);
            } else {
                body.setVisibility(View.VISIBLE);
                body.setText(ad.getAdDescription());
            }

            if (TextUtils.isEmpty(ad.getStoreRating())) {
                ratingBar.setVisibility(View.INVISIBLE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(Float.parseFloat(ad.getStoreRating()));
            }

            ad.setAdListener(new NativeAdListener(){
                @Override
                public void adImpression(NativeAd ad) {
                    Logger.debug("AppNextAppWallNativeAdapter, adImpression11");
                }
                @Override
                public void onAdClicked(NativeAd ad) {
                    Logger.debug("AppNextAppWallNativeAdapter, onAdClick");
                }
            });

            ad.registerClickableViews(callToAction);
            ad.setNativeAdView(naView);
            vLayout.addView(view);
        }

        return true;
    }

    /**
     * Returns how many rows it added, which is the smaller of the ad count and count. With count
     * at 0 or below the loop never runs and count itself is returned. For example, 5 ads with
     * count 3 gives three distinct random indexes and a return value of 3.
     */
    @Override
    public int getAdCount(Context context, LinearLayout container, int count) {
        if (!isReady())
            return 0;
        int tmp = Math.min(ads.size(), count);
        pickedPositions.clear();
        // pick distinct random ads until the requested count is reached
        for (int i = 0; i < tmp;) {

            // A duplicate index does not advance i, so the loop keeps drawing until it has tmp
            // distinct indexes.
            int pos = TkMobUtils.randomInt(0, ads.size() - 1);
            if (pickedPositions.contains(pos)) {
                Logger.debug("AppNextAppWallNativeAdapter, pos contains");
                continue;
            }
            pickedPositions.add(pos);
            i++;

            // Uses a layout with a media view, unlike the other row layouts here.
            View view = View.inflate(context, R.layout.item_game_app_wall_native_appnext, null);

            TextView title = view.findViewById(R.id.title);
            NativeAdView naView = view.findViewById(R.id.na_view);
            NiceImageView appIcon = view.findViewById(R.id.app_icon);
            MediaView mediaView = view.findViewById(R.id.media_container);
            TextView headline = view.findViewById(R.id.headline);
            TextView body = view.findViewById(R.id.body);
            TextView callToAction = view.findViewById(R.id.call_to_action);
            // The row title is hidden when exactly one ad is shown, for example when count is 1 or
            // when only one ad is loaded.
            if (tmp == 1) {
                title.setVisibility(View.GONE);
            }

            // Muted autoplay is set before the media view is attached to the ad.
            mediaView.setMute(true);
            mediaView.setAutoPLay(true);
            mediaView.setClickEnabled(true);

            NativeAd ad = ads.get(pos);
            ad.setMediaView(mediaView);

            if (ad.getIconURL() == null) {
                appIcon.setVisibility(View.INVISIBLE);
            } else {
                appIcon.setUrl(ad.getIconURL());
            }

            if (ad.getAdTitle() == null) {
                headline.setVisibility(View.INVISIBLE);
            } else {
                headline.setVisibility(View.VISIBLE);
                headline.setText(ad.getAdTitle());
            }

            if (ad.getAdDescription() == null) {
                body.setVisibility(View.INVISIBLE);
            } else {
                body.setVisibility(View.VISIBLE);
                body.setText(ad.getAdDescription());
            }


            ad.setAdListener(new NativeAdListener(){
                @Override
                public void adImpression(NativeAd ad) {
                    Logger.debug("AppNextAppWallNativeAdapter, adImpression11");
                }
                @Override
                public void onAdClicked(NativeAd ad) {
                    Logger.debug("AppNextAppWallNativeAdapter, onAdClick");
                }
            });

            ad.registerClickableViews(callToAction);
            ad.setNativeAdView(naView);
            container.addView(view);
        }
        // The caller gets the number of rows added, not a success flag.
        return tmp;
    }

    /**
     * Fills a horizontal strip with at most 10 rows in total, counting children already in the
     * container.
     */
    @Override
    public boolean loadAd(Context context, LinearLayout container) {
        if (!isReady()) {
            Logger.warn("AppNextAppWallNativeAdapter, NativeAd not loaded");
            return false;
        }
        for (int i =0; i < ads.size(); i++) {

            // Checked before each row, so a container that already has 10 or more children gets
            // nothing and still returns true.
            if (container.getChildCount() >= 10) {
                return true;
            }

            View view = View.inflate(context, R.layout.item_appnext_app_wall_horizontal, null);

            NativeAdView naView = view.findViewById(R.id.na_view);
            TextView headline = view.findViewById(R.id.headline);
            NiceImageView appIcon = view.findViewById(R.id.app_icon);

            NativeAd ad = ads.get(i);

            if (ad.getIconURL() == null) {
                appIcon.setVisibility(View.INVISIBLE);
            } else {
                appIcon.setUrl(ad.getIconURL());
            }

            if (ad.getAdTitle() == null) {
                headline.setVisibility(View.INVISIBLE);
            } else {
                headline.setVisibility(View.VISIBLE);
                headline.setText(ad.getAdTitle());
            }


            ad.setAdListener(new NativeAdListener(){

                @Override
                public void adImpression(NativeAd ad) {
                    Logger.debug("AppNextAppWallNativeAdapter, adImpression11");
                }
                @Override
                public void onAdClicked(NativeAd ad) {
                    Logger.debug("AppNextAppWallNativeAdapter, onAdClick");
                }
            });

            // The whole row is the click target here, not a call-to-action button.
            ad.registerClickableViews(view);
            ad.setNativeAdView(naView);
            container.addView(view);
        }

        return true;
    }

    /**
     * Needs at least seven loaded ads; with six or fewer it adds nothing and returns false.
     */
    @Override
    public boolean showAd(Context context, boolean showTitle, LinearLayout container) {

        if (!isReady())
            return false;

        if (ads.size() <= 6)
            return false;

        View view;
        // showTitle picks between the bordered layout with a title and the plain layout.
        if (showTitle) {
            view = View.inflate(context, R.layout.game_categories_scroll_ad_stoke_item, null);
            TextView title = view.findViewById(R.id.title);
            title.setText(R.string.appnext_game_title);
        } else {
            view = View.inflate(context, R.layout.game_categories_scroll_ad_no_stoke_item, null);
        }
        // The tag lets callers find this network's view among the container's children.
        view.setTag(AppnextHelper.NETWORK_NAME);
        // The view is added before its adapter is checked, so it stays in the container and the
        // method returns true even when the adapter is null.
        container.addView(view);

        SmoothScrollLayout mAdLayout = view.findViewById(R.id.top_smooth_scroll_layout);
        ScrollListAdapter mAdListAdapter = (ScrollListAdapter) mAdLayout.getAdapter();
        if (mAdListAdapter != null) {
            // Passes the live ads list, so a later release or reload changes what the scroller
            // holds.
            mAdListAdapter.seAppNextList(ads);
            mAdLayout.sendEmptyMessageDelayed();
        }

        return true;
    }

    /**
     * Places only ads whose title contains theme as a case-sensitive substring, up to
     * AppWallNativeAd.defaultAdCount children in the layout, counting existing ones. A null theme
     * makes String.contains throw once a titled ad is reached.
     */
    @Override
    public boolean loadAdForPlacement(Context context, String theme, LinearLayout vLayout) {
        if (!isReady()) {
            Logger.warn("AppNextAppWallNativeAdapter, installSearchGameWithStr not loaded");
            return false;
        }
        // Cleared on each call, so addAdView skips only what this call placed.
        shownTitles.clear();
        for (int i = 0; i < ads.size(); i++) {

            View view = View.inflate(context, R.layout.item_appnext_game_app_wall, null);

            NativeAdView naView = view.findViewById(R.id.na_view);
            TextView headline = view.findViewById(R.id.headline);
            TextView body = view.findViewById(R.id.body);
            RatingBar ratingBar = view.findViewById(R.id.rating_bar);
            NiceImageView appIcon = view.findViewById(R.id.app_icon);
            Button callToAction = view.findViewById(R.id.call_to_action);
            NativeAd ad = ads.get(i);
            if (ad != null && !TextUtils.isEmpty(ad.getAdTitle()) && ad.getAdTitle().contains(theme)) {
                // The cap is checked before each matching ad is added. Once reached, the method
                // returns at once and later matches are left out.
                if (vLayout.getChildCount() >= AppWallNativeAd.defaultAdCount)
                    return true;
                if (ad.getIconURL() == null) {
                    appIcon.setVisibility(View.INVISIBLE);
                } else {
                    appIcon.setUrl(ad.getIconURL());
                }

                if (ad.getAdTitle() == null) {
                    headline.setVisibility(View.INVISIBLE);
                } else {
                    headline.setVisibility(View.VISIBLE);
                    headline.setText(ad.getAdTitle());
                }

                if (ad.getAdDescription() == null) {
                    body.setVisibility(View.INVISIBLE);
                } else {
                    body.setVisibility(View.VISIBLE);
                    body.setText(ad.getAdDescription());
                }

                if (TextUtils.isEmpty(ad.getStoreRating())) {
                    ratingBar.setVisibility(View.INVISIBLE);
                } else {
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating(Float.parseFloat(ad.getStoreRating()));
                }

                ad.setAdListener(new NativeAdListener(){
                    @Override
                    public void adImpression(NativeAd ad) {
                        Logger.debug("AppNextAppWallNativeAdapter, adImpression11");
                    }
                    @Override
                    public void onAdClicked(NativeAd ad) {
                        Logger.debug("AppNextAppWallNativeAdapter, onAdClick");
                    }
                });
                // The title is recorded before the row is added, so addAdView excludes it.
                shownTitles.add(ad.getAdTitle());
                ad.registerClickableViews(callToAction);
                ad.setNativeAdView(naView);
                vLayout.addView(view);
            }
        }

        return true;
    }

    /**
     * Adds one row per call, taking a random index from unusedPositions. With 3 ads the pool
     * starts as [0,1,2]; drawing index 1 shows ad 1 and leaves [0,2]; after three calls the pool
     * is empty and the next call refills it.
     */
    @Override
    public boolean refreshAd(Context context, LinearLayout vLayout) {
        if (!isReady()) {
            Logger.warn("AppNextAppWallNativeAdapter, NativeAd not loaded");
            return false;
        }

        View view = View.inflate(context, R.layout.item_appnext_app_wall, null);

        NativeAdView naView = view.findViewById(R.id.na_view);
        TextView headline = view.findViewById(R.id.headline);
        TextView body = view.findViewById(R.id.body);
        RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        NiceImageView appIcon = view.findViewById(R.id.app_icon);
        Button callToAction = view.findViewById(R.id.call_to_action);
        // refill the pool once every position has been shown, then take a random one out of it
        if (unusedPositions.size() == 0) {
            for (int i = 0; i < ads.size(); i++) {
                unusedPositions.add(i);
            }
        }
        // random is an index into the pool, not into ads.
        int random = TkMobUtils.randomInt(0, unusedPositions.size()-1);
        Logger.debug("AppNextAppWallNativeAdapter, random: "+random);
        int pos = unusedPositions.get(random);
        Logger.debug("AppNextAppWallNativeAdapter, pos: "+pos);
        // remove with an int argument removes by index, so this drops the chosen entry, not the
        // entry whose value equals random.
        unusedPositions.remove(random);

        // Pool entries made for an earlier, larger list can exceed the current size. Such an entry
        // is already removed from the pool by this point, so the next call moves on to another
        // one.
        if (pos >= ads.size()) {
            Logger.error("AppNextAppWallNativeAdapter, pos < mAdData.size");
            return false;
        }

        NativeAd ad = ads.get(pos);

        if (ad.getIconURL() == null) {
            appIcon.setVisibility(View.INVISIBLE);
        } else {
            appIcon.setUrl(ad.getIconURL());
        }

        if (ad.getAdTitle() == null) {
            headline.setVisibility(View.INVISIBLE);
        } else {
            headline.setVisibility(View.VISIBLE);
            headline.setText(ad.getAdTitle());
        }

        if (ad.getAdDescription() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(ad.getAdDescription());
        }

        if (TextUtils.isEmpty(ad.getStoreRating())) {
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(Float.parseFloat(ad.getStoreRating()));
        }

        // Only this layout shows the ad's call-to-action text; the other layouts leave the button
        // text as inflated.
        callToAction.setText(ad.getCTAText());

        ad.setAdListener(new NativeAdListener(){
            @Override
            public void adImpression(NativeAd ad) {
                Logger.debug("AppNextAppWallNativeAdapter, adImpression11");
            }
            @Override
            public void onAdClicked(NativeAd ad) {
                Logger.debug("AppNextAppWallNativeAdapter, onAdClick");
            }
        });

        ad.registerClickableViews(callToAction);
        ad.setNativeAdView(naView);
        vLayout.addView(view);

        return true;
    }

    @Override
    public boolean isReady() {
        // False after release, and during a reload until the first ad arrives.
        return ads != null && ads.size() > 0;
    }

    /**
     * Despite its name, this starts a new load. It stores the callback, resets the ad lists, and
     * asks AdLoader for ads that arrive later through loadListener.
     */
    @Override
    public void setListener(Context context, AdLoadCallback listener2) {
        // Cleared first, so an early return below leaves isEnabled false.
        loading = false;
        if (loadParams == null) {
            Logger.error("AppNextAppWallNativeAdapter, native load params is null");
            return;
        }
        if (listener2 == null) {
            Logger.error("AppNextAppWallNativeAdapter, native load listener is null");
            return;
        }
        listener = listener2;
        // A null list means first use or a release, so fresh lists are made. Otherwise the old
        // ones are emptied in place, and isReady stays false until the first new ad arrives.
        if (ads == null) {
            ads = new ArrayList<>();
            adNames = new ArrayList<>();
        } else {
            ads.clear();
            adNames.clear();
        }
        // Set only after the checks pass and the lists are reset; loadListener clears it again.
        loading = true;


        NativeAdRequest request = new NativeAdRequest();
        AdLoader.load(context, AppnextHelper.getUnitId(loadParams),request,loadListener,10);
        Logger.debug("AppNextAppWallNativeAdapter, load Ad");
    }

    /**
     * Reports whether a load is in progress, not whether ads are ready.
     */
    @Override
    public boolean isEnabled() {
        return loading;
    }
}
