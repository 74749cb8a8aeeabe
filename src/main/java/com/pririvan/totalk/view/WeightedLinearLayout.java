/*
 * Widens this LinearLayout to a share of the screen width when its parent only caps the width
 * (AT_MOST) and the first measure comes out narrower. It measures normally, compares the result
 * with screen width times the weight for the current orientation, and measures again with exact
 * sizes only when widening is needed.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

public class WeightedLinearLayout extends LinearLayout {

    /**
     * Share of the screen width to reach in each orientation; only the two-argument constructor
     * sets them (to 1.0), so with the one-argument constructor they stay 0 and no widening
     * happens.
     */
    private float landscapeWeight;
    private float portraitWeight;

    public WeightedLinearLayout(Context context) {
        super(context);
    }

    public WeightedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        landscapeWeight = 1.0f;
        portraitWeight = 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;
        // Orientation comes from the display size, not the configuration; a square screen counts
        // as landscape.
        final boolean isPortralt = screenWidth < screenHeight;
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        // Height is pinned to the first measured height so the second pass only changes the width.
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

        boolean needMeasureAgain = false;
        float saleWeight = isPortralt ? portraitWeight : landscapeWeight;
        if (mode == MeasureSpec.AT_MOST && saleWeight > 0) {
            // Example: screen 1080 px wide, weight 1.0, first pass 600 px: 600 < 1080, so the
            // layout is measured again at exactly 1080 px.
            final float wantedSizeWidth = screenWidth * saleWeight;
            if (measuredWidth < wantedSizeWidth) {
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int)wantedSizeWidth, MeasureSpec.EXACTLY);
                needMeasureAgain = true;
            }
        }

        if (needMeasureAgain) {
            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        }
    }
}
