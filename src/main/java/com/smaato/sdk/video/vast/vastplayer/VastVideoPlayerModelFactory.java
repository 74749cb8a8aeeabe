/*
 * Assembles a VastVideoPlayerModel for one VAST scenario. The link handler, the two tracker
 * creators and the autoplay flag are fixed at construction and shared by every model this factory
 * makes. The logger, error tracker, skippability and listener are supplied on each call. Each
 * createModel call builds a new click handler from the scenario's media file video clicks, plus
 * new beacon and event trackers from the scenario, and passes them all into the model.
 */
package com.smaato.sdk.video.vast.vastplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smaato.sdk.core.linkhandler.LinkHandler;
import com.smaato.sdk.core.log.Logger;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.video.ad.VideoAdViewFactory;
import com.smaato.sdk.video.vast.model.VastScenario;
import com.smaato.sdk.video.vast.tracking.VastBeaconTracker;
import com.smaato.sdk.video.vast.tracking.VastBeaconTrackerCreator;
import com.smaato.sdk.video.vast.tracking.VastErrorTracker;
import com.smaato.sdk.video.vast.tracking.VastEventTracker;
import com.smaato.sdk.video.vast.tracking.VastEventTrackerCreator;

class VastVideoPlayerModelFactory {
    @NonNull
    private final LinkHandler linkHandler;
    @NonNull
    private final VastEventTrackerCreator eventTrackerCreator;
    @NonNull
    private final VastBeaconTrackerCreator beaconTrackerCreator;
    /**
     * Passed unchanged into every model, so all models from one factory share the same autoplay
     * setting.
     */
    private final boolean autoPlay;

    VastVideoPlayerModelFactory(@NonNull LinkHandler linkHandler,
                                @NonNull VastEventTrackerCreator eventTrackerCreator,
                                @NonNull VastBeaconTrackerCreator beaconTrackerCreator,
                                boolean autoPlay) {
        this.linkHandler = Objects.requireNonNull(linkHandler);
        this.eventTrackerCreator = Objects.requireNonNull(eventTrackerCreator);
        this.beaconTrackerCreator = Objects.requireNonNull(beaconTrackerCreator);
        this.autoPlay = autoPlay;
    }

    /**
     * The error tracker is passed through as given, not created here. The listener may be null and
     * is handed to the model as it is.
     */
    @NonNull
    VastVideoPlayerModel createModel(@NonNull Logger logger,
                                     @NonNull VastScenario vastScenario,
                                     @NonNull VastErrorTracker errorTracker,
                                     boolean isSkippable,
                                     @Nullable VideoAdViewFactory.VideoPlayerListener videoPlayerListener) {
        // The click handler reuses the factory's link handler but gets the caller's logger, so
        // logging follows each call.
        final VideoClickHandler videoClickHandler = new VideoClickHandler(
                logger,
                linkHandler,
                vastScenario.vastMediaFileScenario.videoClicks
        );
        // New trackers are created per call, so models never share tracking state through this
        // factory.
        final VastBeaconTracker vastBeaconTracker = beaconTrackerCreator.createBeaconTracker(vastScenario);
        final VastEventTracker vastEventTracker = eventTrackerCreator.createEventTracker(vastScenario);
        return new VastVideoPlayerModel(
                errorTracker,
                vastEventTracker,
                vastBeaconTracker,
                videoClickHandler,
                autoPlay,
                isSkippable,
                videoPlayerListener
        );
    }
}
