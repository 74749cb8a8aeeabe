/*
 * Reports measurement events for a native video ad to the OMID library. startVideoTracking
 * collects the ad's omid verification scripts and playback settings. attachView then builds a
 * session registered on the video view's root view and starts it, provided checkAvailability has
 * set the static availability flag. The on* callbacks forward playback, buffering, quartile,
 * volume and player-state events through the session's event objects, and endSession finishes the
 * session and clears it. Each callback catches and logs any exception, so a call made before a
 * session exists is logged rather than thrown.
 */
package com.briletix.adfalcon.android.sdk.viewability.omsdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.iab.omid.library.adfalcon.adsession.AdEvents;
import com.iab.omid.library.adfalcon.adsession.AdSession;
import com.iab.omid.library.adfalcon.adsession.AdSessionConfiguration;
import com.iab.omid.library.adfalcon.adsession.AdSessionContext;
import com.iab.omid.library.adfalcon.adsession.Owner;
import com.iab.omid.library.adfalcon.adsession.VerificationScriptResource;
import com.iab.omid.library.adfalcon.adsession.video.PlayerState;
import com.iab.omid.library.adfalcon.adsession.video.Position;
import com.iab.omid.library.adfalcon.adsession.video.VastProperties;
import com.iab.omid.library.adfalcon.adsession.video.VideoEvents;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.Verification;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastDocument;
import com.briletix.adfalcon.android.sdk.viewability.ViewabilityTracker2;
import com.briletix.adfalcon.android.sdk.viewability.ViewabilityVideoView;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OmidVideoTracker implements ViewabilityTracker2 {
    /**
     * Set by checkAvailability and shared by every instance; while it is false, onImpression,
     * endSession and attachView return without touching OMID.
     */
    private static boolean omidAvailable;
    private AdEvents adEvents;
    private VideoEvents videoEvents;
    private AdSession adSession = null;
    /**
     * Filled by addVerification during startVideoTracking and passed to the session context when
     * the session is created, so scripts added after attachView are not part of that session.
     */
    private List<VerificationScriptResource> verificationResources = new ArrayList<>();

    /**
     * Static, so the configuration built by the first session is reused by every later session of
     * every instance in the process.
     */
    static AdSessionConfiguration sessionConfiguration;
    /**
     * getDuration and getVolume2 read through this reference, so it must be set by
     * startVideoTracking or attachView before any callback that uses them.
     */
    private SoftReference<ViewabilityVideoView> videoViewRef;
    private float skipOffset;
    private boolean autoPlay;
    private Position position = Position.PREROLL;
    private int videoDuration;

    /**
     * Keeps only JavaScript resources whose apiFramework equals "omid" ignoring case; any other
     * verification is skipped without error.
     */
    private void addVerification(Verification verification) throws MalformedURLException {
        if (verification.getJavaScriptResource() != null && verification.getJavaScriptResource().getApiFramework() != null && verification.getJavaScriptResource().getApiFramework().equalsIgnoreCase("omid")) {
            String url = verification.getJavaScriptResource().getUrl();
            String vendor = verification.getVendor();
            String params = verification.getVerificationParameters();
            VerificationScriptResource scriptResource;

            // Parameters are attached only when non-empty, so both null and "" take the
            // parameterless path.
            if (params != null && params.length() > 0) {
                // new URL throws MalformedURLException for a bad url, which propagates to
                // startVideoTracking, where it is printed and the loop moves on to the next
                // extension.
                scriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, new URL(url), params);
            } else {
                scriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendor, new URL(url));
            }

            verificationResources.add(scriptResource);
        }
    }

    private void startSession() throws Exception {
        // Returns early if a session already exists, so a second attachView does not create a
        // second session.
        if (adSession != null) {
            return;
        }
        AdSessionContext sessionContext = createSessionContext();
        AdSessionConfiguration sessionConfiguration = createSessionConfiguration();
        adSession = AdSession.createAdSession(sessionConfiguration, sessionContext);

        // Registers the root view of the video view's hierarchy rather than the video view itself.
        adSession.registerAdView(videoViewRef.get().getRootView());

        // The event objects are bound to this session and are what every callback forwards to;
        // until they exist, callbacks fail and only log.
        adEvents = AdEvents.createAdEvents(adSession);
        videoEvents = VideoEvents.createVideoEvents(adSession);
    }

    /**
     * Create session context
     */

    private AdSessionContext createSessionContext() throws Exception {
        String omidJs = OmidHelper.getOmidScript();

        List<VerificationScriptResource> resources = getVerificationResources();
        String contentUrl = "";
        // Builds a native session context from the partner, the OMID service script, the collected
        // verification scripts and an empty content URL.
        AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(OmidHelper.getPartner(), omidJs, resources, contentUrl);
        return adSessionContext;
    }

    /**
     * This is how we let OMID know we plan to own the impression tracking.
     */

    private AdSessionConfiguration createSessionConfiguration() throws Exception {
        // Let OMID SDK know when to start the ad session and whose responsibility it will be to
        // send impression events and accept measurement related transactions.
        Owner impressionOwner = Owner.NATIVE;
        // Both owners are NATIVE, so this class itself must report the impression and every video
        // event.
        Owner videoEventsOwner = Owner.NATIVE;
        boolean isolateVerificationScripts = false;

        // Only the first call creates the configuration; later calls return the cached static
        // value.
        if (sessionConfiguration == null) {

            sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
        }
        return sessionConfiguration;
    }

    /**
     * Returns the verification scripts collected from the ad. The list is empty if no
     * resources are available.
     */

    private List<VerificationScriptResource> getVerificationResources() throws Exception {
        return verificationResources;
    }

    @Override
    public void onImpression() {
        try {
            if (!omidAvailable) {
                return;
            }
            // impressionSent is never reset, so each tracker reports impressionOccurred at most
            // once, even across endSession and a new attachView.
            if (!impressionSent) {
                adEvents.impressionOccurred();
                impressionSent = true;
            }
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }

    }

    @Override
    public void onReady() {

    }

    boolean impressionSent = false;

    @Override
    public void startVideoTracking(Context context, VastDocument vastDocument, VastAd2 vastAd2, int adNumber, VideoView videoView, MediaPlayer mediaPlayer) {
        // Each extension is offered to addVerification; bad URLs are printed and skipped so the
        // remaining verifications are still kept.
        for (Verification extension : vastAd2.getExtensions()) {
            try {
                addVerification(extension);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // The cast is outside any try, so a view that is not a ViewabilityVideoView makes this
        // method throw ClassCastException.
        this.videoViewRef = new SoftReference<>((ViewabilityVideoView) videoView);

        skipOffset = vastAd2.getDuration();
        // autoPlay and the PREROLL position are fixed here and later passed by onLoaded into the
        // VAST properties.
        autoPlay = true;
        position = Position.PREROLL;
        videoDuration = vastAd2.getAdNumber();
    }

    @Override
    public void checkAvailability(Context context) {
        omidAvailable = OmidHelper.checkAvailability(context);
    }

    @Override
    public void onResume() {
        try {
            videoEvents.resume();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void endSession() {
        try {
            if (!omidAvailable) {
                return;
            }

            // Clearing the field after finish lets a later attachView build a new session through
            // startSession.
            if (null != adSession) {
                adSession.finish();
                adSession = null;
            }
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void attachView(Object webView) {
        try {
            // The reference is replaced even when OMID is unavailable, so getDuration and
            // getVolume2 still read the current view.
            this.videoViewRef = new SoftReference<>((ViewabilityVideoView) webView);
            if (!omidAvailable) {
                return;
            }
            startSession();
            adSession.start();

        } catch (Exception exception) {
            DebugLog.logException(exception);

        }

    }

    @Override
    public void onVolumeChanged(Double volume) {
        try {
            // The volume sent is read from the video view by getVolume2.
            videoEvents.volumeChange(getVolume2());
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onPause() {
        try {
            videoEvents.pause();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onStart() {
        try {
            // Start reports the view's current duration and volume, so the view must still be
            // reachable.
            videoEvents.start(getDuration(), getVolume2());
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onBufferStart() {
        try {
            videoEvents.bufferStart();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onSkipped() {
        try {
            videoEvents.skipped();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onComplete() {
        try {
            videoEvents.complete();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }

    }

    @Override
    public void onBufferFinish() {
        try {
            videoEvents.bufferFinish();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void unmute() {
        // Both mute and unmute go through onVolumeChanged, so the value reported comes from the
        // view's own volume.
        onVolumeChanged(1.0);
    }

    @Override
    public void mute() {
        onVolumeChanged(0.0);
    }

    @Override
    public void onLoaded() {
        try {
            VastProperties vastProperties;

            // Uses skipOffset, autoPlay and position as set by startVideoTracking; without that
            // call they keep their initial values 0, false and PREROLL.
            vastProperties = VastProperties.createVastPropertiesForSkippableVideo(skipOffset, autoPlay, position);
            videoEvents.loaded(vastProperties);
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onNormalState() {
        try {
            videoEvents.playerStateChange(PlayerState.NORMAL);
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onFullscreen() {
        try {
            videoEvents.playerStateChange(PlayerState.FULLSCREEN);
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onFirstQuartile() {
        try {
            videoEvents.firstQuartile();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onMidpoint() {
        try {
            videoEvents.midpoint();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public void onThirdQuartile() {
        try {
            videoEvents.thirdQuartile();
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
    }

    @Override
    public int getDuration() {
        // If the soft reference was cleared by the garbage collector, get returns null and this
        // call throws NullPointerException to its caller.
        return videoViewRef.get().getDuration();
    }

    @Override
    public float getVolume2() {
        float volume = videoViewRef.get().getVolume();
        return volume;

    }
}
