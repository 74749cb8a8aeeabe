package com.pririvan.totalk.chat.common.model;

import com.hyphenate.easeui.domain.EaseEmojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own expression emojicons, beside the kit's default ones. The tree bundles no
 * expression pictures, so the list holds none.
 */
public class EmojiGroupProvider {

    private static final EmojiGroupProvider INSTANCE = new EmojiGroupProvider();

    private final List<EaseEmojicon> emojicons = new ArrayList<>();

    public static EmojiGroupProvider getInstance() {
        return INSTANCE;
    }

    /** The group of the app's expressions that the chat input menu offers. */
    public static List<EaseEmojicon> getEmojiGroup() {
        return INSTANCE.emojicons;
    }

    public List<EaseEmojicon> getEmojiconList() {
        return emojicons;
    }
}
