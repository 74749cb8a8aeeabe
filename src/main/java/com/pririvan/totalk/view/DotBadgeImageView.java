/*
 * Image view that can draw a filled circular dot badge in its top-right corner. Colour, radius and
 * initial visibility come from XML attributes, defaulting to red, about five dp and hidden.
 * showBadge changes visibility and redraws only when the value actually changes.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pririvan.totalk.R;

public class DotBadgeImageView extends AppCompatImageView {

    private boolean mDotShown;
    private Paint mDotPaint;
    private float mDotRadius;

    public DotBadgeImageView(Context context) {
        this(context, null);
    }

    public DotBadgeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotBadgeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotBadgeImageView);
        if (typedArray == null) {
            throw new RuntimeException("DotBadgeImageView get TypedArray is null.");
        }
        // Styleable indices are read directly: 0 is the colour, 1 the radius and 2 the shown flag.
        // The default radius rounds density times five, so density 3 gives 15.5, stored as 15 px.
        mDotRadius = typedArray.getDimensionPixelSize(1, (int) (context.getResources().getDisplayMetrics().density * 5 + 0.5f));
        mDotShown = typedArray.getBoolean(2, false);
        final int mDotColor = typedArray.getColor(0, Color.RED);
        typedArray.recycle();

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(mDotColor);
        mDotPaint.setStyle(Paint.Style.FILL);

        // Sets horizontal padding of half the radius on each side, for example 7 px for a 15 px
        // radius. This replaces any padding set in XML.
        setPadding((int) (mDotRadius * 0.5), 0, (int) (mDotRadius * 0.5), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDotShown) {
            final int measuredWidth = getMeasuredWidth();
            final float diameter = mDotRadius * 2.0f;
            // Clips drawing to a diameter-sized square at the top-right. The circle, centred one
            // radius in from the right and top edges, fits entirely inside it.
            canvas.clipRect(measuredWidth - diameter, 0.0f, measuredWidth, diameter);
            canvas.drawCircle(measuredWidth - mDotRadius, mDotRadius, mDotRadius, mDotPaint);
        }
    }

    public void showBadge(boolean show) {
        if (mDotShown != show) {
            mDotShown = show;
            // postInvalidate lets this be called from a thread other than the UI thread.
            postInvalidate();
        }
    }

    public boolean isBadgeShown() {
        return mDotShown;
    }

}
