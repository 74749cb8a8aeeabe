/*
 * Turns raw touches on a chat bubble's text into either a link tap or a long press. ACTION_DOWN
 * schedules the long press on a main-thread handler after the system long-press timeout, and
 * ACTION_UP or ACTION_CANCEL removes it. An UP that arrives after the long press already ran is
 * swallowed, so one gesture never yields both. Otherwise UP hit-tests the text layout for a
 * URLSpan and falls back to the view's own click when there is no link or the listener declines
 * it.
 */
package com.hyphenate.easeui;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link handling in a chat bubble's text: a tap on a link goes to the link listener (which returns
 * true when it took it); when long presses are on, holding the text goes to the long-click
 * listener (the bubble's menu).
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        boolean onLinkClick(String url);
    }

    private final OnLinkClickListener linkClickListener;
    private final boolean longPressEnabled;
    private final View.OnLongClickListener longClickListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the delayed runnable and reset on each DOWN; both run on the main looper, the thread
     * touch events arrive on.
     */
    private boolean longPressed;
    private Runnable pendingLongPress;

    public LinkMovementClickMethod(OnLinkClickListener linkClickListener, boolean longPressEnabled,
                                   View.OnLongClickListener longClickListener) {
        this.linkClickListener = linkClickListener;
        this.longPressEnabled = longPressEnabled;
        this.longClickListener = longClickListener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                if (longPressEnabled && longClickListener != null) {
                    pendingLongPress = () -> {
                        longPressed = true;
                        longClickListener.onLongClick(widget);
                    };
                    handler.postDelayed(pendingLongPress, ViewConfiguration.getLongPressTimeout());
                }
                // Returning true for DOWN is what makes the view keep sending the rest of the
                // gesture here.
                return true;
            case MotionEvent.ACTION_UP:
                cancelLongPress();
                // The long press already fired and the menu is showing, so the release must not
                // also count as a tap.
                if (longPressed) {
                    return true;
                }
                URLSpan link = linkAt(widget, buffer, event);
                if (link != null && linkClickListener != null && linkClickListener.onLinkClick(link.getURL())) {
                    return true;
                }
                // Reached when there is no link under the finger, no listener, or the listener
                // returned false; the tap becomes a click on the whole view.
                return widget.performClick();
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                return true;
            default:
                return true;
        }
    }

    private void cancelLongPress() {
        if (pendingLongPress != null) {
            handler.removeCallbacks(pendingLongPress);
            pendingLongPress = null;
        }
    }

    private static URLSpan linkAt(TextView widget, Spannable buffer, MotionEvent event) {
        // Example: a touch at x 120 in a view with 16 px left padding and no scroll gives 104, the
        // distance from the text's left edge that the layout works in.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        // Before the first layout pass there is no layout, so no link can be found.
        if (layout == null) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        // When spans overlap at the offset, only the first one returned is used.
        return links.length > 0 ? links[0] : null;
    }
}
