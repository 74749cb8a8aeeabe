/*
 * Binds the child views of an inread video ad layout by resource names resolved at runtime, then
 * switches those widgets between the playback and end states. initViews fills the fields inherited
 * from InreadBaseView. resetState, showEndState and setMuted then act on those fields, and the
 * getters hand them out. Each state method skips any view the layout lacked, because findViewById
 * returns null for it.
 */
package com.evrerio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import pelvarix.ResourceLookup;
import pelvarix.InreadBaseView;

public class ViewCandidate extends InreadBaseView {

    public ViewCandidate(Context context) {
        super(context);
    }

    public ViewCandidate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCandidate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each id is looked up by its name string through ResourceLookup, so the layout's ids must
     * match these strings. A cast throws ClassCastException if a named view has a different type.
     */
    @Override
    public void initViews() {
        Context c = getContext();
        textureView = (TextureView) findViewById(ResourceLookup.getIdentifier(c, "id", "vpon_inread_video_content"));
        learnMore = (Button) findViewById(ResourceLookup.getIdentifier(c, "id", "btn_more"));
        audioSwitcher = (Button) findViewById(ResourceLookup.getIdentifier(c, "id", "btn_audioSwitcher"));
        restore = (Button) findViewById(ResourceLookup.getIdentifier(c, "id", "btn_restore"));
        restoreComplete = (Button) findViewById(ResourceLookup.getIdentifier(c, "id", "btn_restore_complete"));
        progressBar = (ProgressBar) findViewById(ResourceLookup.getIdentifier(c, "id", "vpon_inread_progressBar"));
        advertise = (ImageView) findViewById(ResourceLookup.getIdentifier(c, "id", "vpon_inread_advertise"));
        logo = (ImageView) findViewById(ResourceLookup.getIdentifier(c, "id", "vpon_inread_logo"));
        completeCover = findViewById(ResourceLookup.getIdentifier(c, "id", "vpon_inread_complete_cover"));
        replayPanel = findViewById(ResourceLookup.getIdentifier(c, "id", "replay_panel"));
        learnMorePanel = findViewById(ResourceLookup.getIdentifier(c, "id", "learn_more_panel"));
        replayIcon = (ImageView) findViewById(ResourceLookup.getIdentifier(c, "id", "ic_vpon_inread_replay"));
        learnMoreIcon = (ImageView) findViewById(ResourceLookup.getIdentifier(c, "id", "ic_vpon_inread_learnmore"));
        replayLabel = (TextView) findViewById(ResourceLookup.getIdentifier(c, "id", "label_vpon_inread_replay"));
        learnMoreLabel = (TextView) findViewById(ResourceLookup.getIdentifier(c, "id", "label_vpon_inread_learnmore"));
    }

    /**
     * Hides the end cover, shows the audio switcher and rewinds the progress bar to 0. The
     * learnMore button's visibility and the texture view's click listener are left as they are.
     */
    public void resetState() {
        if (completeCover != null) {
            completeCover.setVisibility(View.GONE);
        }
        if(audioSwitcher != null) audioSwitcher.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    public void showEndState() {
        if (completeCover != null) {
            // A visible cover means the end state was already applied, so repeat calls return
            // before touching the other widgets. With no cover at all, the remaining steps run on
            // every call.
            if (completeCover.getVisibility() == View.VISIBLE) {
                return;
            }
            completeCover.setVisibility(View.VISIBLE);
        }
        if(learnMore != null) learnMore.setVisibility(View.GONE); // 隐藏learnMore按钮
        // INVISIBLE keeps the switcher's space in the layout, unlike the GONE used for learnMore.
        if(audioSwitcher != null) audioSwitcher.setVisibility(View.INVISIBLE); // 隐藏audioSwitcher按钮
        // Removing the listener stops taps on the video surface once playback has ended.
        if(textureView != null) textureView.setOnClickListener(null);
    }

    public Button getAudioSwitcher() {
        return audioSwitcher;
    }

    public View getCompleteCover() {
        return completeCover;
    }

    public Button getLearnMore() {
        return learnMore;
    }

    public View getLearnMorePanel() {
        return learnMorePanel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public View getReplayPanel() {
        return replayPanel;
    }

    public Button getRestore() {
        return restore;
    }

    public Button getRestoreComplete() {
        return restoreComplete;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * Picks the background by name: mute false gives the "mute" mipmap and mute true gives the
     * "unmute" one. A missing switcher makes the call do nothing.
     */
    public void setMuted(boolean mute) {

        if(audioSwitcher != null) {
            if(mute == false) {
                audioSwitcher.setBackground(getResources().getDrawable(ResourceLookup.getIdentifier(getContext(), "mipmap", "mute")));
            }
            else {
                audioSwitcher.setBackground(getResources().getDrawable(ResourceLookup.getIdentifier(getContext(), "mipmap", "unmute")));
            }
        }
    }
}
