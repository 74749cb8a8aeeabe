/*
 * Bundles what an interstitial's state objects work on: the context, settings, ad view, current
 * state, event dispatcher, full-screen flag and ad id. State objects receive this controller,
 * reach the dispatcher and ad view through its getters, and move the ad on by calling setState.
 * The context is held behind a SoftReference, so it may be gone later even though a non-null one
 * was given.
 */
package com.briletix.adfalcon.android.sdk.interstitial;

import android.content.Context;

import com.briletix.adfalcon.android.sdk.AdController;
import com.briletix.adfalcon.android.sdk.AdManager;

import java.lang.ref.SoftReference;

public class InterstitialController {

    /**
     * Null when no context was given; otherwise the referent can be cleared by the garbage
     * collector.
     */
    private SoftReference<Context> contextRef;
    private AdController settings;
    private AdManager adView;
    /**
     * The current lifecycle state; state objects replace it with setState as events arrive.
     */
    private InterstitialState state;
    private InterstitialEventDispatcher eventDispatcher;
    private boolean fullScreen;
    private String adId;

    /**
     * Every field is stored through its setter, so a null context becomes a null reference rather
     * than a SoftReference wrapping null.
     */
    public InterstitialController(Context context, AdController settings, AdManager adView, InterstitialState state, InterstitialEventDispatcher eventDispatcher, boolean fullScreen, String adId) {
        setContext(context);
        setSettings(settings);
        setAdView(adView);
        setState(state);
        setEventDispatcher(eventDispatcher);
        setFullScreen(fullScreen);
        setAdId(adId);
    }

    public InterstitialEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public Context getContext() {
        // Returns null both when no context was set and when the softly held one has been
        // reclaimed, so callers must check.
        if (contextRef == null) {
            return null;
        } else {
            return contextRef.get();
        }
    }

    public void setContext(Context context) {
        this.contextRef = context == null ? null : new SoftReference(context);
    }

    public void setEventDispatcher(InterstitialEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setState(InterstitialState state) {
        this.state = state;
    }

    public void setAdView(AdManager adView) {
        this.adView = adView;
    }

    public void setSettings(AdController settings) {
        this.settings = settings;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public AdManager getAdView() {
        return adView;
    }

    public String getAdId() {
        return adId;
    }
    
    public InterstitialState getState() {
        return state;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public AdController getSettings() {
        return settings;
    }
}
