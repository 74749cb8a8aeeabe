package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.widget.GridLayout;
import android.widget.TextView;

import com.hyphenate.easeui.modules.chat.interfaces.IChatExtendMenu;
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;

/** The grid of attach items (album, camera, call, transfer, ...); a click goes to the screen. */
public class EaseChatExtendMenu extends GridLayout implements IChatExtendMenu {
    private OnChatLayoutListener listener;

    /**
     * Shows the attach items as a grid with four per row. Each item is text with an icon above it
     * and is found by the id it was registered with. A click passes the view and that id to the
     * listener that EaseChatLayout sets. clear removes every item.
     */
    public EaseChatExtendMenu(Context context) {
        super(context);
        setColumnCount(4);
    }

    /**
     * Package-private. EaseChatLayout sets a wrapper here that hides the extend menu before it
     * forwards the click to the screen.
     */
    void setOnChatLayoutListener(OnChatLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void clear() {
        removeAllViews();
    }

    @Override
    public void registerMenuItem(int nameRes, int drawableRes, int itemId) {
        TextView item = new TextView(getContext());
        item.setId(itemId);
        item.setText(nameRes);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        // The listener is read at click time, so items registered before setOnChatLayoutListener
        // still report. While the listener is null, clicks are dropped.
        item.setOnClickListener(view -> {
            if (listener != null) {
                listener.onChatExtendMenuItemClick(view, itemId);
            }
        });
        addView(item);
    }
}
