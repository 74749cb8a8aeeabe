/*
 * Handler bound to the given Looper, so its messages run on that looper's thread; handleMessage
 * only defers to the base Handler.
 */
package com.mintegral.msdk.playercommon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 播放器Handler
 */

final class PlayerHandler extends Handler {
    final VideoPlayerCore player;


    PlayerHandler(VideoPlayerCore videoPlayerCore, Looper looper) {
        super(looper);
        player = videoPlayerCore;
    }


    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
    }
}
