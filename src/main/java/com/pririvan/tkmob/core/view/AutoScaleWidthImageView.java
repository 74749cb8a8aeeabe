/*
 * An ImageView whose height follows its width. It takes the width size from the parent's spec and
 * sets the height EXACTLY to that width times the drawable's height-to-width ratio, so the image
 * keeps its proportions. Without a drawable or a positive size, the parent's height spec is passed
 * on unchanged.
 */
package com.pririvan.tkmob.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AutoScaleWidthImageView extends AppCompatImageView {

    public AutoScaleWidthImageView(Context context) {
        super(context);
    }

    public AutoScaleWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int adjustedHeightMeasureSpec = heightMeasureSpec;
        Drawable drawable = getDrawable();

        if (drawable != null) {
            int minimumWidth = drawable.getMinimumWidth();
            int minimumHeight = drawable.getMinimumHeight();
            // The positive-size check avoids dividing by zero. For example, a 400x200 drawable in
            // a width spec of 1080 gives a ratio of 0.5 and a height of 540, truncated to an int.
            if (minimumWidth > 0 && minimumHeight > 0) {
                float ratio = (float) minimumHeight / (float) minimumWidth;
                int calculatedHeight = (int) ((float)MeasureSpec.getSize(widthMeasureSpec) * ratio);

                adjustedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, adjustedHeightMeasureSpec);
    }
}
