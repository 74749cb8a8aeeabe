package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.View;

import com.hyphenate.chat.EMMessage;

/**
 * A row of a message with a file: while it is sent the percentage shows beside the progress.
 */
public abstract class EaseChatRowFile extends EaseChatRow {

    public EaseChatRowFile(Context context, boolean isSender) {
        super(context, isSender);
    }

    public EaseChatRowFile(Context context, EMMessage message, int position, Object adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onMessageSuccess() {
        super.onMessageSuccess();
        if (percentageView != null) {
            percentageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMessageError() {
        super.onMessageError();
        if (percentageView != null) {
            percentageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMessageInProgress() {
        super.onMessageInProgress();
        if (percentageView != null) {
            percentageView.setVisibility(View.VISIBLE);
        }
    }
}
