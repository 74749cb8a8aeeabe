/*
 * Chat row for a voice call record: it picks the sent or received voice-call layout and shows the
 * message's text body in its single text view.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.content.Context;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

public class ChatRowVoiceCall extends EaseChatRow {

    private TextView contentText;

    public ChatRowVoiceCall(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onFindViewById() {
        contentText = (TextView)findViewById(R.id.tv_chatcontent);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_voice_call : R.layout.ease_row_received_voice_call, this);
    }

    @Override
    protected void onSetUpView() {
        // The body is cast to a text body, so this row works only for messages whose body is text.
        EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
        contentText.setText(txtBody.getMessage());
    }
}
