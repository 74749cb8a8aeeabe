package com.pririvan.totalk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;

/**
 * A thin bar drawn as a filled rectangle whose width is the progress percentage of the view width.
 * It animates toward each new value and hides itself at 100.
 */
public class WebProgressBar extends View {

    /**
     * The bar width
     */
    private int barWidth = 0;
    /**
     * The bar height,
     */
    private int barHeight = 6;
    /**
     * The bar progress.
     */
    private int progress = 0;
    /**
     *  Indicating the progress value animator.
     */
    private ValueAnimator progressAnimator = null;
    /**
     *  The paint.
     */
    private Paint paint = new Paint();

    public WebProgressBar(Context context) {
        this(context,null);
    }

    public WebProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WebProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WebProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Set default color.
        int color = Color.parseColor("#27ae60");
        // Without attributes only the default color applies. Otherwise index 0 of the
        // WebProgressBar styleable overrides it, falling back to the default when unset.
        if (attrs == null) {
            paint.setColor(color);
        }
        else {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WebProgressBar);
            color = ta.getColor(0, color);
            ta.recycle();
            paint.setColor(color);
        }
    }

    /**
     * The progress change callback.
     *
     * @param animation The animation object holding values.
     */
    private void applyAnimatedProgress(ValueAnimator animation) {
        // The bar hides only when a frame lands exactly on 100. Any other value, including one
        // above 100, makes it visible again.
        progress = (int) animation.getAnimatedValue();
        // Redraw with the new value.
        postInvalidate();
        if (progress == 100) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * The sequence of canvas drawing.
     *
     * @param canvas The given canvas object
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The fill width is progress/100 of barWidth; for example, 40 on a 500 px bar fills 200
        // px. The float cast keeps values below 100 from truncating to zero.
        super.onDraw(canvas);

        // Draw the progress rect.
        canvas.drawRect(
                0,
                0,
                ((float)progress / 100) * barWidth,
                barHeight,
                paint
        );
    }

    /**
     * The sequence of measure.
     *
     * @param widthMeasureSpec The given width and mode
     * @param heightMeasureSpec The given height and mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is taken from the specs whatever their mode, so wrap_content gets the parent's
        // available size and replaces the 6 px default height.
        barWidth = MeasureSpec.getSize(widthMeasureSpec);
        barHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(barWidth, barHeight);
    }

    /**
     * Set the progress value in integer type.
     *
     * @param newProgress the new progress value
     */
    public void setProgress(int newProgress) {
        // The running animation is cancelled first so it cannot keep writing progress after the
        // new one starts. The new animation starts from the last applied value, so the bar does
        // not jump.
        if (null != progressAnimator) {
            if (progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
        }

        // ofInt yields Integer values, which the cast in applyAnimatedProgress relies on.
        progressAnimator = ValueAnimator.ofInt(progress, newProgress);
        progressAnimator.addUpdateListener(animation -> {
            applyAnimatedProgress(animation);
        });

        // Set the duration and start.
        progressAnimator.setDuration(300);
        progressAnimator.start();
    }
}
