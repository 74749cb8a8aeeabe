/*
 * Builds and drives the top overlay of the VAST player: the mute, skip, rewind and close buttons,
 * the ad title and an auto-close countdown. hide() inflates the overlay layout once, then binds
 * each control into its field and attaches click handlers that forward taps to a weakly held
 * listener. bindScene sets icons, title and which buttons show from the player status. onProgress
 * reveals skip or close once playback passes the scene's threshold, and onReady runs the countdown
 * and closes at zero. Every field is filled only by hide(), so calls made before it end in a
 * caught and logged exception.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletix.adfalcon.android.sdk.R;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Top overlay of the VAST player holding the mute, skip, rewind and close buttons,
 * the ad title and the auto-close countdown.
 */
@SuppressWarnings("FieldCanBeLocal")
public class VastTopContainerView extends BaseAdView {

    /**
     * Held weakly, so this overlay does not keep the listener alive; it is read through
     * getTopContainerListener, which yields null when it was never set or has been collected.
     */
    private WeakReference<VastTopContainerListener> topContainerListener;

    private ImageView muteImgView;
    private ImageView skipImgView;
    private ImageView rewindImgView;
    private ImageView closeImgView;
    private TextView titleTxtView;
    private TextView autoCloseTxtView;
    private RelativeLayout autoCloseRelativeLayout;

    /**
     * Set by bindScene from whether the ad duration is positive; bindScene then uses it to decide
     * whether close is shown during playback.
     */
    private boolean skippableLinear;

    public VastTopContainerView(Context context) {
        super(context);
    }

    /**
     * Listener registration is wrapped so the constructor never throws on it; a null listener
     * leaves none registered.
     */
    public VastTopContainerView(Context context, VastVideoPlayer player, VastTopContainerListener listener) {
        super(context, player);
        try {
            setTopContainerListener(listener);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Each icon shows the action a tap would perform: a muted player gets the unmute icon and an
     * unmuted one gets the mute icon.
     */
    private void applyButtonIcons() throws Exception {
        if (getVastPlayer().isMuted()) {
            getMuteImgView().setImageResource(R.drawable.unmute_btn);
        } else {
            getMuteImgView().setImageResource(R.drawable.mute_btn);
        }
        getSkipImgView().setImageResource(R.drawable.close_btn);
        getRewindImgView().setImageResource(R.drawable.replay_btn);
        getCloseImgView().setImageResource(R.drawable.close_btn);
    }

    private void bindSkipButton() throws Exception {
        setSkipImgView((ImageView) findViewById(R.id.skip_img_view));
        getSkipImgView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getTopContainerListener() != null) {
                    getTopContainerListener().onSkip();
                }
            }
        });
    }

    /**
     * Close reports onClose only when the player status is END or FAIL; any other status, such as
     * a tap mid-play, reports onCloseBeforeEnd instead.
     */
    private void bindCloseButton() throws Exception {
        setCloseImgView((ImageView) findViewById(R.id.close_img_view));
        getCloseImgView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getTopContainerListener() == null) {
                    return;
                }
                if (getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.END ||
                        getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.FAIL) {
                    getTopContainerListener().onClose();
                } else {
                    getTopContainerListener().onCloseBeforeEnd();
                }
            }
        });
    }

    private void bindAutoCloseView() throws Exception {
        setAutoCloseRelativeLayout((RelativeLayout) findViewById(R.id.auto_close_container));
        setAutoCloseTxtView((TextView) findViewById(R.id.auto_close_txt_view));

        // A tap cancels auto-close only while the box is not GONE and no animation is still
        // running, so extra taps during the 250 ms collapse are ignored.
        getAutoCloseRelativeLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (getAutoCloseRelativeLayout().getVisibility() != View.GONE &&
                            (getAutoCloseRelativeLayout().getAnimation() == null ||
                                    getAutoCloseRelativeLayout().getAnimation().hasEnded())) {
                        getAutoCloseRelativeLayout().clearAnimation();

                        // Scales X from 1 to 0 about the right edge (pivot 1 relative to self), so
                        // the box shrinks toward the right; fill-after holds it collapsed until
                        // onAnimationEnd sets it GONE.
                        ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
                        animation.setDuration(250);
                        animation.setFillEnabled(true);
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                getAutoCloseRelativeLayout().setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        getAutoCloseRelativeLayout().startAnimation(animation);

                        // Restores full title opacity, which showAutoCloseView dimmed to 0.2.
                        getTitleTxtView().setAlpha(1f);
                        getTopContainerListener().onAutoCloseCancelled();
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }

    private void bindMuteButton() throws Exception {
        setMuteImgView((ImageView) findViewById(R.id.mute_img_view));

        getMuteImgView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTopContainerListener() != null) {
                    // The icon is picked from the mute state before the toggle and set before the
                    // listener acts; onProgress re-syncs it from isMuted on the next tick.
                    if (getVastPlayer().isMuted()) {
                        getMuteImgView().setImageResource(R.drawable.mute_btn);
                        getTopContainerListener().onUnmute();
                    } else {
                        getMuteImgView().setImageResource(R.drawable.unmute_btn);
                        getTopContainerListener().onMute();
                    }
                }
            }
        });
    }

    private void bindRewindButton() throws Exception {
        setRewindImgView((ImageView) findViewById(R.id.rewind_img_view));

        getRewindImgView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getTopContainerListener() != null) {
                    getTopContainerListener().onRewind();
                }
            }
        });
    }

    private void bindTitleView() {
        setTitleTxtView((TextView) findViewById(R.id.title_txt_view));
    }

    /**
     * Reverse of the cancel animation: X grows from 0 to 1 from the right edge over 250 ms, and
     * the title is dimmed to 0.2 alpha while the countdown is shown.
     */
    private void showAutoCloseView() {
        getAutoCloseRelativeLayout().setVisibility(View.VISIBLE);

        getAutoCloseRelativeLayout().clearAnimation();

        ScaleAnimation animation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        getAutoCloseRelativeLayout().startAnimation(animation);
        getTitleTxtView().setAlpha(0.2f);
    }

    @Override
    public void bindScene(VastAd2 vastAd) {
        try {
            super.bindScene(vastAd);
            applyButtonIcons();
            getTitleTxtView().setText(vastAd.getAdTitle());

            setSkippableLinear(vastAd.getDuration() > 0);

            // Set visibility of views
            if (getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.END ||
                    getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.FAIL) {
                // Ended or failed playback: mute and skip are hidden and close is shown, while
                // rewind appears only after END and never after FAIL. The countdown box is hidden
                // and the title restored only when auto-close is off and the scene delay is 0 or
                // less; otherwise both are left as they were.
                getMuteImgView().setVisibility(View.INVISIBLE);
                if (getVastPlayer().getPlayerStatus() != VastVideoPlayer.PlayerStatus.FAIL) {
                    getRewindImgView().setVisibility(View.VISIBLE);
                } else {
                    getRewindImgView().setVisibility(View.INVISIBLE);
                }
                getSkipImgView().setVisibility(View.INVISIBLE);
                getCloseImgView().setVisibility(View.VISIBLE);
                if (!getVastPlayer().isAutoCloseEnabled() &&
                        !getVastPlayer().isAutoCloseEnabled() &&
                        getScene().getAutoCloseDelay() <= 0) {
                    getAutoCloseRelativeLayout().setVisibility(View.GONE);
                    getTitleTxtView().setAlpha(1f);
                }
            } else {
                // During playback skip and rewind stay hidden. A skippable ad also hides close and
                // leaves onProgress to reveal skip or close later, while any other ad shows close
                // from the start.
                if (isSkippable()) {
                    getSkipImgView().setVisibility(View.INVISIBLE);
                    getMuteImgView().setVisibility(View.VISIBLE);
                    getRewindImgView().setVisibility(View.INVISIBLE);
                    getCloseImgView().setVisibility(View.INVISIBLE);
                } else {
                    getCloseImgView().setVisibility(View.VISIBLE);
                    getSkipImgView().setVisibility(View.INVISIBLE);
                    getMuteImgView().setVisibility(View.VISIBLE);
                    getRewindImgView().setVisibility(View.INVISIBLE);
                }
                // The countdown is only shown through onReady, so it is hidden while the ad is
                // playing.
                getAutoCloseRelativeLayout().setVisibility(View.GONE);
                getTitleTxtView().setAlpha(1f);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public boolean isSkippable() {
        return skippableLinear;
    }

    @Override
    public void hide() {
        try {
            super.hide();

            // Inflates the layout only when top_container is not already present, so repeated
            // hide() calls rebind the same views instead of stacking new overlays.
            if (findViewById(R.id.top_container) == null) {
                addView(LayoutInflater.from(getContext()).inflate(R.layout.vast_player_top_container, null), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }

            // Binding runs on every call and refreshes the view fields and click handlers that the
            // rest of the class reads.
            bindMuteButton();
            bindSkipButton();
            bindRewindButton();
            bindCloseButton();
            bindAutoCloseView();
            bindTitleView();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void onProgress(int currentDuration, int totalDuration) {
        try {
            super.onProgress(currentDuration, totalDuration);

            // The mute icon is re-synced on each tick, so mute changes made elsewhere still show
            // up.
            if (getVastPlayer().isMuted()) {
                getMuteImgView().setImageResource(R.drawable.unmute_btn);
            } else {
                getMuteImgView().setImageResource(R.drawable.mute_btn);
            }
            // The scene duration works as the threshold: with a value of 5, the first tick where
            // currentDuration reaches 5 reveals a button. A value of 0 or less never does.
            if ((getScene().getDuration() > 0) &&
                    (currentDuration >= getScene().getDuration())) {
                // Both buttons must be hidden, so this fires on only one tick, and onSkipAvailable
                // is sent at most once. When bindScene has already shown close, as it does for an
                // ad that is not skippable, this block is passed over.
                if (getSkipImgView().getVisibility() != View.VISIBLE &&
                        getCloseImgView().getVisibility() != View.VISIBLE) {
                    if (getScene().isSkipButtonEnabled()) {
                        getSkipImgView().setVisibility(View.VISIBLE);
                    } else {
                        getCloseImgView().setVisibility(View.VISIBLE);
                    }
                    if (getTopContainerListener() != null) {
                        getTopContainerListener().onSkipAvailable();
                    }
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public RelativeLayout getAutoCloseRelativeLayout() {
        return autoCloseRelativeLayout;
    }

    public TextView getAutoCloseTxtView() {
        return autoCloseTxtView;
    }

    public ImageView getCloseImgView() {
        return closeImgView;
    }

    public ImageView getMuteImgView() {
        return muteImgView;
    }

    public ImageView getRewindImgView() {
        return rewindImgView;
    }

    public ImageView getSkipImgView() {
        return skipImgView;
    }

    public TextView getTitleTxtView() {
        return titleTxtView;
    }

    /**
     * Returns null when no listener was set or the referent has been collected; callers check it
     * before use.
     */
    public VastTopContainerListener getTopContainerListener() {
        if (topContainerListener == null) {
            return null;
        }
        return topContainerListener.get();
    }

    public void setAutoCloseRelativeLayout(RelativeLayout autoCloseRelativeLayout) {
        this.autoCloseRelativeLayout = autoCloseRelativeLayout;
    }

    public void setAutoCloseTxtView(TextView autoCloseTxtView) {
        this.autoCloseTxtView = autoCloseTxtView;
    }

    public void setCloseImgView(ImageView closeImgView) {
        this.closeImgView = closeImgView;
    }

    public void setMuteImgView(ImageView muteImgView) {
        this.muteImgView = muteImgView;
    }

    public void setRewindImgView(ImageView rewindImgView) {
        this.rewindImgView = rewindImgView;
    }

    public void setSkipImgView(ImageView skipImgView) {
        this.skipImgView = skipImgView;
    }

    public void setSkippableLinear(boolean skippableLinear) {
        this.skippableLinear = skippableLinear;
    }

    public void setTitleTxtView(TextView titleTxtView) {
        this.titleTxtView = titleTxtView;
    }

    /**
     * A null listener is ignored, so an already registered listener is kept rather than cleared.
     */
    public void setTopContainerListener(VastTopContainerListener listener) {
        if (listener != null) {
            this.topContainerListener = new WeakReference<>(listener);
        }
    }

    @Override
    public void onReady(int currentDuration, int totalDuration) {
        try {
            super.onReady(currentDuration, totalDuration);

            // The remaining time drives the countdown. Total 45 and current 20 give 25, which
            // shows "Will close in 25s" (%02d pads 5 to "05"). A remaining time of 50 hides the
            // box, and 0 or below calls onClose.
            int autoCloseCounter = (totalDuration - currentDuration);

            if (autoCloseCounter > 0 && autoCloseCounter <= 30) {
                // The grow animation plays only when the box becomes visible, and later ticks just
                // update the text.
                if (getAutoCloseRelativeLayout().getVisibility() != View.VISIBLE) {
                    showAutoCloseView();
                }

                getAutoCloseTxtView().setText(String.format(Locale.getDefault(), "Will close in %02ds", autoCloseCounter));
            } else if (autoCloseCounter <= 0) {
                getTopContainerListener().onClose();
            } else {
                getAutoCloseRelativeLayout().setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        boolean allowUpdateLayout = true;

        if (allowUpdateLayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(0, 0);
        }
    }
}
