/*
 * Lays out expression icons in a four-column grid. Each addEmojiconGroup call appends one
 * ImageView per expression after any already shown. A click goes to the one listener from
 * setOnExpressionClickListener, which is read when the click happens, so a listener set after the
 * icons are added still receives clicks.
 */
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.modules.chat.interfaces.IChatEmojiconMenu;

import java.util.List;

/** The grid of expressions; a click sends the expression as a big-expression message. */
public class EaseEmojiconMenu extends GridLayout implements IChatEmojiconMenu {
    public interface OnExpressionClickListener {
        void onExpressionClicked(EaseEmojicon emojicon);
    }

    /**
     * Null until set; clicks made before then are dropped.
     */
    private OnExpressionClickListener listener;

    public EaseEmojiconMenu(Context context) {
        super(context);
        setColumnCount(4);
    }

    void setOnExpressionClickListener(OnExpressionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void addEmojiconGroup(List<EaseEmojicon> emojicons) {
        // Nothing is cleared first, so adding the same list twice shows every icon twice.
        for (EaseEmojicon emojicon : emojicons) {
            ImageView item = new ImageView(getContext());
            item.setImageResource(emojicon.getIcon());
            // The name as content description lets accessibility services read each icon.
            item.setContentDescription(emojicon.getName());
            item.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onExpressionClicked(emojicon);
                }
            });
            addView(item);
        }
    }
}
