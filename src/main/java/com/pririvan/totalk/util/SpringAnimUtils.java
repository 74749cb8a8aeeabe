package com.pririvan.totalk.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.fragment.app.DialogFragment;

/**
 * Pop-in and pop-out animations of the dialogs' content views: the view springs from a small scale
 * to full size when shown, and shrinks away before its dialog is dismissed.
 */
public class SpringAnimUtils {

    private static final long SHOW_DURATION = 400L;
    private static final long DISMISS_DURATION = 200L;

    /**
     * Springs the view in from a small scale, overshooting a little before it settles.
     */
    public static void showAnimation(View view) {
        if (view == null) {
            return;
        }
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
        view.animate().scaleX(1f).scaleY(1f)
                .setInterpolator(new OvershootInterpolator(2f))
                .setDuration(SHOW_DURATION)
                .start();
    }

    /**
     * Springs the view in the same way once it is laid out.
     */
    public static void startAnim(View view) {
        showAnimation(view);
    }

    /**
     * Shrinks the view away, then dismisses the dialog.
     */
    public static void scaleOutAndDismiss(View view, DialogFragment dialogFragment) {
        if (view == null) {
            dialogFragment.dismissAllowingStateLoss();
            return;
        }
        view.animate().scaleX(0f).scaleY(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(DISMISS_DURATION)
                .withEndAction(dialogFragment::dismissAllowingStateLoss)
                .start();
    }
}
