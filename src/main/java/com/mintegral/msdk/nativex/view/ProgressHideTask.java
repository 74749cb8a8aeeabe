/*
 * Runnable that hides the player view's progress view and then its control views. Any exception is
 * caught and printed, so a failure in hideProgressView skips hideControlViews.
 */
package com.mintegral.msdk.nativex.view;

import com.mintegral.msdk.base.utils.LogUtil;

/**
 * 隐藏进度条的任务
 */
final class ProgressHideTask implements Runnable {
    final MediaViewPlayerView playerView;

    ProgressHideTask(MediaViewPlayerView mediaViewPlayerView) {
        playerView = mediaViewPlayerView;
    }


    @Override
    public final void run() {
        try {
            playerView.hideProgressView();
            playerView.hideControlViews();
            LogUtil.debug("MediaViewPlayerView", "隐藏进度条");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
