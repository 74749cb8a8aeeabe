/*
 * Runnable that hands a stored message to the player's playListener and then its
 * innerPlayListener, skipping each listener that is null.
 */
package com.mintegral.msdk.playercommon;

/**
 * 播放通知
 */
final class PlayerNotifyTask implements Runnable {
    final VideoPlayerCore player;

    final String message;


    PlayerNotifyTask(VideoPlayerCore videoPlayerCore, String s) {
        player = videoPlayerCore;
        message = s;
    }


    @Override
    public final void run() {
        if (player.playListener != null) {
            player.playListener.onPlayMessage(message);
        }
        if (player.innerPlayListener != null) {
            player.innerPlayListener.onPlayMessage(message);
        }
    }
}
