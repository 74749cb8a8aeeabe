/*
 * Text view that can draw a filled dot in its top-right corner over the normal text. The radius,
 * color and initial visibility come from styled attributes, and showBadge turns the dot on or off
 * and requests a redraw.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pririvan.totalk.R;

public class DotBadgeTextView extends AppCompatTextView {
    private float mDotRadius;
    private boolean mDotShown;
    private Paint mDotPaint;

    public DotBadgeTextView(Context context) {
        this(context, null);
    }

    public DotBadgeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DotBadgeTextView);
        if (ta == null) {
            throw new RuntimeException("DotBadgeImageView get TypedArray is null.");
        }

        // The default radius is 3dp rounded to whole pixels: at density 2.0 this is 6.5, truncated
        // to 6 px.
        mDotRadius = ta.getDimensionPixelSize(1,
                (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f));
        mDotShown = ta.getBoolean(2, false);

        int dotColor = ta.getColor(0, 0xbbff0000);

        ta.recycle();

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(dotColor);
        mDotPaint.setStyle(Paint.Style.FILL);

        // Horizontal padding is half the radius, for example 3 px on each side for a 6 px radius.
        // This replaces any padding set in XML.
        setPadding((int) (0.5 * mDotRadius), 0, (int) (0.5 * mDotRadius), 0);
    }

    public boolean isBadgeShown() {
        return mDotShown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mDotShown) return;

        final int width = getMeasuredWidth();
        // Dot sits in the top-right corner.
        canvas.clipRect(width - 2 * mDotRadius, 0, width, 2 * mDotRadius);
        canvas.drawCircle(width - mDotRadius, mDotRadius, mDotRadius, mDotPaint);
    }

    public void showBadge(boolean show) {
        // Only a real change of state requests a redraw, and postInvalidate allows the call from
        // any thread.
        if (show != mDotShown) {
            mDotShown = show;
            postInvalidate();
        }
    }
}
