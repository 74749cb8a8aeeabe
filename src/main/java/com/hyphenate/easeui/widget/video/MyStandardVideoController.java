package com.hyphenate.easeui.widget.video;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.R;

import xyz.doikki.videoplayer.controller.GestureVideoController;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The video screen's controls: the title, the cover until playback starts, tap to pause or play,
 * and a long press for the screen's own menu.
 */
public class MyStandardVideoController extends GestureVideoController {

    private ImageView coverView;
    private TextView titleView;

    public MyStandardVideoController(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ease_video_controller;
    }

    @Override
    protected void initView() {
        super.initView();
        coverView = findViewById(R.id.cover);
        titleView = findViewById(R.id.title);
        setOnClickListener(v -> {
            if (mControlWrapper != null) {
                mControlWrapper.togglePlay();
            }
        });
    }

    /** Shows the title (a live stream has no seek bar to set up). */
    public void addDefaultControlComponent(String title, boolean isLive) {
        titleView.setText(title);
    }

    public void setCoverView(String coverUrl) {
        Glide.with(getContext()).load(coverUrl).error(R.drawable.ease_default_image).into(coverView);
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        setOnLongClickListener(listener);
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        coverView.setVisibility(playState == VideoView.STATE_PLAYING || playState == VideoView.STATE_PAUSED
                ? GONE : VISIBLE);
    }
}
