/*
 * Shows a native ad's media inside an inflated layout, either as an image or as a video in a
 * centred VideoView with a sound toggle. setData normalises the media type in the given
 * AdRequestOptions and stores both objects. showView then checks the data, resets playback state
 * and runs setupImage or setupVideo according to that type. For video, a layout listener sizes the
 * VideoView from the file's own dimensions and calls startPlaying, whose prepared callback
 * captures the MediaPlayer that the mute, pause, resume and playing-state methods act on. The
 * settings object is shared state: its sound, auto-play and close flags drive looping, auto-start
 * and muting, and muting writes back to it.
 */
package ly.persona.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.PersonalyVideoBridge;
import com.safedk.android.utils.Logger;

import ly.persona.sdk.model.AdRequestOptions;
import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.SdkException;

import java.util.Locale;

/**
 * <p>將原生廣告資料顯示於圖片或影音容器中.</p>
 *
 * <pre>{@code
 *   mediaView = (MediaView) findViewById(R.id.media);
 *   NativeAdData data;
 *   AdRequestOptions settings;
 *
 *   // Bind data to MediaView
 *   mediaView.setData(data, settings);
 *   mediaView.showView();
 * }</pre>
 *
 * <p>For example, illustrate how to listen event</p>
 * <pre>{@code
 *   mediaView.setVideoListener(new MediaView.VideoListener() {
 *       public void onVideoCompleted() {
 *           // Handle Video Completion
 *       }
 *   });
 * }</pre>
 *
 */
public final class MediaView extends FrameLayout {

    private ImageView imageView;

    private VideoView videoView;

    /**
     * Switched between GONE and VISIBLE opposite to imageView, so only one kind of media is shown
     * at a time.
     */
    private View videoContainer;

    private ImageView soundButton;

    /**
     * Clickable overlay on the video; a click on it toggles mute just like a click on soundButton.
     */
    private View clickView;

    private NativeAdData data;

    /**
     * Set only from the prepared, completion and error callbacks, so it stays null until the video
     * has been prepared or has failed; until then the mute, pause, resume and playing-state calls
     * do nothing.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Guards onVideoCompleted so the listener fires once per showing; reset clears it again.
     */
    private boolean videoCompleted;

    /**
     * Replaced by setData; its close-enabled flag holds the current muted state.
     */
    private AdRequestOptions settings = new AdRequestOptions();

    private final void log(String message) {
    }

    /**
     * @param context The Context the view is running in, through which it can
     * * access the current theme, resources, etc.
     */
    public MediaView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * @param context The Context the view is running in, through which it can
     * * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public MediaView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context The Context the view is running in, through which it can
     * * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for the view.
     * Can be 0 to not look for defaults.
     */
    public MediaView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bindViews();
    }


    private void bindViews() {
        // Inflates the layout with this view as parent and attaches it, then looks up the child
        // views that every other method uses.
        View root = LayoutInflater.from(this.getContext()).inflate(R.layout.pn_media_layout, this, true);

        imageView = (ImageView) root.findViewById(R.id.pn_media_image_view);
        videoView = (VideoView) root.findViewById(R.id.pn_media_video_view);
        videoContainer = root.findViewById(R.id.pn_video_container);
        soundButton = (ImageView) root.findViewById(R.id.pn_media_sound_button);
        clickView = root.findViewById(R.id.pn_video_click_view);
        // Both the sound button and the overlay share one listener, so either click flips the
        // muted state.
        soundButton.setOnClickListener(muteClickListener);
        clickView.setOnClickListener(muteClickListener);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (1 == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Takes the image path from data.getCategory(); an empty path returns early and leaves the
     * views as reset left them. Otherwise it shows the image in place of the video container and
     * lets ImageUtils load the image once this view has been laid out.
     */
    private void setupImage() {
        final String imagePath = data.getCategory();
        log("setupImage() data.getImageFilePath(): " + imagePath);
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        imageView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.GONE);
        ImageUtils.loadImageWhenLaidOut(imageView, this, imagePath);
        log("setupImage");
    }

    /**
     * Takes the video path from data.getTitle() and returns without changes when it is empty.
     * Otherwise it shows the video container and registers the sizing listener and the completion
     * and error callbacks; playback itself only starts from the layout listener.
     */
    private void setupVideo() {
        final String videoPath = data.getTitle();
        log("setupVideo() data.getVideoFilePath(): " + videoPath);
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }

        imageView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
        // Once laid out, size the video to fit this view and start playback
        getVideoView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Both stay 0 if any metadata step throws, which keeps the listener
                        // registered so the next layout pass tries again.
                        int viewWidth = 0;
                        int viewHeight = 0;
                        MediaMetadataRetriever mmr = null;
                        try {
                            // The retriever reads width and height from the video file; a missing
                            // value makes Integer.parseInt throw, which lands in the catch.
                            mmr = new MediaMetadataRetriever();
                            Uri videoUri = Uri.parse(videoPath);
                            mmr.setDataSource(getContext(), videoUri);
                            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            int iHeight = Integer.parseInt(height);
                            int iWidth = Integer.parseInt(width);

                            // Element 0 is the target width and element 1 the target height,
                            // computed against this view for the video's own size.
                            int[] v = ImageUtils.computeViewSize(MediaView.this, iWidth, iHeight);

                            viewWidth = v[0];
                            viewHeight = v[1];
                            log("setupVideo() viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
                            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                            // Centres the resized video in its RelativeLayout parent; -1 is the
                            // value of RelativeLayout.TRUE.
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            videoView.setLayoutParams(params);
                            videoView.requestLayout();
                            soundButton.requestLayout();
                            requestLayout();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            // Released in finally so the retriever's native resources are freed on
                            // success and failure alike.
                            if (mmr != null) {
                                try {
                                    mmr.release();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Playback starts, and the listener is removed, only after a non-zero size
                        // was computed; without the removal every later layout pass would set the
                        // URI and start again.
                        if (viewWidth != 0 && viewHeight != 0) {
                            startPlaying();
                            // removeOnGlobalLayoutListener exists from API 16 on; older versions
                            // only offer the deprecated removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                videoView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });


        // Layers the video surface above other surface views in the window.
        videoView.setZOrderMediaOverlay(true);

        getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Notifies the listener once per showing, then either loops or stops. With sound
            // enabled in the settings the player is restarted and rewound to 0. Otherwise reset
            // pauses at 0, and videoCompleted is set again afterwards because reset clears it, so
            // a later completion does not notify twice.
            public void handleCompletion(MediaPlayer mp) {
                log("setOnCompletionListener");
                mediaPlayer = mp;
                if (!videoCompleted) {
                    videoCompleted = true;
                    if (videoListener != null) {
                        videoListener.onVideoCompleted();
                    }
                }
                if (settings.isSoundEnabled()) {
                    if (!mp.isPlaying()) {
                        PersonalyVideoBridge.MediaPlayerStart(mp);
                    }
                    mp.seekTo(0);
                } else {
                    reset();
                    videoCompleted = true;
                }
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.d("Personaly|SafeDK: Execution> Lly/persona/sdk/MediaView$OooO0O0;->onCompletion(Landroid/media/MediaPlayer;)V");
                CreativeInfoManager.onVideoCompleted("ly.persona.sdk", mp);
                handleCompletion(mp);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log("setOnErrorListener");
                // Keeps the failing player so later mute or pause calls still reach it; returning
                // false marks the error as not handled here.
                mediaPlayer = mp;
                return false;
            }
        });

        log("setupVideo");
    }

    /**
     * Returns the view to its pre-show state. It clears the completion flag and the image,
     * detaches any prepared callback so a pending prepare no longer auto-plays, and pauses the
     * video at position 0.
     */
    private void reset() {
        log("reset");
        videoCompleted = false;
        imageView.setImageDrawable(null);
        videoView.setOnPreparedListener(null);
        videoView.seekTo(0);
        videoView.pause();
    }

    /**
     * Does nothing without data. It sets the video URI from data.getTitle(); once prepared, it
     * stores the player, reapplies the muted state kept in settings and starts playback only when
     * auto-play is enabled. Any exception is printed and swallowed.
     */
    private void startPlaying() {

        if (data == null) {
            return;
        }

        try {
            videoView.requestFocus();
            String videoPath = data.getTitle();
            log("startPlaying() data.getVideoFilePath(): " + videoPath);
            Uri videoUri = Uri.parse(videoPath);
            PersonalyVideoBridge.VideoViewSetVideoUri(videoView, videoUri);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mediaPlayer = mp;
                    }
                    // Applies the stored mute state to each newly prepared player, which also sets
                    // the matching sound icon.
                    setVideoMuted(settings.isCloseEnabled());

                    if (settings.isAutoPlayEnabled()) {
                        PersonalyVideoBridge.VideoViewPlay(videoView);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Shared by soundButton and clickView; each click inverts the muted state stored in settings.
     */
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setVideoMuted(!settings.isCloseEnabled());
        }
    };

    /**
     * Sets the volume to 0 or 1 on both channels, stores the state in the settings' close-enabled
     * flag and swaps the sound icon. With no player yet nothing changes, not even the stored flag,
     * so a click before preparation has no effect.
     */
    private void setVideoMuted(boolean muted) {
        if (mediaPlayer != null) {
            try {
                if (muted) {
                    mediaPlayer.setVolume(0f, 0f);
                    settings.setCloseEnabled(true);
                    soundButton.setImageResource(R.drawable.sound_off);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    settings.setCloseEnabled(false);
                    soundButton.setImageResource(R.drawable.sound_on);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when no player has been captured or when isPlaying throws, for example on a
     * released player.
     */
    public boolean isVideoPlaying() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pauses the captured player directly; errors such as a call in an invalid player state are
     * printed and ignored.
     */
    public void pauseVideo() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 以資料顯示廣告的圖片或影音
     */
    public void showView() {
        // Only AdResponse.Ad data is shown; other NativeAdData is ignored without an error.
        if (data == null || !(data instanceof AdResponse.Ad)) {
            return;
        }

        // Data that isn't clickable reports error code 2 to the placement's NativeAd and shows
        // nothing.
        if (!data.isClickable()) {
            String exceptionMsg = "data set is not precached for MediaView, please precache it before showing the ad";
            NativeAd.getInstance(data.getPlacementId()).notifyError(SdkException.create(2, exceptionMsg));
            return;
        }

        log("showView");
        // reset runs before setup so a previous showing's completion flag, image and prepared
        // callback do not carry over.
        reset();
        // Any type other than image or video leaves both views as reset left them; setData limits
        // the type to these two values.
        switch (settings.getMediaType()) {
            case "image":
                setupImage();
                break;
            case "video":
                setupVideo();
                break;
        }
    }

    /**
     * 從暫停的位置繼續播放廣告影音.
     */
    public void resumeVideo() {
        try {
            // Starts the captured player through the video bridge; before a player is captured
            // nothing happens.
            if (mediaPlayer != null) {
                PersonalyVideoBridge.MediaPlayerStart(mediaPlayer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public VideoView getVideoView() {
        return videoView;
    }


    /**
     * 設定廣告資料與顯示設定.
     * @param data NativeAdData
     * @param settings AdRequestOptions
     */
    @SuppressLint("WrongConstant")
    public void setData(@NonNull NativeAdData data, AdRequestOptions settings) {
        String creativeType = settings.getMediaType();
        String callToAction = data.getCallToAction();
        // Any type other than video or image, in any letter case, falls back to video before
        // lowercasing: MEDIA becomes video, while IMAGE is kept and then lowered to image.
        if (!creativeType.equalsIgnoreCase("video") &&
                !creativeType.equalsIgnoreCase("image")
                ) {
            // Give default
            settings.setMediaType("video");
        }
        creativeType = settings.getMediaType().toLowerCase(Locale.US);
        settings.setMediaType(creativeType);
        callToAction = data.getCallToAction();
        // A call-to-action text of video or image, in any case, overrides the type; for example
        // type image with call to action Video ends as video. Any other call-to-action text leaves
        // the type unchanged.
        switch (creativeType) {
            case "image":
                if (!TextUtils.isEmpty(callToAction) && callToAction.equalsIgnoreCase("video")) {
                    settings.setMediaType("video");
                }
                break;
            case "video":
                if (!TextUtils.isEmpty(callToAction) && callToAction.equalsIgnoreCase("image")) {
                    settings.setMediaType("image");
                }
                break;
        }

        // The given settings object is kept and was changed in place, so the caller's instance
        // sees the normalised type and later mute changes.
        this.data = data;
        this.settings = settings;
        log("setData setCreativeType: " + settings.getMediaType());
    }


    /**
     * Null until setVideoListener is called; completions before then go unreported.
     */
    private VideoListener videoListener;

    /**
     * Video event listener 影音事件回呼
     * @param listener VideoListener
     */
    public final void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * 影音廣告的事件
     */
    public interface VideoListener {

        /**
         * Called the first time the video completes playing after it is shown.
         */
        void onVideoCompleted();

    }

}
