/*
 * Shows a picture message from its local file, in the sent or received picture layout, with the
 * file row's percentage handling.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.widget.EaseImageView;

/**
 * A picture message row.
 */
public class EaseChatRowImage extends EaseChatRowFile {

    private EaseImageView imageView;

    public EaseChatRowImage(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_picture : R.layout.ease_row_received_picture, this);
    }

    @Override
    protected void onFindViewById() {
        // Replaces the file row's lookup, so only the picture view is found here.
        imageView = findViewById(R.id.image);
    }

    @Override
    protected void onSetUpView() {
        // The body must be an EMImageMessageBody or the cast throws. Its local URI is turned into
        // a string with String.valueOf before loading.
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        EaseImageUtils.showImage(context, imageView, String.valueOf(body.getLocalUri()), 0, 0);
    }
}
