/*
 * Shows a file message's name. On top of the base status handling, it shows the percentage view
 * only while the message is in progress. The image, video and voice rows extend it, keeping that
 * percentage behaviour while replacing the layout, views and binding.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.easeui.R;

/**
 * A file message row (the file's name); the base of the rows of messages with a file, which show
 * the percentage beside the progress while the message is sent.
 */
public class EaseChatRowFile extends EaseChatRow {

    private TextView fileNameView;

    public EaseChatRowFile(Context context, boolean isSender) {
        super(context, isSender);
    }

    public EaseChatRowFile(Context context, EMMessage message, int position, Object adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        // The sent or received layout is chosen by side; showSenderType is already set when this
        // runs from the base constructor.
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_file : R.layout.ease_row_received_file, this);
    }

    @Override
    protected void onFindViewById() {
        fileNameView = findViewById(R.id.tv_file_name);
    }

    @Override
    protected void onSetUpView() {
        // Only a normal-file body sets the name. Any other body leaves the view's previous text in
        // place, which carries over when the row is rebound.
        if (message.getBody() instanceof EMNormalFileMessageBody) {
            fileNameView.setText(((EMNormalFileMessageBody) message.getBody()).getFileName());
        }
    }

    @Override
    protected void onMessageSuccess() {
        // The base call sets progress and status first. The percentage view is then hidden on
        // success and failure and shown in progress, in each case only when the layout has one.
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
