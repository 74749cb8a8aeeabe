package com.pririvan.totalk.animation;

import android.view.animation.Animation;

/**
 * An AnimationListener whose callbacks do nothing; subclasses override the end they care about.
 */
public class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
