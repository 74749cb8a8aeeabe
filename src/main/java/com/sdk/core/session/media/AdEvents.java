package com.sdk.core.session.media;

import androidx.annotation.NonNull;

import com.callazo.util.AdSessionValidator;
import com.callazo.util.JsonHelper;
import com.sdk.core.internal.OmidAudioController;
import com.sdk.core.session.AdSession;
import com.sdk.core.session.AdSessionImpl;

import org.json.JSONObject;

/**
 * Processes mediaEvents associated with an {@link AdSession}.
 */
public final class AdEvents {

    /** The ad session. */
    private final AdSessionImpl adSession;

    /**
     * Hidden default constructor, initializes the AdSession instance.
     * @param adSession - ad session instance
     */
    private AdEvents(final AdSessionImpl adSession) {
        this.adSession = adSession;
    }

    /**
     * Creates an {@link AdEvents} that is associated with an {@link AdSession}.
     * @param adSession object
     * @return {@link AdEvents} instance
     */
    @NonNull
    public static AdEvents create(@NonNull AdSession adSession) {
        AdSessionImpl adSessionImpl = (AdSessionImpl) adSession;
        // The session must allow media, must not have started or finished, and must not already
        // have media events; otherwise creation is refused.
        AdSessionValidator.requireNonNull(adSession, "AdSession is null");
        AdSessionValidator.assertMediaAllowed(adSessionImpl);
        AdSessionValidator.assertNotStarted(adSessionImpl);
        AdSessionValidator.assertNotFinished(adSessionImpl);
        AdSessionValidator.assertNoMediaEvents(adSessionImpl);

        AdEvents adEvents = new AdEvents(adSessionImpl);
        // The new instance is attached to the session's agent before it is returned, so the
        // session keeps a reference to it.
        adSessionImpl.getSessionAgent().setAdEvents(adEvents);
        return adEvents;
    }

    /**
     * The duration must be strictly positive, so zero is rejected along with negative values.
     */
    private void validateDuration(float duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
    }

    /**
     * The volume must lie in the inclusive range 0 to 1, so a muted 0 and a full 1 are both
     * accepted.
     */
    private void validateVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }

    /**
     * Indicates that video ad presentation has crossed the third quartile.
     * <p>Should be called when the ad video stream crosses the third quartile.</p>
     */
    public void sendThirdQuartile() {
        // Events without a payload only require a running session. Their order, such as
        // firstQuartile before midpoint, is not checked here.
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("thirdQuartile");
    }

    /**
     * Indicates that video ad presentation has crossed the first quartile.
     * <p>Should be called when the ad video stream crosses the first quartile.</p>
     */
    public void sendFirstQuartile() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("firstQuartile");
    }

    /**
     * Indicates that video ad volume has changed.
     * <p> Should be called on Media player volume change events. Both values (passed as arg and obtained from device) are sent to JS.
     *
     * @param mediaPlayerVolume - volume from the Media player
     */
    public void sendVolumeChange(float mediaPlayerVolume) {
        // Argument checks run before the running-state check, so an out-of-range volume throws
        // IllegalArgumentException even when the session is not running.
        validateVolume(mediaPlayerVolume);
        AdSessionValidator.assertRunning(adSession);

        JSONObject data = new JSONObject();
        JsonHelper.putSafely(data, "mediaPlayerVolume", mediaPlayerVolume);
        // This is the last value the audio controller received. It stays 0 until its observer
        // first reports a change.
        JsonHelper.putSafely(data, "deviceVolume", OmidAudioController.getInstance().getVolume());
        adSession.getSessionAgent().publishMediaEventWithData("volumeChange", data);
    }

    /**
     * Indicates that the video ad has started.
     * Both values (passed as arg and obtained from device) are sent to JS.<p/>
     *
     * @param duration - duration of the media, must be greater than zero
     * @param mediaPlayerVolume - volume from the Media player
     */
    public void sendStart(float duration, float mediaPlayerVolume) {
        // Both arguments are validated before the session state is checked. For example, a
        // duration of 0 fails even on a running session.
        validateDuration(duration);
        validateVolume(mediaPlayerVolume);

        AdSessionValidator.assertRunning(adSession);

        JSONObject data = new JSONObject();
        JsonHelper.putSafely(data, "duration", duration);
        JsonHelper.putSafely(data, "mediaPlayerVolume", mediaPlayerVolume);
        // The device volume is read at send time, not captured when playback began.
        JsonHelper.putSafely(data, "deviceVolume", OmidAudioController.getInstance().getVolume());
        adSession.getSessionAgent().publishMediaEventWithData("start", data);
    }

    /**
     * Indicates that the state (fullscreen,normal,...) of the media player has changed.
     * <p>Should be called immediately after the player change event occurrence.</p>
     *
     * @param playerState - PlayerState enum
     */
    public void sendPlayerStateChange(@NonNull PlayerState playerState) {
        AdSessionValidator.requireNonNull(playerState, "PlayerState is null");
        AdSessionValidator.assertRunning(adSession);

        JSONObject data = new JSONObject();
        JsonHelper.putSafely(data, "state", playerState);
        adSession.getSessionAgent().publishMediaEventWithData("playerStateChange", data);
    }

    /**
     * Records a user interaction of the given interaction type.
     *
     * @param interactionType - enum of interactions
     */
    public void sendInteraction(@NonNull InteractionType interactionType) {
        AdSessionValidator.requireNonNull(interactionType, "InteractionType is null");
        AdSessionValidator.assertRunning(adSession);

        JSONObject data = new JSONObject();
        // The enum itself is stored. Its toString yields the label, so CLICK appears as click when
        // the JSON is rendered as text.
        JsonHelper.putSafely(data, "interactionType", interactionType);
        adSession.getSessionAgent().publishMediaEventWithData("adUserInteraction", data);
    }

    /**
     * Indicates that the video ad has reached midpoint.
     * <p>Should be called when the ad video stream crosses the half way point.</p>
     */
    public void sendMidpoint() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("midpoint");
    }

    /**
     * Indicates that the video ad has finished the presentation.
     * <p>Should be called when the ad video stream ends, following presentation of the complete video ad.</p>
     */
    public void sendComplete() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("complete");
    }

    /**
     * Indicates that the video ad is paused.
     */
    public void sendPause() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("pause");
    }

    /**
     * Indicates that the video ad has entered a buffering state during play back.
     * <p>Should be called when the video starts to buffer after the video ad playback starts.</p>
     */
    public void sendBufferStart() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("bufferStart");
    }

    /**
     * Indicates that the video has been resumed.
     */
    public void sendResume() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("resume");
    }

    /**
     * Indicates that the video ad has exited a buffering state during play back.
     * <p>Should be called when the video exits buffer status.</p>
     */
    public void sendBufferFinish() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("bufferFinish");
    }

    /**
     * Indicates that the video ad has been skipped before it has reached the conclusion of the video ad.
     * <p>Should be called when the ad video stream is skipped.</p>
     */
    public void sendSkipped() {
        AdSessionValidator.assertRunning(adSession);
        adSession.getSessionAgent().publishMediaEvent("skipped");
    }
}
