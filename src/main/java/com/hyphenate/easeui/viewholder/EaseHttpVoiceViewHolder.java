/*
 * Shows a voice chat message row and toggles playback of its audio through the player returned by
 * EaseChatRowHttpVoicePlayer.getInstance, fetched once per holder in the constructor. A bubble
 * click first stops any audio that is playing and returns early when that audio belongs to the
 * clicked message, so a second click on the same voice acts as stop. Otherwise it marks the
 * message listened, shows the row's progress indicator and starts playback with two callbacks that
 * hide the indicator and start or stop the row's animation. Detaching from the window stops any
 * playback.
 */
package com.hyphenate.easeui.viewholder;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowHttpVoice;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowHttpVoicePlayer;

public class EaseHttpVoiceViewHolder extends EaseChatRowViewHolder {

    private final EaseChatRowHttpVoicePlayer voicePlayer;
    private boolean sIsPrepareIng = false;

    public EaseHttpVoiceViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
        voicePlayer = EaseChatRowHttpVoicePlayer.getInstance(getContext());
    }

    /**
     * Wraps a new EaseChatRowHttpVoice built for the sender or receiver side; the click handler
     * casts getChatRow() to this same type.
     */
    public static EaseChatRowViewHolder create(ViewGroup parent, boolean isSender, MessageListItemClickListener itemClickListener) {
        return new EaseHttpVoiceViewHolder(new EaseChatRowHttpVoice(parent.getContext(), isSender), itemClickListener);
    }


    @Override
    public void onBubbleClick(EMMessage message) {

        super.onBubbleClick(message);

        // 有语音在播放
        if (voicePlayer.isPlaying()) {
            voicePlayer.stop();
            ((EaseChatRowHttpVoice) getChatRow()).stopVoicePlayAnimation();

            // 点击的当前正在播放的语音, 停止语音
            if (TextUtils.equals(voicePlayer.getCurrentPlayingId(), message.getMsgId())) {
                // Returning here makes a click on the playing voice a pure stop; a click on a
                // different voice falls through and starts that one.
                return;
            }
        }

        if (!message.isListened()) {
            // 通知SDK，这条语音消息已听
            EMClient.getInstance().chatManager().setVoiceMessageListened(message);
        }

        ((EaseChatRowHttpVoice) getChatRow()).setProgressVi(View.VISIBLE);
        // Any exception thrown by play is only logged, and the click ends there.
        try {
            // The first callback hides the progress indicator and starts the animation; the second,
            // also called when the voice cannot be played, hides it and stops the animation.
            voicePlayer.play(message, (MediaPlayer mp) -> {
                sIsPrepareIng = false;
                ((EaseChatRowHttpVoice) getChatRow()).setProgressVi(View.GONE);
                ((EaseChatRowHttpVoice) getChatRow()).startVoicePlayAnimation();
            }, (MediaPlayer mp) -> {
                ((EaseChatRowHttpVoice) getChatRow()).setProgressVi(View.GONE);
                ((EaseChatRowHttpVoice) getChatRow()).stopVoicePlayAnimation();
            });
        } catch (Exception e) {
            Log.d("tt", "EaseHttpVoiceViewHolder Exception: " + e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 离开窗口时停止播放
        if (voicePlayer.isPlaying()) {
            voicePlayer.stop();
        }

    }
}
