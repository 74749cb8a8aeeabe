package com.hyphenate.easeui.modules.chat;

/** Which parts of the chat input menu show. */
public enum EaseInputMenuStyle {
    All,
    ONLY_TEXT
}
