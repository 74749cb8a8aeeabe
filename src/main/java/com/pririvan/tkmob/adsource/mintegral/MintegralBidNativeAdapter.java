/*
 * Loads one Mintegral native ad through a bid and then draws it. setListener asks BidManager for a
 * bid. On a winning bid it records the price in an AdView, sends the win notice and starts an
 * MBBidNativeHandler load with the bid token. nativeAdListener keeps the first returned Campaign
 * and reports success or failure to the NativeAdCallback. loadInto then inflates a layout, fills
 * it from that campaign, registers the call-to-action view with the handler and reports the show
 * with the bid price.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.NativeAdCallback;

import adview.AdView;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.api.NativeAdapter;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.view.MyMTGMediaView;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.NativeListener;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class MintegralBidNativeAdapter extends NativeAdapter {
    /**
     * The bundle from the constructor, used both for SDK init and for the unit ids; while it is
     * null, setListener refuses to load.
     */
    private Bundle params;
    private MBBidNativeHandler bidNativeHandler;
    private Campaign campaign;
    /**
     * Holds the price and placement id of the latest winning bid; createAdView returns it and
     * loadInto reads its price, and releaseHandler clears it.
     */
    private AdView bidInfo;
    /**
     * This is volatile, so a write made in any thread, including an SDK callback, is seen by later
     * reads in isReady.
     */
    private volatile boolean adLoading = false;
    private NativeAdCallback nativeListener;

    public MintegralBidNativeAdapter(Bundle params) {
        this.params = params;
    }

    /**
     * Clears the handler's video cache, releases its bid resources and drops the bid info;
     * campaign is left alone, so callers clear it themselves.
     */
    private void releaseHandler() {
        if (bidNativeHandler != null) {
            bidNativeHandler.clearVideoCache();
            bidNativeHandler.bidRelease();
            bidNativeHandler = null;
        }
        bidInfo = null;
    }

    @Override
    public void release() {
        releaseHandler();
        // Beyond this adapter's own handler, this also calls release on the shared MBridge SDK
        // object.
        MBridgeSDKFactory.getMBridgeSDK().release();
        bidInfo = null;
        nativeListener = null;
        campaign = null;
    }

    @Override
    public AdView createAdView() {
        return bidInfo;
    }

    @Override
    public String getPlacementId() {
        return MintegralHelper.sourceName;
    }

    @Override
    public boolean loadInto(Context context, FrameLayout adContainer) {
        // With no handler or no campaign, nothing is inflated and the container is left untouched.
        if (!hasCache()) {
            return false;
        }
        View view = View.inflate(context, R.layout.item_game_app_wall_native_mitegral, null);
        TextView title = view.findViewById(R.id.title);
        ImageView icon = view.findViewById(R.id.app_icon);
        MyMTGMediaView mediatContent = view.findViewById(R.id.media_container);//native ad info image or video show view
        TextView caiction = view.findViewById(R.id.headline);
        TextView description = view.findViewById(R.id.body);
        TextView click = view.findViewById(R.id.call_to_action);
        // The title view is hidden; the app name is shown in the headline view instead.
        title.setVisibility(View.GONE);
        mediatContent.setIsAllowFullScreen(false);
        mediatContent.setAllowScreenChange(false);
        mediatContent.setSoundIndicatorVisibility(false);
        mediatContent.setVideoSoundOnOff(false);
        mediatContent.setNativeAd(campaign);
        // View.post defers the flags until the view is attached, which happens once it is added to
        // the container below.
        mediatContent.post(() -> hideSystemUi(mediatContent));
        // An empty or null icon URL hides the icon with INVISIBLE, so it still takes its space in
        // the layout.
        if (TextUtils.isEmpty(campaign.getIconUrl())) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.loadImage(campaign.getIconUrl(), icon);
        }
        // Only null is checked here, so an empty app name or description is shown as blank text.
        if (campaign.getAppName() == null) {
            caiction.setVisibility(View.INVISIBLE);
        } else {
            caiction.setVisibility(View.VISIBLE);
            caiction.setText(campaign.getAppName());
        }
        if (campaign.getAppDesc() == null) {
            description.setVisibility(View.INVISIBLE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(campaign.getAppDesc());
        }
        // Only the call-to-action view is registered with the handler for this campaign.
        bidNativeHandler.registerView(click, campaign);
        adContainer.removeAllViews();
        adContainer.addView(view);
        // The show is reported only with a bid price present; BigDecimal.toString gives text such
        // as "1.25".
        if (nativeListener != null && bidInfo != null) {
            nativeListener.onAdShow(MintegralHelper.sourceName, bidInfo.getPrice().toString());
        }
        return true;
    }

    private static void hideSystemUi(MyMTGMediaView mediatContent) {
        int uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        mediatContent.setSystemUiVisibility(uiVisibility);
    }

    @Override
    public boolean isReady() {
        // True from a bid success until the native load reports success or error; setListener uses
        // it to refuse a second load.
        return adLoading;
    }

    @Override
    public boolean hasCache() {
        return bidNativeHandler != null && campaign != null;
    }

    @Override
    public void setListener(Context context, NativeAdCallback listener) {
        // The in-flight check, then the null params check, then the null listener check each log
        // and return before the SDK is initialized.
        if (isReady()) {
            Logger.error("MintegralBidNativeAdapter, loadAd isAdLoading ");
            return;
        }
        if (params == null) {
            Logger.error("MintegralBidNativeAdapter, native load params is null");
            return;
        }
        if (listener == null) {
            Logger.error("MintegralBidNativeAdapter, native load listener is null");
            return;
        }
        MintegralHelper.initSdk(context, params);
        // The listener is stored before the unit id check, so a bad unit id leaves it set with no
        // load started.
        nativeListener = listener;
        String[] unitIdParts = MintegralHelper.getUnitIdParts(params);
        if (unitIdParts == null || unitIdParts.length < 2) {
            Logger.error(" MintegralBidNativeAdapter, unitId is null");
            return;
        }
        final BidManager manager = new BidManager(unitIdParts[0], unitIdParts[1]);
        manager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                Logger.error(" MintegralBidNativeAdapter, Bid onFailed: " + msg);
                // A failed bid only reports the error; adLoading stays unchanged because only a
                // bid success sets it.
                if (nativeListener != null) {
                    nativeListener.onAdLoadFailed(MintegralHelper.sourceName, msg);
                }
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                // The previous handler and campaign are discarded first, so hasCache stays false
                // until this load delivers a new campaign.
                releaseHandler();
                campaign = null;
                String bidToken = bidResponsed.getBidToken();
                String price = bidResponsed.getPrice();
                bidResponsed.sendWinNotice(context);
                Logger.debug(" MintegralBidNativeAdapter, Bid Success: " + price);
                bidInfo = new AdView();
                // The bid price string is parsed exactly into a BigDecimal, so "0.85" keeps all
                // its digits.
                bidInfo.setPrice(new BigDecimal(price));
                bidInfo.setPlacementId(MintegralHelper.sourceName);
                Map<String, Object> nativeProperties = MBBidNativeHandler.getNativeProperties(unitIdParts[0], unitIdParts[1]);
                // Asks for one ad with video allowed; only the first campaign in the result is
                // used anyway.
                nativeProperties.put("ad_num", 1);
                nativeProperties.put("videoSupport", true);
                bidNativeHandler = new MBBidNativeHandler(nativeProperties, context);
                bidNativeHandler.setAdListener(nativeAdListener);
                bidNativeHandler.bidLoad(bidToken);
                adLoading = true;
            }
        });
        // The bid outcome arrives only through the listener set above; this method returns no
        // result.
        manager.bid();
        Logger.debug("MintegralBidNativeAdapter, load Ad");
    }

    /**
     * This one listener instance is shared by every handler created on a bid success.
     */
    private final NativeListener.NativeAdListener nativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            Logger.debug("MintegralBidNativeAdapter, onAdLoaded");
            adLoading = false;
            // Only the first campaign is kept; a null or empty list is reported as "no fill" and
            // leaves campaign unchanged.
            if (list != null && list.size() > 0) {
                campaign = list.get(0);
                Logger.debug("MintegralBidNativeAdapter, IconUrl: " + campaign.getIconUrl() + " AppName: " + campaign.getAppName() + " AppDesc: " + campaign.getAppDesc());
                if (nativeListener != null) {
                    nativeListener.onAdLoadSuccess(MintegralHelper.sourceName);
                }
            } else {
                Logger.debug("MintegralBidNativeAdapter, mAdData size is null");
                if (nativeListener != null) {
                    nativeListener.onAdLoadFailed(MintegralHelper.sourceName, "no fill");
                }
            }
        }

        @Override
        public void onAdLoadError(String s) {
            adLoading = false;
            Logger.error("MintegralBidNativeAdapter, onAdLoadError: " + s);
            if (nativeListener != null) {
                nativeListener.onAdLoadFailed(MintegralHelper.sourceName, s);
            }
        }

        // Clicks are only logged here and are not forwarded to the callback.
        @Override
        public void onAdClick(Campaign campaign) {
            Logger.debug("MintegralBidNativeAdapter, onAdClick");
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            Logger.debug("MintegralBidNativeAdapter, onAdFramesLoaded");
        }

        // Impressions are only logged; the show is reported from loadInto instead.
        @Override
        public void onLoggingImpression(int i) {
            Logger.debug("MintegralBidNativeAdapter, onLoggingImpression");
        }
    };
}
