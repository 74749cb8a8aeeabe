/*
 * Turns a VAST scenario into a VastVideoPlayerPresenter in two stages. First, createPresenter asks
 * the loader for a VideoPlayerPresenter for the scenario's media file. The loader's callback then
 * leads through onPresenterResolved to buildPresenter. If the loader reports an exception, it goes
 * straight to the caller's consumer. Otherwise the icon presenter, companion presenter and state
 * machine are created from the scenario and combined with the model and the video presenter. The
 * result reaches the caller only through the consumer, as an Either with the presenter on the left
 * and the error on the right.
 */
package com.smaato.sdk.video.vast.vastplayer;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.log.Logger;
import com.smaato.sdk.core.util.Either;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.StateMachine;
import com.smaato.sdk.video.ad.VideoAdViewFactory;
import com.smaato.sdk.video.fi.NonNullConsumer;
import com.smaato.sdk.video.vast.model.VastScenario;
import com.smaato.sdk.video.vast.tracking.VastErrorTracker;
import com.smaato.sdk.video.vast.widget.companion.CompanionPresenterFactory;
import com.smaato.sdk.video.vast.widget.element.VastElementPresenter;
import com.smaato.sdk.video.vast.widget.icon.IconPresenterFactory;

class VastVideoPlayerPresenterFactory {

    /**
     * Loads the inner video player presenter. Its callback is the only way control reaches
     * buildPresenter.
     */
    @NonNull
    private final VastVideoPlayerLoader playerFactory;

    @NonNull
    private final CompanionPresenterFactory companionFactory;

    @NonNull
    private final IconPresenterFactory iconFactory;

    @NonNull
    private final VastVideoPlayerStateMachineFactory stateMachineFactory;

    VastVideoPlayerPresenterFactory(@NonNull VastVideoPlayerLoader playerFactory,
                                    @NonNull CompanionPresenterFactory companionFactory,
                                    @NonNull IconPresenterFactory iconFactory,
                                    @NonNull VastVideoPlayerStateMachineFactory stateMachineFactory) {
        this.playerFactory = Objects.requireNonNull(playerFactory);
        this.companionFactory = Objects.requireNonNull(companionFactory);
        this.iconFactory = Objects.requireNonNull(iconFactory);
        this.stateMachineFactory = Objects.requireNonNull(stateMachineFactory);
    }

    /**
     * Only reorders its arguments for buildPresenter. It exists so the loader callback lambda
     * stays a single call.
     */
    private void onPresenterResolved(
            Logger logger,
            VastScenario vastScenario,
            VastVideoPlayerModel vastVideoPlayerModel,
            NonNullConsumer<Either<VastVideoPlayerPresenter, Exception>> onResolved,
            Either<VideoPlayerPresenter, Exception> videoPlayerPresenterResult
    ) {
        buildPresenter(logger,
                vastScenario,
                vastVideoPlayerModel,
                videoPlayerPresenterResult,
                onResolved
        );
    }


    private void buildPresenter(@NonNull Logger logger,
                                @NonNull VastScenario vastScenario,
                                @NonNull VastVideoPlayerModel vastVideoPlayerModel,
                                @NonNull Either<VideoPlayerPresenter, Exception> videoPlayerPresenterResult,
                                @NonNull NonNullConsumer<Either<VastVideoPlayerPresenter, Exception>> onResolved) {
        // The right side is checked first. A non-null exception wins, and the left side is never
        // read.
        final Exception error = videoPlayerPresenterResult.right();
        if (error != null) {
            // Nothing else is created on failure: no icon, companion or state machine is built.
            onResolved.accept(Either.right(error));
        } else {
            // With no error, the left side must hold the presenter. requireNonNull throws if the
            // loader supplied neither side.
            final VideoPlayerPresenter videoPlayerPresenter = Objects.requireNonNull(videoPlayerPresenterResult.left());
            // Icons use only the media file part of the scenario, while the companion presenter
            // and the state machine take the whole scenario.
            final VastElementPresenter iconPresenter = iconFactory.create(logger, vastScenario.vastMediaFileScenario);
            final VastElementPresenter companionPresenter = companionFactory.create(logger, vastScenario);
            final StateMachine<VastVideoPlayerState, VastVideoPlayerEvent> stateMachine = stateMachineFactory.create(vastScenario);
            // The constructor takes the companion presenter before the icon presenter. Swapping
            // them would still compile, because both are VastElementPresenter.
            final VastVideoPlayerPresenter vastVideoPlayerPresenter = new VastVideoPlayerPresenter(logger,
                    vastVideoPlayerModel,
                    companionPresenter,
                    iconPresenter,
                    videoPlayerPresenter,
                    stateMachine);
            onResolved.accept(Either.left(vastVideoPlayerPresenter));
        }
    }

    void createPresenter(@NonNull Logger logger,
                         @NonNull VastScenario vastScenario,
                         @NonNull VastVideoPlayerModel vastVideoPlayerModel,
                         @NonNull VastErrorTracker errorTracker,
                         @NonNull NonNullConsumer<Either<VastVideoPlayerPresenter, Exception>> onResolved,
                         @NonNull VideoTimings videoTimings,
                         VideoAdViewFactory.VideoPlayerListener videoPlayerListener) {
        // Only these three are checked up front. vastScenario is dereferenced in the next step,
        // and the remaining arguments go to the loader as they are.
        Objects.requireNonNull(logger);
        Objects.requireNonNull(vastVideoPlayerModel);
        Objects.requireNonNull(onResolved);
        // Nothing is returned. onResolved runs whenever the loader invokes its callback, which
        // then captures every argument needed by buildPresenter.
        playerFactory.load(
                logger,
                vastScenario.vastMediaFileScenario,
                errorTracker,
                videoPlayerPresenterResult -> onPresenterResolved(
                        logger,
                        vastScenario,
                        vastVideoPlayerModel,
                        onResolved,
                        videoPlayerPresenterResult
                ),
                videoTimings,
                videoPlayerListener
        );
    }
}
