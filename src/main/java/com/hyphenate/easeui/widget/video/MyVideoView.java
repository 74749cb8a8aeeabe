package com.hyphenate.easeui.widget.video;

import android.content.Context;
import android.util.AttributeSet;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The kit's video player view: dkplayer's VideoView whose play state the screen may set (to show
 * the cover while the address is worked out), and which may play a stream through a local cache.
 */
public class MyVideoView extends VideoView {

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPlayState(int playState) {
        super.setPlayState(playState);
    }

    /**
     * Whether a stream may be cached; no cache server runs here, so a stream always plays
     * straight from its address.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
    }
}
