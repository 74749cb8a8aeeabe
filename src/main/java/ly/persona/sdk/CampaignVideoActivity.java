/*
 * Plays a campaign's video on a surface and then shows the inherited web view, handling pause,
 * resume, skip, errors and replay along the way. setupViews builds a video container beneath the
 * web view and registers a surface callback. Once the surface exists, a MediaPlayer is created
 * from the campaign's click URI and started. A background task then polls it about every 250 ms to
 * drive the countdown, the progress bar and the close button. The playbackState field is shared by
 * the listeners, the lifecycle methods and the replay handler, and it decides which transitions
 * apply; completion or skipping hides the video, shows the web view and reports the ad finished.
 */
package ly.persona.sdk;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.PersonalyVideoBridge;
import com.safedk.android.utils.Logger;

import ly.persona.sdk.model.SdkException;

public class CampaignVideoActivity extends CampaignPlayableActivity {

    /**
     * Full-screen holder for the surface, the sound toggle and the close button; its visibility is
     * swapped against the web view's each time playback starts or ends.
     */
    private RelativeLayout videoContainer;
    private SurfaceView surfaceView;
    /**
     * Latest holder handed over by the surface callbacks; it is reused when the error listener has
     * to rebuild the player.
     */
    private SurfaceHolder surfaceHolder;

    private final int STATE_IDLE = 1;

    private final int STATE_PREPARED = 2;

    private final int STATE_PLAYING = 3;

    private final int STATE_PAUSED = 4;

    private final int STATE_FINISHED = 5;

    /**
     * One of the five STATE_ constants; starts as STATE_IDLE in setupViews and gates the resume,
     * back-press, completion and replay paths.
     */
    private int playbackState;

    private MediaPlayer mediaPlayer;

    /**
     * Playback position in milliseconds, written only by onPause. It stays 0 until the first
     * pause, so a player created before any pause starts from the beginning.
     */
    private int pausedPosition;

    private ImageView soundToggleView;

    /**
     * Kept outside the player so that mute survives when the error listener recreates it.
     */
    private boolean soundOn = true;

    /**
     * Called when the decoder learns or changes the frame size, so the surface is resized to the
     * real aspect ratio.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
            adjustVideoSize();
        }
    };


    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Records the completion with the creative tracker before the view swap below.
            Logger.d("Personaly|SafeDK: Execution> Lly/persona/sdk/CampaignVideoActivity$OooO0OO;->onCompletion(Landroid/media/MediaPlayer;)V");
            CreativeInfoManager.onVideoCompleted("ly.persona.sdk", mp);
            SdkLogger.debug("Completion!  state =" + playbackState);

            videoContainer.setVisibility(View.GONE);

            WebView impl = webView;
            if (impl != null) {
                impl.setVisibility(View.VISIBLE);
            }
            // A skip through onCloseClicked has already set STATE_FINISHED and reported, so this
            // check keeps the finish from being reported twice.
            if (playbackState != STATE_FINISHED) {
                reportFinished();
            }

            playbackState = STATE_FINISHED;
        }
    };

    /**
     * Handles a playback failure by discarding the player and starting a fresh one at
     * pausedPosition. Returning true marks the error as handled, so MediaPlayer does not go on to
     * call the completion listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                SdkLogger.debug(String.format("Media player Type(%s%s)", what, extra));
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                SdkLogger.debug("media player " + mp);
                videoContainer.setVisibility(View.VISIBLE);

                final WebView impl = webView;
                if (impl != null) {
                    impl.setVisibility(View.GONE);
                }
                // Built from the same click URI and the last known surface holder;
                // MediaPlayer.create returns null if it cannot prepare, which leads to the else
                // branch.
                mediaPlayer = createMediaPlayer(surfaceHolder);
                if (mediaPlayer != null) {

                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnErrorListener(errorListener);
                    // Restores mute on the new player, which always starts at full volume.
                    if (!soundOn) {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                    }
                    PersonalyVideoBridge.MediaPlayerStart(mediaPlayer);
                    mediaPlayer.seekTo(pausedPosition);
                    playbackState = STATE_PLAYING;
                    startCountdown();
                    SdkLogger.debug("Resuming media player at:" + pausedPosition);
                    updateProgress();
                } else {
                    // Error code 2 is used for every playback failure in this class; the activity
                    // closes after notifying the campaign.
                    getCampaign().notifyError(SdkException.create(2, "media player error"));
                    finish();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                getCampaign().notifyError(SdkException.create(2, e));
                finish();
            }
            return true;
        }
    };

    /**
     * Toggles between silent and full volume and swaps the icon; taps while the player is paused
     * or missing do nothing.
     */
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (soundOn) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    soundOn = false;
                    soundToggleView.setImageResource(R.drawable.sound_off);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    soundOn = true;
                    soundToggleView.setImageResource(R.drawable.sound_on);
                }
            }
        }
    };

    /**
     * Runs on the UI thread for each poll. Positions are whole seconds through integer division,
     * except that the rewarded progress bar uses milliseconds. For a skippable video at 2700 ms,
     * currentPosition is 2, so the text shows "3" and the bar 3 of its max 5. From second 5 on,
     * the close button replaces the countdown and the values stop updating.
     */
    private void updateProgress() {
        if (mediaPlayer.isPlaying()) {
            final int total = mediaPlayer.getDuration() / 1000;
            final int currentPosition = mediaPlayer.getCurrentPosition() / 1000;

            if (getCampaign().isNotRewarded()) {
                if (currentPosition >= 5 && closeButton.getVisibility() == View.GONE) {
                    setCloseButtonVisible(true);
                    countdownText.setVisibility(View.GONE);
                } else if (currentPosition < 5 && closeButton.getVisibility() == View.VISIBLE) {
                    setCloseButtonVisible(false);
                    countdownText.setVisibility(View.VISIBLE);
                }

                if (currentPosition <= 5) {
                    countdownText.setText(String.valueOf(5 - currentPosition));
                    progressView.setProgress(5 - currentPosition);
                }
            } else {
                // Example: a 30000 ms video at 12400 ms shows "18" (30 minus 12), and the bar is
                // set to 30000 minus 12400, giving 17600, because surfaceCreated set its max to
                // the duration in milliseconds.
                countdownText.setText(String.valueOf(total - currentPosition));
                progressView.setProgress(progressView.getMaxProgress() - mediaPlayer.getCurrentPosition());
            }

        }
    }

    /**
     * One instance is launched by each start path (first play, error restart, resume, replay); it
     * runs until the player stops playing.
     */
    private class VideoProgressTask extends AsyncTask<String, String, String> {

        /**
         * Shows the countdown before polling starts
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getCampaign().isNotRewarded()) {
                setCloseButtonVisible(false);
            }
            countdownText.setVisibility(View.VISIBLE);
        }

        /**
         * Polls the playback position while the video is playing
         */
        @Override
        protected String doInBackground(String... args) {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                try {
                    // The loop ends when playback pauses or stops, when the position passes the
                    // duration, or when the field is cleared; any exception just ends polling.
                    while (mediaPlayer != null && mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration()) {
                        if (mediaPlayer.isPlaying()) {
                            publishProgress();
                            Thread.sleep(250);
                        } else {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            try {
                updateProgress();
            } catch (Throwable e) {
                // A failed UI update is only logged, so polling keeps going.
                SessionManager.getInstance().loader.logError(e, "Error with timer of video");
            }
        }
    }

    protected void startCountdown() {
        VideoProgressTask handler = new VideoProgressTask();
        handler.execute();
    }


    /**
     * Protected so a subclass can supply the player another way; a null return is treated as a
     * failure by both callers.
     */
    protected MediaPlayer createMediaPlayer(SurfaceHolder holder) {
        return MediaPlayer.create(CampaignVideoActivity.this, getCampaign().getClickUri(), holder);
    }

    /**
     * Builds the container with the surface centred at full width, the sound toggle in the
     * bottom-right corner with 20 px margins, and the inherited close button hidden until playback
     * allows it.
     */
    private void createVideoViews(RelativeLayout root) {
        videoContainer = new RelativeLayout(this.getApplicationContext());
        videoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        surfaceView = new SurfaceView(this.getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        videoContainer.addView(surfaceView, layoutParams);

        soundToggleView = new ImageView(this.getApplicationContext());
        // progressWidth and progressHeight must already be set, which is why setupViews calls
        // updateSizes first.
        layoutParams = new RelativeLayout.LayoutParams(progressWidth, progressHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(0, 0, 20, 20);
        soundToggleView.setImageResource(R.drawable.sound_on);
        soundToggleView.setOnClickListener(soundClickListener);

        videoContainer.addView(soundToggleView, layoutParams);

        addCloseButton(videoContainer);
        setCloseButtonVisible(false);

        root.addView(videoContainer);
    }

    /**
     * The surface is created anew each time the activity becomes visible again, so the player is
     * created or reattached here rather than in onResume.
     */
    private void setupSurfaceCallback() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    // Reattaches output after the surface is created or resized; surfaceCreated
                    // does not set the display for a paused player, so this call covers it.
                    mediaPlayer.setDisplay(surfaceHolder);
                }
                SdkLogger.debug("surfaceChanged!");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    SdkLogger.debug("surfaceCreated");
                    surfaceHolder = holder;

                    if (getCampaign().getClickUri() != null) {
                        // Returning to a paused video only restores the listeners here; onResume
                        // restarts playback.
                        if (playbackState == STATE_PAUSED && mediaPlayer != null) {
                            mediaPlayer.setOnCompletionListener(completionListener);
                            mediaPlayer.setOnErrorListener(errorListener);
                            mediaPlayer.setScreenOnWhilePlaying(true);
                        } else if (playbackState == STATE_FINISHED) {
                            videoContainer.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        } else if (mediaPlayer == null) {
                            mediaPlayer = createMediaPlayer(surfaceHolder);

                            if (mediaPlayer != null) {
                                mediaPlayer.setOnErrorListener(errorListener);
                                mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);

                                SdkLogger.debug("media player " + String.valueOf(mediaPlayer));

                                mediaPlayer.setOnCompletionListener(completionListener);

                                PersonalyVideoBridge.MediaPlayerStart(mediaPlayer);
                                mediaPlayer.seekTo(pausedPosition);

                                if (getCampaign().isNotRewarded()) {
                                    // Skippable videos count down five seconds until the close button shows
                                    progressView.setMaxProgress(5);
                                } else {
                                    progressView.setMaxProgress(mediaPlayer.getDuration());
                                }

                                // The bar starts full and counts down: 5 for skippable videos, the
                                // duration in milliseconds otherwise.
                                progressView.setProgress(progressView.getMaxProgress());

                                playbackState = STATE_PLAYING;
                                startCountdown();

                                // prepareAndStart runs only for a first play from position 0, not
                                // for a restart at a saved position.
                                if (pausedPosition == 0) {
                                    prepareAndStart();
                                }

                            }
                        }
                    } else {
                        getCampaign().notifyError(SdkException.create(2, "video file is missed"));
                        finish();
                    }
                } catch (Throwable e) {
                    getCampaign().notifyError(SdkException.create(2, e));
                    finish();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    // Detaches output so the player does not keep drawing to a surface that no
                    // longer exists.
                    mediaPlayer.setDisplay(null);
                }
                SdkLogger.debug("surfaceDestroyed");
            }
        });
    }

    /**
     * Fits the surface to the screen while keeping the video's aspect ratio. For a 1080x1920
     * portrait screen and a 1280x720 video, the orientations differ. videoRatio is about 1.78,
     * which exceeds screenRatio 0.5625, so the surface becomes 1080 wide and 1080/1.78, about 607,
     * high. When the orientations match, the long side fills the screen: a 1920x1080 landscape
     * screen gives 1920x1080.
     */
    private void adjustVideoSize() {
        if (mediaPlayer != null) {

            final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

            final float screenRatio = (float) screenWidth / (float) screenHeight;

            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();

            final float videoRatio = videoWidth / (float) videoHeight;
            final int screenOrientation = DeviceUtils.getOrientation(this);
            final int videoOrientation = (videoHeight > videoWidth) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            if (screenOrientation == videoOrientation) {
                if (videoOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams.height = screenHeight;
                    layoutParams.width = (int) ((float) screenHeight * videoRatio);
                } else {
                    layoutParams.width = screenWidth;
                    layoutParams.height = (int) ((float) screenWidth / videoRatio);
                }
            } else {
                if (videoRatio > screenRatio) {
                    layoutParams.width = screenWidth;
                    layoutParams.height = (int) ((float) screenWidth / videoRatio);
                } else {
                    layoutParams.width = (int) ((float) screenHeight * videoRatio);
                    layoutParams.height = screenHeight;
                }
            }
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void setupViews(final RelativeLayout root, Bundle icicle) {
        updateSizes();
        playbackState = STATE_IDLE;
        createVideoViews(root);
        addWebView(root);
        setupSurfaceCallback();
        getCampaign().onAdShown(getCampaign().getOfferId());
    }

    @Override
    protected void addWebView(RelativeLayout root) {
        super.addWebView(root);
        // Hidden but still laid out, so the page can load while the video plays.
        webView.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void loadContent() {
        loadBaseHtml();
    }

    /**
     * Acts only while the player is playing. It stops the player, shows the page and sets
     * STATE_FINISHED before reporting, so the completion listener will not report again and the
     * replay handler accepts the state.
     */
    @Override
    protected void onCloseClicked() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            PersonalyVideoBridge.MediaPlayerStop(mediaPlayer);
            SdkLogger.debug("SKIP!  state =" + playbackState);

            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            playbackState = STATE_FINISHED;
            reportFinished();
        }
    }

    /**
     * Used after a pause: start continues from the player's own position, so no seek is needed.
     * The countdown task is relaunched because the previous one ended when playback paused.
     */
    protected void resumePlayback() {
        videoContainer.setVisibility(View.VISIBLE);
        final WebView impl = webView;
        if (impl != null) {
            impl.setVisibility(View.GONE);
        }
        if (mediaPlayer != null) {
            PersonalyVideoBridge.MediaPlayerStart(mediaPlayer);
            playbackState = STATE_PLAYING;
            startCountdown();
            SdkLogger.debug("onResume pausedTime: " + pausedPosition);

            updateProgress();
        }
    }

    /**
     * Back acts as a skip only once the close button is visible, and closes the activity once the
     * video is finished. In every other state it is ignored, so back cannot leave before skipping
     * is allowed.
     */
    @Override
    public void onBackPressed() {
        if (closeButton.getVisibility() == View.VISIBLE &&
                (playbackState == STATE_PLAYING || playbackState == STATE_PAUSED)) {

            onCloseClicked();
        } else if (playbackState == STATE_FINISHED) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoder; the field is cleared so any callback arriving later sees no player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the surface size for the new screen width and height after rotation.
        adjustVideoSize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // Saved in milliseconds for the surface and error paths that seek back to it.
                pausedPosition = mediaPlayer.getCurrentPosition();
                SdkLogger.debug("onPause pausedTime: " + pausedPosition);
                playbackState = STATE_PAUSED;
            }
        } catch (Throwable e) {
            SessionManager.getInstance().loader.logError(e, "Error on media player pausing");
            getCampaign().notifyError(SdkException.create(2, e));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a paused player is restarted here; the first play happens in surfaceCreated once
        // the surface is ready.
        if (mediaPlayer != null && playbackState == STATE_PAUSED) {
            try {
                resumePlayback();
            } catch (Throwable e) {
                SessionManager.getInstance().loader.logError(e, "Error on media player resuming");

                getCampaign().notifyError(SdkException.create(2, e));
            }
        }
    }

    /**
     * Created on the main thread, so its messages run there. Methods called from page JavaScript
     * are not on the UI thread, and views and the player must be touched on it.
     */
    private Handler replayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The view swap happens on every message, even when the state check below rejects the
            // restart.
            webView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);

            if (mediaPlayer != null && playbackState == STATE_FINISHED) {
                try {
                    PersonalyVideoBridge.MediaPlayerStart(mediaPlayer);
                    // Seeks to 1 ms, which restarts the video from its beginning; updateProgress
                    // then hides the close button again for skippable videos.
                    mediaPlayer.seekTo(1);
                    startCountdown();
                    playbackState = STATE_PLAYING;
                } catch (Throwable e) {
                    SessionManager.getInstance().loader.logError(e, "Error with media player");
                    getCampaign().notifyError(SdkException.create(2, e));
                }
            }
        }
    };

    @JavascriptInterface
    @Override
    public void replay() {
        // The message number carries no meaning; handleMessage never reads it.
        replayHandler.sendEmptyMessage(1);
    }

    @JavascriptInterface
    @Override
    public void reportFinished() {
        // Also exposed to page JavaScript, and called by both the completion and skip paths with
        // the campaign's offer id.
        getCampaign().onAdFinished(getCampaign().getOfferId());
    }

    /**
     * Safedk Integration
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Hands each touch to the creative tracker before normal dispatch; the return value is
        // unchanged.
        DetectTouchUtils.activityOnTouch("ly.persona.sdk", motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
