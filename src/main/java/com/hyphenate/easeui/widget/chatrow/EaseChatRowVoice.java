/*
 * Shows a voice message: its length in seconds with a quote sign, a voice icon for its side, and
 * padding that widens the bubble with the length. Received clips not yet listened to also get the
 * unread mark.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.utils.EaseVoiceLengthUtils;

/**
 * A voice message row: its length, the bubble growing with it, and the unread mark of a clip not
 * yet listened to.
 */
public class EaseChatRowVoice extends EaseChatRowFile {

    private ImageView voiceImageView;
    private TextView voiceLengthView;
    private ImageView readStatusView;

    public EaseChatRowVoice(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_voice : R.layout.ease_row_received_http_voice, this);
    }

    @Override
    protected void onFindViewById() {
        voiceImageView = findViewById(R.id.iv_voice);
        voiceLengthView = findViewById(R.id.tv_length);
        readStatusView = findViewById(R.id.iv_unread_voice);
    }

    @Override
    protected void onSetUpView() {
        int length = ((EMVoiceMessageBody) message.getBody()).getLength();
        voiceLengthView.setText(length + "\"");
        // Padding is 4 dp per second, capped at 60 seconds: at density 2, 10 s gives 80 px and 90
        // s gives 480 px.
        int padding = EaseVoiceLengthUtils.getVoiceLength(context, length);
        // setPadding takes left, top, right, bottom, so a sent row pads on the right and a
        // received row on the left.
        voiceLengthView.setPadding(showSenderType ? 0 : padding, 0, showSenderType ? padding : 0, 0);
        voiceImageView.setImageResource(showSenderType ? R.drawable.ease_chatto_voice_playing : R.drawable.ease_chatfrom_voice_playing);
        // The layout may lack the mark. INVISIBLE rather than GONE keeps its space, so heard and
        // unheard rows line up the same way.
        if (readStatusView != null) {
            readStatusView.setVisibility(message.direct() == EMMessage.Direct.RECEIVE && !message.isListened()
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
