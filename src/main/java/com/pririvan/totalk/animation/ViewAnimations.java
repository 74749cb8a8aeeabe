/*
 * Static helpers that drive scale, fade, cross-fade and resize animations on views. The scale and
 * fade helpers work through the view's own ViewPropertyAnimator: they cancel any running
 * animation, configure the animator and start it. Their listeners set visibility at start, end or
 * cancel so the view ends in a consistent state. Resize runs a separate ValueAnimator that
 * rewrites the layout params on each frame. Passing NO_DURATION leaves the animator's duration
 * unchanged.
 */
package com.pririvan.totalk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

public class ViewAnimations {

    /**
     * Sentinel checked before setDuration; -1 means these helpers do not set a duration.
     */
    public static final int NO_DURATION = -1;
    public static final int NO_DELAY = 0;

    /**
     * Each interpolator is a cubic Bezier from (0,0) to (1,1) with the two given control points,
     * built through InterpolatorFactory.
     */
    public static final Interpolator decelerateInterpolator = InterpolatorFactory
            .createInterpolator(0f, 0f, 0.2f, 1f);
    public static final Interpolator accelerateInterpolator =
            InterpolatorFactory.createInterpolator(0.4f, 0f, 1f, 1f);
    public static final Interpolator fastOutSlowInInterpolator = InterpolatorFactory
            .createInterpolator(0.4f, 0, 0.2f, 1);

    /**
     * A callback listener for related fade-animations.
     */
    public static class AnimationCallback {
        /**
         * Triggered when the animation was completed.
         */
        public void onEnd() {}

        /** Triggered when the animation was canceled. */
        public void onCancel() {}
    }

    /**
     * Scale out the view being animated until it's gone.
     */
    public static void scaleOut(final View view, final int duration) {
        ViewAnimations.animateScale(view, 1, 0, duration, NO_DELAY,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // On cancel the view is both hidden and held at scale 0, so a cancelled
                        // hide does not leave a half-sized view behind.
                        view.setVisibility(View.GONE);
                        view.setScaleX(0);
                        view.setScaleY(0);
                    }
                }, accelerateInterpolator);
    }

    /**
     * Resize the view being animated with explicit width and height.
     */
    public static void resizeView(final View containerView, final int width,
            final int height) {
        // Progress runs from 0 to 1 over the animator's default duration, and each frame sets the
        // size to the start size plus progress times the difference. For a start width of 100 and
        // a target of 160, progress 0.5 gives 130.
        final ValueAnimator resizeAnimator = ValueAnimator.ofFloat(0, 1);
        // The start size is the current laid-out size, read once, so a view that has not been laid
        // out yet starts from 0.
        final int startWidth = containerView.getWidth();
        final int startHeight = containerView.getHeight();
        final int widthDiff = width - startWidth;
        final int heightDiff = height - startHeight;
        resizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float progress = (Float) animation.getAnimatedValue();
                containerView.getLayoutParams().width =
                        (int) (startWidth + progress * widthDiff);
                containerView.getLayoutParams().height =
                        (int) (startHeight + progress * heightDiff);
                containerView.requestLayout();
            }
        });
        resizeAnimator.start();
    }

    /**
     * Triggers a cross-fade animation between the two view with explicit duration in millis.
     *
     * @param fadeInView the view to fade in
     * @param fadeOutView the view to fade out
     * @param duration the duration of the animations
     */
    public static void crossFade(View fadeInView, View fadeOutView, int duration) {
        ViewAnimations.fadeIn(fadeInView, duration);
        ViewAnimations.fadeOut(fadeOutView, duration);
    }

    /**
     * Fade in the {@code view} being animated with no animation callback.
     */
    public static void fadeIn(View view, int duration) {
        ViewAnimations.fadeInWithDelay(view, duration, NO_DELAY, null);
    }

    /**
     * Fade in the {@code view} being animated with explicit duration and animation callback.
     */
    public static void fadeInWithDelay(final View view, int duration, int delay, final AnimationCallback callback) {
        ViewPropertyAnimator animator = view.animate();
        // view.animate() returns the same animator each time, so cancelling first stops any
        // earlier animation on this view and runs its cancel handler before alpha is reset to 0.
        animator.cancel();
        view.setAlpha(0f);
        // The delay is set on every call because settings on the shared animator persist between
        // animations.
        animator.setStartDelay(delay);
        animator.alpha(1f)
                .withLayer()
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Visibility is switched on when the animation actually starts, after the
                        // start delay, so during the delay the view keeps its previous visibility.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (callback != null) callback.onEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled fade-in leaves the view fully opaque rather than partly
                        // transparent.
                        view.setAlpha(1f);
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
        if (duration != NO_DURATION) {
            animator.setDuration(duration);
        }
        animator.start();
    }

    /**
     * Fade out the {@code view} with explicit duration and animation callback.
     */
    public static void fadeOutWithCallback(final View view, int duration, final AnimationCallback callback) {
        // Alpha is forced to 1 so the fade always covers the full range from opaque to
        // transparent.
        view.setAlpha(1f);
        ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        // Clears any start delay left on the shared animator by an earlier delayed fade-in.
        animator.setStartDelay(NO_DELAY);
        animator.alpha(0f)
                .withLayer()
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onEnd();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // On cancel the view is hidden and fully transparent, the same state a
                        // normal end reaches.
                        view.setVisibility(View.GONE);
                        view.setAlpha(0f);
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
        if (duration != NO_DURATION) {
            animator.setDuration(duration);
        }
        animator.start();
    }

    /**
     * Fade out the {@code view} being animated with no animation callback.
     */
    public static void fadeOut(View view, int duration) {
        fadeOutWithCallback(view, duration, null);
    }

    /**
     * Scale in the view being animated with explicit duration and start delay.
     */
    public static void scaleIn(final View view, int duration, int delay) {
        ViewAnimations.animateScale(view, 0, 1, duration, delay,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view becomes visible only when scaling begins, after the delay, and
                        // a cancel snaps it to full size.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        view.setScaleX(1);
                        view.setScaleY(1);
                    }
                }, decelerateInterpolator);
    }

    private static void animateScale(final View view, int fromScale, int toScale, int duration,
            int startDelay, AnimatorListenerAdapter listener, Interpolator interpolator) {
        // The start scale is applied at once, even when a start delay is set, so a scaling-in view
        // sits at scale 0 during its delay.
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        ViewPropertyAnimator animator = view.animate();
        // Cancelling runs the previous listener's cancel handler before the new listener is
        // attached.
        animator.cancel();
        animator.setInterpolator(interpolator)
                .scaleX(toScale)
                .scaleY(toScale)
                .setListener(listener)
                .withLayer();
        if (duration != NO_DURATION) {
            animator.setDuration(duration);
        }
        // The delay is always set, so NO_DELAY clears any delay left over from an earlier call.
        animator.setStartDelay(startDelay);
        animator.start();
    }
}
