/*
 * Draws a horizontal dotted line as a row of filled, anti-aliased circles across the view's width,
 * centered on its height. Color and spacing come from the PointDashLineView styleable, read once
 * in the four-argument constructor that the others delegate to. The radius is fixed at 2dp.
 */
package com.pririvan.totalk.view.scratch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;

public class PointDashLineView extends View {

    private Paint paint;
    private float spacing;
    private float radius;

    private static final int defaultColor = 0xFFFFFFFF;
    private static final int defaultSpacing = 5;
    private static final float defaultRadius = 2f;

    public PointDashLineView(Context context) {
        this(context, null);
    }

    /**
     * Adds 0.5 as for rounding but keeps the float, so 2dp at density 3.0 gives 6.5 pixels.
     */
    private float dpToPx(float dp) {
        return (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        int center = height / 2;
        int width = getMeasuredWidth();

        // The first dot sits at x = radius, so it starts flush with the left edge; spacing is
        // center to center and must be positive for the loop to end. With width 100, spacing 10
        // and radius 6.5, centers fall at 6.5, 16.5, … 96.5.
        for (float x = radius; x < width; x += spacing) {
            canvas.drawCircle(x, center, radius, paint);
        }
    }

    public PointDashLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointDashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PointDashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointDashLineView,
                defStyleAttr, 0);
        int color = typedArray.getColor(0, defaultColor);
        // Index 1 is the styleable's second attribute; an XML dimension comes back in pixels,
        // while the default 5 is used as pixels unchanged.
        spacing = typedArray.getDimension(1, defaultSpacing);
        typedArray.recycle();

        radius = dpToPx(defaultRadius);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }
}
