package com.hyphenate.easeui.modules.chat.interfaces;

import android.view.View;

/** What the chat layout tells its screen. */
public interface OnChatLayoutListener {
    /** An attach item of the extend menu was clicked. */
    void onChatExtendMenuItemClick(View view, int itemId);

    /** The text of the input line changed. */
    void onTextChanged(CharSequence s, int start, int before, int count);

    /** The other side started or stopped typing ("TypingBegin" or "TypingEnd"). */
    void onOtherTyping(String action);

    /** A message could not be sent or recalled. */
    void onChatError(int code, String errorMsg);

    /** The blocked-user bar was clicked. */
    void onBankTvClicked();

    /** The send button was pressed with this text: true when the screen sent it its own way. */
    default boolean onSendTextMessage(String content) {
        return false;
    }
}
