/*
 * Shows, hides, resizes and changes the icon of a floating action button made of a container view
 * and an inner image button, handing the animation work to ViewAnimations. Showing scales the
 * container in and fades the button in a little later. Hiding scales the container out and fades
 * the button out quickly.
 */
package com.pririvan.totalk.animation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.ViewUtils;

public class FloatingActionButtonController {

    private final View container;
    private final ImageButton button;

    /**
     * Read from resources and used only for the scale-out in hide; showing uses the fixed
     * constants instead.
     */
    private final int animationDuration;

    private static final int SHOW_DURATION_MS = 266;
    private static final int HIDE_DURATION_MS = 66;
    private static final int STAGGER_DELAY_MS = 100;

    public FloatingActionButtonController(Activity activity, View container, ImageButton button) {
        Resources res = activity.getResources();
        animationDuration = res.getInteger(R.integer.floating_action_button_animation_duration);
        this.container = container;
        this.button = button;
        ViewUtils.applyStyle(this.container, res);
    }

    public void updateIcon(Drawable drawable, String contentDescription) {
        // Compares the drawable by reference and the description by value, and runs the setters
        // only when either differs.
        if (button.getDrawable() != drawable
                || !button.getContentDescription().equals(contentDescription)) {
            button.setImageDrawable(drawable);
            button.setContentDescription(contentDescription);
        }
    }

    public boolean isVisible() {
        // During hide the container stays VISIBLE until its scale-out ends or is cancelled, so
        // this still returns true mid-animation.
        return container.getVisibility() == View.VISIBLE;
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
        button.setAlpha(1f);
        button.setVisibility(View.VISIBLE);
        container.setScaleX(1);
        container.setScaleY(1);
    }

    public void setSize(int size, boolean animate) {
        if (animate) {
            // The animated path starts from the container's current laid-out width and height.
            ViewAnimations.resizeView(container, size, size);
        } else {
            container.getLayoutParams().width = size;
            container.getLayoutParams().height = size;
            container.requestLayout();
        }
    }

    public void hide() {
        ViewAnimations.scaleOut(container, animationDuration);
        ViewAnimations.fadeOut(button, HIDE_DURATION_MS);
    }

    public void showWithDelay(int delay) {
        setVisible(true);
        // Example: a delay of 0 scales the container from 0 ms to 266 ms and fades the button from
        // 100 ms to 366 ms.
        ViewAnimations.scaleIn(container, SHOW_DURATION_MS, delay);
        ViewAnimations.fadeInWithDelay(button, SHOW_DURATION_MS, delay + STAGGER_DELAY_MS, null);
    }

    /**
     * Shows the button for the first page of the call tabs (the call log) and hides it for the
     * others.
     */
    public void updateFab(int position) {
        if (position == 0) {
            showWithDelay(0);
        } else {
            hide();
        }
    }

    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
