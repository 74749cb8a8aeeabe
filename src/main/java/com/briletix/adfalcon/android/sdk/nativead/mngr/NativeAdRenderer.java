/*
 * Builds the view for a native ad from the controller's NativeAssetSet and the assets in its
 * AdResponse. The constructor inflates the layout at once, and draw then places that view as the
 * only child of the controller's native ad container. Every configured asset is hidden first; each
 * response asset with a matching configured asset is then shown and bound. Data assets that
 * nothing binds are collected by data type and handed to the listener's onRendered, and the click
 * handlers are attached last, because they depend on the button found while drawing.
 */
package com.briletix.adfalcon.android.sdk.nativead.mngr;

import ads2.NativeAdController;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.briletix.adfalcon.android.sdk.AdController;
import com.briletix.adfalcon.android.sdk.handler.AdClickHandler;
import com.briletix.adfalcon.android.sdk.handler.AdHost;
import com.briletix.adfalcon.android.sdk.nativead.NativeAdListener2;
import com.briletix.adfalcon.android.sdk.nativead.NativeEvent;
import com.briletix.adfalcon.android.sdk.nativead.assets.NativeAsset;
import com.briletix.adfalcon.android.sdk.nativead.assets.NativeAssetSet;
import com.briletix.adfalcon.android.sdk.response.AdResponse;
import com.briletix.adfalcon.android.sdk.response.Asset;
import com.briletix.adfalcon.android.sdk.response.DataAsset;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.util.Hashtable;

public class NativeAdRenderer {
    private NativeAdController controller;
    private View adView;
    private NativeAssetSet assets;
    /**
     * Set during draw only when the response contains a "d12" asset that also appears in the asset
     * set.
     */
    private Button clickButton;

    public NativeAdRenderer(NativeAdController controller) {
        this.controller = controller;
        this.assets = controller.getAssets();
        this.inflateView();
    }

    /**
     * Each handler reads the response, listener and activity from the controller whenever it is
     * called; only the double-click guard flag differs, and it returns no view.
     */
    private AdHost createClickHandler(final boolean isDoubleClickGuarded) {
        return new AdHost(){

            @Override
            public AdResponse getResponse() {
                return NativeAdRenderer.this.controller.getResponse();
            }

            @Override
            public NativeAdListener2 getNativeAdListener() {
                return NativeAdRenderer.this.controller.getListener();
            }

            @Override
            public Context getContext() {
                return NativeAdRenderer.this.controller.getActivity();
            }

            @Override
            public void notifyNativeEvent(NativeEvent event) {
                try {
                    NativeAdRenderer.this.controller.onAdEvent(event, null, null);
                }
                catch (Exception e) {
                    DebugLog.logException(e);
                }
            }

            @Override
            public void notifyDisplayAction(AdController.AdViewAction action) {
            }

            @Override
            public boolean isDoubleClickGuarded() {
                return isDoubleClickGuarded;
            }

            @Override
            public boolean isAdVisible() {
                return true;
            }

            @Override
            public View getView() {
                return null;
            }
        };
    }

    /**
     * Assets that are not DataAsset instances are skipped, and a second asset with the same data
     * type overwrites the first.
     */
    private void addToHashtable(Hashtable<Integer, String> hashSet, Asset asset) {
        if (asset instanceof DataAsset) {
            DataAsset dataAsset = (DataAsset)asset;
            hashSet.put(dataAsset.getDataType(), dataAsset.getValue());
        }
    }

    private void inflateView() {
        this.adView = ActivityUtil.getActivity(this.controller.getNativeAd().getContext()).getLayoutInflater().inflate(this.assets.getLayoutId(), null);
    }

    /**
     * When a button is present, the surrounding ad view gets the double-click-guarded handler and
     * the button gets the unguarded one.
     */
    private void bindClickListeners() {
        try {
            // Without a button the whole ad view gets the unguarded handler
            View target = this.adView;
            if (this.clickButton != null) {
                this.adView.setOnClickListener(new AdClickHandler(this.createClickHandler(true)));
                target = this.clickButton;
            }
            target.setOnClickListener(new AdClickHandler(this.createClickHandler(false)));
        }
        catch (Exception ae) {
            DebugLog.logException(ae);
        }
    }

    public void draw() {
        try {
            NativeAsset nativeAsset;
            DebugLog.logDebug("Ad is being drawn");
            this.controller.getNativeAd().removeAllViews();
            this.controller.getNativeAd().addView(this.adView);
            // Hiding every configured asset first (8 is View.GONE) keeps assets missing from this
            // response out of sight.
            for (String key : this.controller.getAssets().getAssets().keySet()) {
                ((NativeAsset)this.controller.getAssets().getAssets().get(key)).setVisibility(this.adView, 8);
            }
            Hashtable<Integer, String> hashSet = new Hashtable<Integer, String>();
            // With no response, drawing stops after hiding the assets, so no click listeners are
            // bound.
            if (this.controller.getResponse() == null) {
                return;
            }
            for (Asset asset : this.controller.getResponse().getNativeAssets().getAssets()) {
                try {
                    // Response assets are matched to configured ones by their type string.
                    nativeAsset = (NativeAsset)this.controller.getAssets().getAssets().get(asset.getType());
                    if (asset.getType().equalsIgnoreCase("d12") && nativeAsset != null) {
                        this.clickButton = (Button)this.adView.findViewById(nativeAsset.getId());
                    }
                    if (nativeAsset != null) {
                        nativeAsset.setVisibility(this.adView, 0);
                        // bind returns true when it has shown the value itself; otherwise the
                        // asset falls back to the hashtable for the listener.
                        if (nativeAsset.bind(this.adView, asset)) continue;
                        this.addToHashtable(hashSet, asset);
                        continue;
                    }
                    this.addToHashtable(hashSet, asset);
                }
                catch (Exception e) {
                    // Errors are caught per asset, so one bad asset does not stop the rest from
                    // being bound.
                    DebugLog.logException(e);
                }
            }
            // onRendered is only called when at least one data asset was left unbound and a
            // listener is present.
            if (this.controller.getListener() != null && hashSet.size() > 0) {
                this.controller.getListener().onRendered(this.adView, hashSet);
            }
            this.bindClickListeners();
        }
        catch (Exception ae) {
            DebugLog.logException(ae);
        }
    }

}
