/*
 * Text view that turns a tap on a link into a link click and passes other touches to an optional
 * parent view. Every event that is not a release over a link without a prior long press is
 * forwarded to the parent. A long press, recorded by the wrapped long-click listener, makes the
 * next release be consumed instead of opening a link.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class MyAutoLinkTextView extends AppCompatTextView{

    private View parent;
    private boolean isLongClick = false;

    public MyAutoLinkTextView(Context context) {
        super(context);
    }

    public MyAutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts the touch point into layout coordinates by removing padding and adding scroll,
        // so the line and character offset match the text under the finger.
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();

        x += getScrollX();
        y += getScrollY();

        Layout layout = getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        Spannable buffer = Spannable.Factory.getInstance().newSpannable(getText());
        // A zero-length range returns the clickable spans covering that one character offset.
        ClickableSpan[] links = buffer.getSpans(off, off,
            ClickableSpan.class);

        if (event.getAction() != MotionEvent.ACTION_UP
            || isLongClick || links.length == 0) {
            // 先转发给父视图；如果手势向上，并且当前是长按状态，则消费该事件
            if (this.parent != null) {
                this.parent.onTouchEvent(event);
            }
            // A release after a long press is consumed without calling super, so no link click or
            // normal click follows the long press.
            if (event.getAction() == MotionEvent.ACTION_UP
                && isLongClick) {
                isLongClick = true;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each new gesture clears the long-press state.
                isLongClick = false;
            }
            return super.onTouchEvent(event);
        } else {
            // 在链接上抬起且非长按：交给自身处理链接点击
            return super.onTouchEvent(event);
        }

    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        final OnLongClickListener listener = l;
        // Wraps the listener so a long press is recorded before it runs; null removes the
        // listener.
        super.setOnLongClickListener(listener == null ? null : new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isLongClick = true;
                return listener.onLongClick(v);
            }
        });
    }

    /**
     * The view that receives forwarded touch events; null stops forwarding.
     */
    public void setParentView(View parent) {
        this.parent = parent;
    }
}
