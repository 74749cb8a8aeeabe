package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose height follows its measured width so the drawable keeps its aspect ratio.
 */
public class AutoScaleWidthImageView extends AppCompatImageView {

    public AutoScaleWidthImageView(Context context) {
        super(context);
    }

    public AutoScaleWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getMinimumWidth() > 0 && drawable.getMinimumHeight() > 0) {
            int w = drawable.getMinimumWidth();
            int h = drawable.getMinimumHeight();
            // For example, a 200 by 100 drawable gives a scale of 0.5.
            float scale = h / (float) w; // height / width ratio

            // height follows the measured width, keeping the drawable's aspect ratio
            float height = View.MeasureSpec.getSize(widthMeasureSpec) * scale;
            // A width of 600 then gives an exact height of 300, overriding the height the parent
            // offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY);
        }

        // With no drawable, or one without a size, the parent's specs pass through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
