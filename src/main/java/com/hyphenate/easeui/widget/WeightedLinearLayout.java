/*
 * Measures as a LinearLayout once, then, only when the width mode is AT_MOST and a positive weight
 * applies, checks the measured width against screen width times that weight. If narrower, it
 * measures again with that width as EXACTLY and the first-pass height as EXACTLY. Portrait or
 * landscape is decided from the screen's pixel size, not the view's, and picks the minor or major
 * weight.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class WeightedLinearLayout extends LinearLayout {

    private float mMajorWeight;
    private float mMinorWeight;

    /**
     * This constructor leaves both weights at 0.0f, so the widening pass never runs for a layout
     * built with it.
     */
    public WeightedLinearLayout(Context context) {
        super(context);
    }

    public WeightedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With both weights at 1.0f, widening targets the full screen width in either orientation.
        mMajorWeight = 1.0f;
        mMinorWeight = 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        boolean measure = false;
        boolean isPortrait = screenWidth < screenHeight;

        int widthMsSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int widthSize = getMeasuredWidth();
        int heightSize = getMeasuredHeight();

        // The height spec is locked to the first-pass height, so the second pass can change only
        // the width.
        int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        // portrait uses the minor weight, landscape the major weight
        float mWeight = isPortrait ? mMinorWeight : mMajorWeight;

        // widen to at least screenWidth * weight when the width is wrap-content
        if (widthMsSpecMode == MeasureSpec.AT_MOST && mWeight > 0.0f) {
            // For a screen 1080 pixels wide and weight 1.0f, a first-pass width of 600 becomes an
            // EXACTLY spec of 1080, even if the parent's AT_MOST limit was smaller.
            float mWidthWeightSize = screenWidth * mWeight;
            if (widthSize < mWidthWeightSize) {
                widthMeasureSpec2 = MeasureSpec.makeMeasureSpec((int) mWidthWeightSize, MeasureSpec.EXACTLY);
                measure = true;
            }
        }

        // Without widening the first pass's measurement stands; this call runs at most once per
        // onMeasure.
        if (measure) {
            super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
        }
    }
}
