/*
 * Drives a VideoPlayer for one media file and relays its events to an optional listener and a
 * weakly held view. Player lifecycle callbacks start and stop a repeating progress action. Each
 * tick reads the playback position and, only when it has moved, pushes position and duration to
 * the listener, the view's progress bar and the skip button manager. Volume changes from the
 * player update the view's mute icon and report mute or unmute. Surface callbacks from the view
 * connect the player to a surface and start or pause it, and release stops and releases the player
 * while dropping the view.
 */
package com.smaato.sdk.video.vast.vastplayer;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.video.utils.RepeatableAction;
import com.smaato.sdk.video.vast.model.VastMediaFileScenario;
import com.smaato.sdk.video.vast.vastplayer.exception.VideoPlayerException;

import java.lang.ref.WeakReference;

class VideoPlayerPresenter {

    /**
     * Set when playback completes and never cleared here. It keeps a newly available surface from
     * restarting a finished video.
     */
    private boolean completed = false;
    @NonNull
    private WeakReference<VideoPlayerView> viewRef = new WeakReference<>(null);
    @NonNull
    private final VideoPlayer player;
    @NonNull
    private final VideoViewResizeManager resizeManager;
    @NonNull
    private final SkipButtonVisibilityManager skipButtonManager;

    /**
     * May be null or replaced at any time, so every dispatch goes through onNotNull.
     */
    @Nullable
    private PresenterListener listener;

    @NonNull
    private final RepeatableAction progressAction;

    /**
     * Last reported position. It starts at 0, so a tick that reads position 0 dispatches nothing.
     */
    private long lastPositionMillis;

    interface PresenterListener {

        void onVideoImpression();

        void onStarted2(long duration, float volume);

        void onResumed2();

        void onPaused2();

        void onProgress(long position, long duration);

        void onVideoCompleted();

        void onVideoError(int systemVideoErrorCode);

        void onMuted();

        void onUnmuted();

        void onVolumeChanged(float oldVolume, float newVolume);

        void onClosed();
    }


    VideoPlayerPresenter(@NonNull VideoPlayer player,
                         @NonNull VastMediaFileScenario vastMediaFileScenario,
                         @NonNull VideoViewResizeManager resizeManager,
                         @NonNull SkipButtonVisibilityManager skipButtonManager,
                         @NonNull RepeatableActionFactory repeatableActionFactory) {
        this.player = Objects.requireNonNull(player);
        this.resizeManager = Objects.requireNonNull(resizeManager);
        this.skipButtonManager = Objects.requireNonNull(skipButtonManager);
        // The action runs onPositionTick on each repeat. It is started only by the onStarted and
        // onResumed callbacks below.
        this.progressAction = Objects.requireNonNull(repeatableActionFactory.createRepeatableAction(this::onPositionTick));

        player.setLifecycleListener(new VideoPlayer.LifecycleListener() {

            @Override
            public void onStarted(@NonNull VideoPlayer videoPlayer) {
                // Ticks start before the listener hears of the start. The listener receives the
                // duration and volume read at that moment.
                progressAction.start();
                Objects.onNotNull(listener, presenterListener -> presenterListener.onStarted2(videoPlayer.getDuration(), videoPlayer.getCurrentVolume()));
            }

            @Override
            public void onSeekComplete(@NonNull VideoPlayer videoPlayer) {

            }

            @Override
            public void onPaused(@NonNull VideoPlayer videoPlayer) {
                // On pause, completion and error the listener is told before ticks stop. On stop
                // and reset, ticks simply stop.
                Objects.onNotNull(listener, PresenterListener::onPaused2);
                progressAction.stop();
            }

            @Override
            public void onStopped(@NonNull VideoPlayer videoPlayer) {
                progressAction.stop();
            }

            @Override
            public void onCompleted(@NonNull VideoPlayer videoPlayer) {
                Objects.onNotNull(listener, PresenterListener::onVideoCompleted);
                progressAction.stop();
                // Set after notifying the listener, so a later onSurfaceAvailable does not start
                // playback again.
                completed = true;
            }

            @Override
            public void onError(@NonNull VideoPlayer videoPlayer, @NonNull VideoPlayerException videoPlayerException) {
                Objects.onNotNull(listener, presenterListener -> {
                    // Every player exception is reported with the same fixed code 400. The
                    // exception itself is not passed on.
                    presenterListener.onVideoError(400);
                });
                progressAction.stop();
            }

            @Override
            public void onReleased(@NonNull VideoPlayer videoPlayer) {
            }

            @Override
            public void onReset(@NonNull VideoPlayer videoPlayer) {
                progressAction.stop();
            }

            @Override
            public void onResumed(@NonNull VideoPlayer videoPlayer) {
                progressAction.start();
                Objects.onNotNull(listener, PresenterListener::onResumed2);
            }

        });

        // Player volume changes go to updateMuteState, which derives the mute state from the new
        // volume alone.
        player.setOnVolumeChangeListener(this::updateMuteState);
    }

    private void onPositionTick() {
        final long positionMillis = player.getCurrentPositionMillis();
        // Repeated positions are skipped. For example, if two ticks both read 1500 ms, only the
        // first one dispatches.
        if (positionMillis != lastPositionMillis) {
            lastPositionMillis = positionMillis;
            dispatchProgress(positionMillis);
        }
    }

    private void dispatchProgress(long positionMillis) {
        // Duration is read fresh on each dispatch rather than cached.
        final long durationMillis = player.getDuration();
        Objects.onNotNull(listener, presenterListener -> presenterListener.onProgress(positionMillis, durationMillis));
        Objects.onNotNull(viewRef.get(), videoPlayerView -> {
            videoPlayerView.updateProgressBar(positionMillis, durationMillis);
            // Skip button logic runs only while a view is attached, because it needs that view.
            skipButtonManager.onProgressChange(positionMillis, videoPlayerView);
        });
    }

    private void updateMuteState(float volume) {
        // Only an exact volume of 0 counts as muted, so 0.01 reports unmuted. Every change
        // reports, so two non-zero volumes in a row both send onUnmuted.
        final boolean muted = volume == 0;
        Objects.onNotNull(viewRef.get(), videoPlayerView -> videoPlayerView.changeMuteIcon(muted));
        Objects.onNotNull(listener, presenterListener -> {
            if (muted) {
                presenterListener.onMuted();
            } else {
                presenterListener.onUnmuted();
            }
        });
    }

    /**
     * Replaces any earlier view and links the view back to this presenter. It also sets the mute
     * icon from the current volume right away, so the icon is correct before any volume change
     * arrives.
     */
    void attachView(@NonNull VideoPlayerView view) {
        viewRef = new WeakReference<>(view);
        view.setVideoPlayerPresenter(this);
        view.changeMuteIcon(player.getCurrentVolume() == 0.0f);
    }

    void detachView() {
        // Only the view link is dropped; the player and the listener keep running.
        viewRef.clear();
    }

    /**
     * Stops before releasing the player. Unlike dismiss, it does not notify the listener.
     */
    void release() {
        viewRef.clear();
        player.stop();
        player.release();
    }

    void toggleMute() {
        // Toggles between full volume and silence. A volume of 0 becomes 1.0, and any non-zero
        // volume, such as 0.4, becomes 0.
        final boolean muted = player.getCurrentVolume() == 0;
        player.setVolume(muted ? 1.0f : 0.0f);
    }

    void dismiss() {
        // The listener hears onClosed before the player is stopped and released.
        Objects.onNotNull(listener, PresenterListener::onClosed);
        release();
    }

    void onSurfaceChanged(@NonNull Surface surface, int width, int height) {

    }

    void onSurfaceAvailable(@NonNull Surface surface) {
        player.setSurface(surface);
        // The surface is always attached, but playback starts only if the video has not completed,
        // so a finished video is not replayed.
        if (!completed) {
            player.start();
        }
    }

    void onSurfaceDestroyed(@NonNull Surface surface) {
        // The surface is detached first, and then playback is paused so the player does not run
        // without a surface.
        player.setSurface(null);
        player.pause();
    }

    void resizeView(@NonNull VideoPlayerView view, int screenWidth, int screenHeight) {
        resizeManager.resizeToContainerSizes(view, screenWidth, screenHeight);
    }

    void pause() {
        player.pause();
    }

    void resume() {
        // Resuming is done by calling start() on the player again.
        player.start();
    }

    void setListener(@Nullable PresenterListener listener) {
        this.listener = listener;
    }

    void onVolumeChanged(float currentVolume, float maxVolume) {
        // Forwards both values to the listener in the same order, if a listener is set.
        Objects.onNotNull(listener, presenterListener -> presenterListener.onVolumeChanged(currentVolume, maxVolume));
    }
}
