/*
 * Shows a text message: the message is decoded to text, converted to text with emojicon images,
 * and set on the content view.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.TextView;

import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;

/**
 * A text message row: the message's readable text (decoded when it was sent encoded), with its
 * emojicons.
 */
public class EaseChatRowText extends EaseChatRow {

    protected TextView contentView;

    public EaseChatRowText(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_message : R.layout.ease_row_received_message, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = findViewById(R.id.tv_chatcontent);
    }

    @Override
    protected void onSetUpView() {
        // SPANNABLE stores the text as spannable, so the emojicon spans stay attached. The text is
        // rebuilt on every bind.
        contentView.setText(EaseSmileUtils.getSmiledText(context, EaseCommonUtils.decodeMsg(context, message)),
                TextView.BufferType.SPANNABLE);
    }
}
