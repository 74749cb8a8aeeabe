/*
 * Shows a video message as a rounded still image, in the sent video layout or the received
 * http-video layout by side, and hands the play mark's layout to the loader.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.View;

import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.widget.EaseImageView;

/**
 * A video message row: the first frame, with the play mark once it shows.
 */
public class EaseChatRowVideo extends EaseChatRowFile {

    private EaseImageView imageView;
    private View videoLayout;

    public EaseChatRowVideo(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_video : R.layout.ease_row_received_http_video, this);
    }

    @Override
    protected void onFindViewById() {
        imageView = findViewById(R.id.chatting_content_iv);
        videoLayout = findViewById(R.id.vide_layout);
    }

    @Override
    protected void onSetUpView() {
        EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();
        // The thumbnail's local URI is preferred; without one, the video's own local URI is the
        // source of the frame.
        Object frame = body.getLocalThumbUri() != null ? body.getLocalThumbUri() : body.getLocalUri();
        // videoLayout goes to showVideo together with the image view, so the loader controls the
        // play mark along with the frame.
        EaseImageUtils.showVideo(context, imageView, String.valueOf(frame), 0, 0, null, videoLayout);
    }
}
