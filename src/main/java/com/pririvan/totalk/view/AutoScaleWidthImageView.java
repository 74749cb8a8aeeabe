/*
 * Image view whose height follows its drawable's aspect ratio at the width it is given.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 按比例缩放的自定义ImageView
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
        Drawable d = getDrawable();
        // Example: a 200x100 drawable in a 400-pixel width gives ratio 0.5 and an exact height of
        // 200. With no drawable, or a zero intrinsic size, the height spec is left as passed.
        if (d != null && d.getMinimumWidth() > 0 && d.getMinimumHeight() > 0) {
            int width = d.getMinimumWidth();
            float ratio = (float)d.getMinimumHeight() / (float)width;
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int)((float)widthSize * ratio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
