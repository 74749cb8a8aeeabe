package com.hyphenate.easeui.modules.chat.interfaces;

/** The grid of attach actions under the chat input line. */
public interface IChatExtendMenu {
    void clear();

    void registerMenuItem(int nameRes, int drawableRes, int itemId);
}
