/*
 * Stacks the input line, the attach grid (hidden at first) and the emoji menu vertically. The
 * input line's extend button shows or hides the grid. Callers reach the parts through their
 * interfaces. Package-private getters hand EaseChatLayout the concrete views, so it can wire
 * expression clicks and attach-item clicks that the interfaces do not expose.
 */
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.widget.LinearLayout;

import com.hyphenate.easeui.modules.chat.interfaces.IChatEmojiconMenu;
import com.hyphenate.easeui.modules.chat.interfaces.IChatExtendMenu;
import com.hyphenate.easeui.modules.chat.interfaces.IChatPrimaryMenu;

/** The input at the bottom of the chat: the input line and, shown by its "+" button, the extend menu. */
public class EaseChatInputMenu extends LinearLayout {
    private final EaseChatPrimaryMenu primaryMenu;
    private final EaseChatExtendMenu extendMenu;
    private final EaseEmojiconMenu emojiconMenu;

    public EaseChatInputMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        primaryMenu = new EaseChatPrimaryMenu(context);
        addView(primaryMenu);
        extendMenu = new EaseChatExtendMenu(context);
        extendMenu.setVisibility(GONE);
        addView(extendMenu);
        emojiconMenu = new EaseEmojiconMenu(context);
        addView(emojiconMenu);
        // Toggles the grid: VISIBLE becomes GONE, and any other state becomes VISIBLE.
        primaryMenu.getExtendBtn().setOnClickListener(
                view -> extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE));
    }

    public IChatPrimaryMenu getPrimaryMenu() {
        return primaryMenu;
    }

    public IChatEmojiconMenu getEmojiconMenu() {
        return emojiconMenu;
    }

    public IChatExtendMenu getChatExtendMenu() {
        return extendMenu;
    }

    /** Hides the extend menu after an item was picked. */
    public void hideExtendMenu() {
        extendMenu.setVisibility(GONE);
    }

    /**
     * Package-private, for EaseChatLayout, which needs methods of the concrete views that the
     * interfaces do not offer.
     */
    EaseEmojiconMenu getEmojiconMenuView() {
        return emojiconMenu;
    }

    EaseChatExtendMenu getExtendMenuView() {
        return extendMenu;
    }
}
