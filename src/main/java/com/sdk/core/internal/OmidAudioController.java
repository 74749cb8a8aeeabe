package com.sdk.core.internal;

import android.content.Context;
import android.os.Handler;

import com.sdk.core.session.AdSessionImpl;
import com.sdk.core.tracking.ViewTracker;

import volume.RatioCalculator;
import volume.RatioCalculatorFactory;
import volume.VolumeListener;
import volume.VolumeObserver;
import volume.VolumeObserverFactory;

/**
 * This class passes the current device volume to every active tracking session
 * and starts or stops view tracking with the application state.
 * */
public class OmidAudioController implements VolumeListener, AppStateMonitor.ForegroundListener {

    /**
     * The instance is created lazily on the first getInstance call. Instances built through the
     * public constructor are not stored in this field.
     */
    private static OmidAudioController instance;
    private final VolumeObserverFactory observerFactory;
    private final RatioCalculatorFactory settingsProvider;
    /**
     * The volume stays 0 until the first onVolumeChanged call.
     */
    private float volume = 0;
    private AdSessionRegistry sessionRegistry;
    private VolumeObserver observer;

    /**
     * Initiates the controller instance.
     *
     * @param observerFactory      produces the {@link VolumeObserver} instance
     * @param settingsProvider     produces the {@link RatioCalculator} instance
     * */
    public OmidAudioController(VolumeObserverFactory observerFactory, RatioCalculatorFactory settingsProvider) {
        this.observerFactory = observerFactory;
        this.settingsProvider = settingsProvider;
    }

    /**
     * @return the singleton instance
     */
    public static OmidAudioController getInstance() {
        if (instance == null) {
            RatioCalculatorFactory settingsProvider = new RatioCalculatorFactory();
            VolumeObserverFactory observerFactory = new VolumeObserverFactory();
            instance = new OmidAudioController(observerFactory, settingsProvider);
        }

        return instance;
    }

    private AdSessionRegistry getSessionRegistry() {
        if (sessionRegistry == null) {
            sessionRegistry = AdSessionRegistry.getInstance();
        }

        return sessionRegistry;
    }

    /**
     * Creates the volume observer.
     * @param ensure        should be application context
     */
    public void startObserving(Context ensure) {
        // This must run before activate or deactivate, since both use the observer directly.
        RatioCalculator ratioCalculator = settingsProvider.create();
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        observer = observerFactory.createObserver(new Handler(), ensure, ratioCalculator, this);
    }

    /**
     * Starts app state monitoring, view tracking and volume observing.
     * */
    public void activate() {
        AppStateMonitor.getInstance().setListener(this);
        AppStateMonitor.getInstance().activate();
        // Tracking starts unconditionally, because AppStateMonitor.activate has just assumed the
        // app is in the foreground.
        ViewTracker.getInstance().startTracking();
        observer.register();
    }

    /**
     * Stops view tracking, app state monitoring and volume observing.
     * */
    public void deactivate() {
        // Shutdown runs the activation steps in reverse order and also clears the foreground
        // listener.
        ViewTracker.getInstance().stopTracking();
        AppStateMonitor.getInstance().unregister();
        observer.unregister();
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void onVolumeChanged(float currentVolume) {
        volume = currentVolume;
        // Only active sessions get the update. The cached value serves later getVolume reads.
        for (AdSessionImpl adSession : getSessionRegistry().getActiveSessions()) {
            adSession.getSessionAgent().setDeviceVolume(currentVolume);
        }
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        // The background state pauses tracking rather than stopping it, and the return to
        // foreground calls startTracking again.
        if (isForeground) {
            ViewTracker.getInstance().startTracking();
        } else {
            ViewTracker.getInstance().pauseTracking();
        }
    }
}
