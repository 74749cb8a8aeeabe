/*
 * A LinearLayout that stays empty until setUpView() inflates the replay overlay into it and puts
 * the stored click listener on the replay area inside. None of the constructors inflate anything,
 * and the listener is copied onto the inner view only during setUpView().
 */
package com.pririvan.tkmob.adsource.applovin.ui;

import tkmob.applovin.res.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class InlineCarouselCardReplayOverlay extends LinearLayout {

    /**
     * Handed to the inner view by attachClickListener(); setting it after setUpView() changes only
     * this field, not the listener the view already holds.
     */
    private View.OnClickListener replayClickListener;

    private LinearLayout replayLayout;

    public InlineCarouselCardReplayOverlay(Context context) {
        super(context);
    }

    public InlineCarouselCardReplayOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InlineCarouselCardReplayOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InlineCarouselCardReplayOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void bindViews() {
        replayLayout = findViewById(R.id.applovin_card_overlay_replay_layout);
    }

    private void attachClickListener() {
        replayLayout.setOnClickListener(replayClickListener);
    }

    public View.OnClickListener getReplayClickListener() {
        return replayClickListener;
    }

    public void setReplayClickListener(View.OnClickListener listener) {
        replayClickListener = listener;
    }

    public void setUpView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int layoutId = R.layout.applovin_card_replay_overlay;

        // attachToRoot true adds the inflated children directly under this view, so bindViews()
        // can find the replay layout afterwards with findViewById.
        inflater.inflate(layoutId, this, true);

        bindViews();
        attachClickListener();
    }
}
