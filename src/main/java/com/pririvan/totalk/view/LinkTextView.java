/*
 * Shows a string in which chosen character ranges act as clickable links, each with its own
 * colours and underline. setClickableText sets the plain text and drops earlier links. addLink and
 * addStyledLink store a LinkInfo under a rising id and attach a LinkSpan over its range.
 * removeLink and clearLinks rebuild the spannable from the plain text. A shared LinkMovement
 * instance marks the span under the finger as pressed and fires its click on release. LinkSpan
 * paints normal or pressed colours from that link's style.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LinkTextView extends TextView {
    /**
     * Links by id. Each span holds the same LinkInfo object, so style changes made through this
     * map show on the next draw.
     */
    private HashMap<Integer, LinkInfo> links = new HashMap<>();
    /**
     * Starts at 1 and is never reset, not even by clearLinks or setClickableText. Ids therefore
     * stay unique for the view's lifetime, and -1 can signal failure.
     */
    private int nextLinkId = 1;
    private String text = "";
    private SpannableString spannable = null;
    /**
     * Stays false until onAttachedToWindow runs. While it is false, link changes only update the
     * spannable and are not set as the displayed text.
     */
    private boolean spannableApplied = false;

    public LinkTextView(Context context) {
        super(context);
    }

    private void applySpannable() {
        if (spannableApplied) {
            setText(spannable);
            setMovementMethod(LinkMovement.obtain());
            invalidate();
        }
    }

    public int addLink(int start, int end, OnLinkClickListener click, Object attachment) {
        // With no text set the length is 0 and every start fails the check, so setClickableText
        // must come first. For "hello world" (length 11), addLink(6, 11, ...) passes because end
        // may equal the length, and the link text becomes "world".
        int length = text.length();
        if (start < 0 || end < 0 || start >= length || end > length) {
            AppLog.debug("------------------  addClick return -1");
            return -1;
        }

        final LinkInfo info = new LinkInfo();
        info.style = new LinkStyle();
        info.attachment = attachment;
        info.start = start;
        info.end = end;
        info.linkId = nextLinkId;
        info.clickListener = click;
        info.text = text.substring(start, end);

        // Post-increment: this link keeps the current id and the next link gets one higher.
        links.put(nextLinkId++, info);

        // With INCLUSIVE_EXCLUSIVE, text inserted at start joins the span but text inserted at end
        // does not. The click reports the stored text, id and attachment.
        spannable.setSpan(new LinkSpan(info) {
            @Override
            public void onClick(View view) {
                if (info.clickListener != null) {
                    info.clickListener.onLinkClick(info.text, info.linkId, info.attachment);
                }
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        applySpannable();

        return info.linkId;
    }

    public int addStyledLink(int start, int end, OnLinkClickListener click, Object attachment, boolean isUnderLine, int textNormalColor, int textPressedColor, int bgNormalColor, int bgPressedColor) {
        // The link is first built with the default style. The lines below then overwrite every
        // style field on the same LinkInfo the span already reads.
        int isAdd = addLink(start, end, click, attachment);
        if (isAdd == -1) {
            return isAdd;
        }
        LinkInfo info = links.get(isAdd);
        info.style.underline = isUnderLine;
        info.style.textNormalColor = textNormalColor;
        info.style.textPressedColor = textPressedColor;
        info.style.bgNormalColor = bgNormalColor;
        info.style.bgPressedColor = bgPressedColor;

        applySpannable();
        return isAdd;
    }

    /**
     * Returns the live style object, so writing its fields changes how the link draws after the
     * next invalidate. Returns null for an unknown id.
     */
    public LinkStyle getStyle(int linkId) {
        if (!links.containsKey(linkId)) {
            return null;
        }
        return links.get(linkId).style;
    }

    /**
     * Matches link text exactly. The ids come back in HashMap iteration order, not in their order
     * within the text.
     */
    public List<Integer> findLinkIds(String linkText) {
        List<Integer> list = new ArrayList<>();
        for (Iterator<Integer> it = links.keySet().iterator(); it.hasNext(); ) {
            LinkInfo info = links.get(it.next());
            if (info.text.equals(linkText)) {
                list.add(info.linkId);
            }
        }
        return list;
    }

    public void removeLink(int linkId) {
        if (!links.containsKey(linkId)) {
            return;
        }
        try {
            links.remove(linkId);
        } catch (Exception e) {
            AppLog.warn("removeLink error", e);
        }

        // Instead of finding the removed span, a fresh SpannableString is built from the plain
        // text and every remaining link gets a new span over its stored range.
        this.spannable = new SpannableString(text);

        for (Iterator<Integer> it = links.keySet().iterator(); it.hasNext(); ) {
            final LinkInfo info = links.get(it.next());

            spannable.setSpan(new LinkSpan(info) {
                @Override
                public void onClick(View view) {
                    if (info.clickListener != null) {
                        info.clickListener.onLinkClick(info.text, info.linkId, info.attachment);
                    }
                }
            }, info.start, info.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        applySpannable();
    }

    /**
     * Keeps the text but drops every span; nextLinkId keeps counting.
     */
    public void clearLinks() {
        this.links.clear();
        this.spannable = new SpannableString(text);

        applySpannable();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The first attachment pushes the spannable and installs the shared movement method. Later
        // attachments leave the text as it is.
        if (!spannableApplied) {
            spannableApplied = true;
            setText(spannable);
            setMovementMethod(LinkMovement.obtain());
        }
    }

    /**
     * Each colour setter ignores unknown ids and invalidates, so updateDrawState runs again with
     * the new value.
     */
    public void setBackgroundNormalColor(int linkId, int color) {
        if (!links.containsKey(linkId)) {
            return;
        }
        getStyle(linkId).bgNormalColor = color;
        invalidate();
    }

    public void setBackgroundPressedColor(int linkId, int color) {
        if (!links.containsKey(linkId)) {
            return;
        }
        getStyle(linkId).bgPressedColor = color;
        invalidate();
    }

    /**
     * Resets the links and the applied flag but not the id counter. Because applySpannable checks
     * spannableApplied, the new text is only shown at the next onAttachedToWindow.
     */
    public void setClickableText(String text) {
        spannableApplied = false;
        this.text = text;
        this.links.clear();
        this.spannable = new SpannableString(text);
    }

    public void setTextNormalColor(int linkId, int color) {
        if (!links.containsKey(linkId)) {
            return;
        }

        getStyle(linkId).textNormalColor = color;
        invalidate();
    }

    public void setTextPressedColor(int linkId, int color) {
        if (!links.containsKey(linkId)) {
            return;
        }

        getStyle(linkId).textPressedColor = color;
        invalidate();
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One instance serves every LinkTextView, so pressedSpan is shared between views. obtain
     * creates the instance on first use.
     */
    private static class LinkMovement extends LinkMovementMethod {
        private static LinkMovement instance = null;
        private LinkSpan pressedSpan;

        public static LinkMovement obtain() {
            if (instance == null) {
                instance = new LinkMovement();
            }
            return instance;
        }

        /**
         * Converts the touch point to text coordinates by subtracting padding and adding scroll,
         * then maps it to a line and a character offset. For example, a touch at x=40 with left
         * padding 10 and no scroll is looked up at x=30 on the line under y.
         */
        private LinkSpan findSpanAt(TextView textView, Spannable spannable, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();

            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            // A zero-width query returns the spans covering that offset; when links overlap, the
            // first one returned is used.
            LinkSpan[] spans = spannable.getSpans(offset, offset, LinkSpan.class);
            return (spans.length > 0) ? spans[0] : null;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            LinkSpan span = null;

            // Down marks the span under the finger as pressed and selects its range. Move releases
            // it once the finger leaves that span. Any other action, such as up or cancel, clears
            // the pressed state and selection. Only when a span was still pressed is the event
            // passed to LinkMovementMethod, which fires that span's onClick on up.
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    span = findSpanAt(widget, buffer, event);
                    pressedSpan = span;

                    if (span != null) {
                        pressedSpan.setPressed(true);

                        Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    span = findSpanAt(widget, buffer, event);
                    if (pressedSpan != null) {
                        if (span != pressedSpan) {
                            pressedSpan.setPressed(false);
                            pressedSpan = null;

                            Selection.removeSelection(buffer);
                        }
                    }
                    break;
                }
                default: {
                    if (pressedSpan != null) {
                        pressedSpan.setPressed(false);
                        super.onTouchEvent(widget, buffer, event);
                    }
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                    break;
                }
            }

            // Consumes every touch, including touches on plain text.
            return true;
        }
    }

    // 根据链接样式和按下状态绘制文字颜色、背景色和下划线
    private static abstract class LinkSpan extends ClickableSpan {
        private boolean pressed;
        private LinkInfo info;

        public LinkSpan(LinkInfo info) {
            this.info = info;
        }

        public void setPressed(boolean isSelected) {
            pressed = isSelected;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // The superclass sets the link colour and underline first; the lines below override
            // colour, background and underline from the style.
            super.updateDrawState(textPaint);
            textPaint.setColor(pressed ? info.style.textPressedColor : info.style.textNormalColor);
            textPaint.bgColor = pressed ? info.style.bgPressedColor : info.style.bgNormalColor;
            textPaint.setUnderlineText(info.style.underline);
        }
    }

    private static class LinkInfo {
        private LinkStyle style;
        private String text = "";
        private int linkId = -1;
        private int start = 0;
        private int end = 0;
        private OnLinkClickListener clickListener = null;
        private Object attachment = null;
    }

    public interface OnLinkClickListener {
        void onLinkClick(String text, int linkId, Object attachment);
    }

    public static class LinkStyle {
        /**
         * Defaults: black text that turns blue when pressed, a white background in both states,
         * and no underline.
         */
        public boolean underline = false;
        public int textNormalColor = Color.BLACK;
        public int textPressedColor = Color.BLUE;
        public int bgNormalColor = Color.WHITE;
        public int bgPressedColor = Color.WHITE;
    }
}
