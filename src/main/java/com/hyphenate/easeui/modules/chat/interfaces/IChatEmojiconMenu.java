package com.hyphenate.easeui.modules.chat.interfaces;

import com.hyphenate.easeui.domain.EaseEmojicon;

import java.util.List;

/** The expressions of the chat input menu. */
public interface IChatEmojiconMenu {
    void addEmojiconGroup(List<EaseEmojicon> emojicons);
}
