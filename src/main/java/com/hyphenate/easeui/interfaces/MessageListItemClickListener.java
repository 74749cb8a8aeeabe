package com.hyphenate.easeui.interfaces;

import android.view.View;

import com.hyphenate.chat.EMMessage;

/**
 * Clicks on a chat row: its bubble, its resend mark and its sender's avatar. A bubble handler
 * returns true when it took the click.
 */
public interface MessageListItemClickListener {

    boolean onBubbleClick(EMMessage message);

    boolean onBubbleLongClick(View v, EMMessage message);

    void onResendClick(EMMessage message);

    void onUserAvatarClick(String username);

    void onUserAvatarLongClick(String username);
}
