/*
 * Dialpad key container with extra handling for touch exploration. While a hover is over the key,
 * plain and long clicks are switched off. When the hover leaves inside the padded area, the key
 * sends an accessibility click event. If instead the hover lasted past LONG_HOVER_DELAY and a
 * long-hover description is set, it performs a long click; that description replaced the normal
 * one in the meantime. Every pressed-state change, including the brief press around an
 * accessibility click, is reported to OnPressedListener.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

public class DialpadKeyButton extends FrameLayout {

    /**
     * Twice the system long-press timeout; with a 500 ms timeout this is 1000 ms.
     */
    private static final int LONG_HOVER_DELAY = ViewConfiguration.getLongPressTimeout() * 2;
    private OnPressedListener onPressedListener;
    private AccessibilityManager accessibilityManager;
    /**
     * Content area inside the padding, updated in onSizeChanged; a hover exit outside it triggers
     * no click.
     */
    private RectF hitRect = new RectF();
    /**
     * Clickable states are saved on hover enter and restored on hover exit.
     */
    private boolean wasClickable;
    private boolean wasLongClickable;
    private Runnable longHoverRunnable;
    private boolean longHovered;
    private CharSequence longHoverContentDescription;
    /**
     * Description shown before a long hover began, restored when it ends.
     */
    private CharSequence originalContentDescription;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAccessibilityManager(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAccessibilityManager(context);
    }

    private void cancelLongHover(){
        // Removing the pending runnable stops a long hover from firing after exit, and clearing
        // the flag restores the original description.
        if (longHoverRunnable != null)
            removeCallbacks(longHoverRunnable);
        setLongHovered(false);
    }

    private void initAccessibilityManager(Context context) {
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context
                .ACCESSIBILITY_SERVICE);
    }

    private void performPressAccessibility() {
        // Already pressed means a real press is under way, so no extra press or click event is
        // made.
        if (isPressed()) {
            return;
        }
        // The listener sees true then false, and the event is sent between them.
        setPressed(true);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        setPressed(false);
    }

    private void setLongHovered(boolean longHovered){
        // Only a real change swaps the description, so the saved original is never overwritten by
        // the long-hover text.
        if (this.longHovered != longHovered){
            this.longHovered = longHovered;
            if (longHovered) {

                originalContentDescription = getContentDescription();
                super.setContentDescription(longHoverContentDescription);
            } else {
                super.setContentDescription(originalContentDescription);
            }
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Outside touch exploration, hover events go straight to super.
        if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
            switch (event.getActionMasked()){
                case MotionEvent.ACTION_HOVER_ENTER:
                    wasClickable = isClickable();
                    wasLongClickable = isLongClickable();
                    if (wasLongClickable && longHoverContentDescription != null){
                        if (longHoverRunnable == null){
                            longHoverRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    setLongHovered(true);
                                    announceForAccessibility(longHoverContentDescription);
                                }
                            };
                        }
                        // Each enter posts the same runnable again; the exit path removes it.
                        postDelayed(longHoverRunnable, LONG_HOVER_DELAY);
                    }
                    setClickable(false);
                    setLongClickable(false);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    // Hover coordinates are view-local, matching hitRect.
                    if (hitRect.contains(event.getX(), event.getY())){
                        if (longHovered){
                            performLongClick();
                        }else {
                            performPressAccessibility();
                        }
                    }
                    cancelLongHover();
                    setClickable(wasClickable);
                    setLongClickable(wasLongClickable);
                    break;
            }
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        hitRect.left = getPaddingLeft();
        // Example: a width of 100 with 10-pixel side padding gives a hit range from 10 to 90.
        hitRect.right = w - getPaddingRight();
        hitRect.top = getPaddingTop();
        hitRect.bottom = h - getPaddingBottom();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // An accessibility click produces a press and a click event rather than calling super,
            // and always counts as handled.
            performPressAccessibility();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // During a long hover a new description is only stored for restoring later, so the
        // long-hover text stays in place.
        if (longHovered){
            originalContentDescription = contentDescription;
        }else {
            super.setContentDescription(contentDescription);
        }
    }

    public void setLongHoverContentDescription(CharSequence contentDescription) {
        longHoverContentDescription = contentDescription;
        if (longHovered){
            super.setContentDescription(contentDescription);
        }
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        this.onPressedListener = onPressedListener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (onPressedListener != null) {
            onPressedListener.onPressed(this, pressed);
        }
    }

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }


}
