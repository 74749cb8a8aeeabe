/*
 * Forwards every click to the player view's handleViewClick; the clicked View argument is not
 * used.
 */
package com.mintegral.msdk.nativex.view;

import android.view.View;

/**
 * 原生广告view 点击事件监听
 */
final class MediaViewClickListener implements View.OnClickListener {
    final MediaViewPlayerView playerView;


    MediaViewClickListener(MediaViewPlayerView mediaViewPlayerView) {
        playerView = mediaViewPlayerView;
    }


    @Override
    public final void onClick(View view) {
        playerView.handleViewClick();
    }
}
