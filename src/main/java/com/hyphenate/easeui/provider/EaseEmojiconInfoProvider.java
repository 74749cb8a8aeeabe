package com.hyphenate.easeui.provider;

import com.hyphenate.easeui.domain.EaseEmojicon;

import java.util.Map;

/**
 * Gives the kit the app's emojicons: one by identity code, and the text-to-emojicon mapping.
 */
public interface EaseEmojiconInfoProvider {

    EaseEmojicon getEmojiconInfo(String emojiconIdentityCode);

    Map<String, Object> getTextEmojiconMapping();
}
