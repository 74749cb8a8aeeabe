/*
 * Draws rows of filled circles along chosen edges of a LinearLayout, each centered on the edge
 * line, giving a serrated coupon edge. onSizeChanged stores the size, and recomputeSawtooth works
 * out how many circles fit on each edge and the leftover pixels. onDraw spaces the circles using
 * that count and shifts the whole row by half the leftover, so the margins at both ends match. Top
 * and bottom edges are drawn by default, left and right are not.
 */
package com.pririvan.totalk.view.scratch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pririvan.totalk.R;

/**
 * 优惠券效果
 */
public class CouponView extends LinearLayout {

    /**
     * Zero until the first onSizeChanged, so the counts stay 0 and nothing is drawn before then.
     */
    private int viewWidth;
    private int viewHeight;

    // 锯齿半径
    private float sawtoothRadius;
    // 锯齿之间的间隔
    private float sawtoothGap;

    // 锯齿之间的除不尽，取余，左右各平分
    // 水平锯齿数量
    private int horizontalCount;
    // 水平锯齿余数
    private int horizontalRemainder;
    // 垂直锯齿数量
    private int verticalCount;
    // 垂直锯齿余数
    private int verticalRemainder;

    /**
     * Set only from XML attributes; they decide which edges get circles and which counts
     * recomputeSawtooth updates.
     */
    private boolean showTop = true;
    private boolean showBottom = true;
    private boolean showLeft = false;
    private boolean showRight = false;

    private Paint sawtoothPaint;

    /**
     * In dp; converted with dpToPx in the constructor.
     */
    private static final int DEFAULT_SAWTOOTH_RADIUS = 5;
    private static final int DEFAULT_SAWTOOTH_GAP = 5;
    private static final int DEFAULT_COLOR = 0xffffffff;

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 默认锯齿半径
        float defaultSawtoothRadius = this.dpToPx(DEFAULT_SAWTOOTH_RADIUS);
        // 默认锯齿间隔
        float defaultSawtoothGap = this.dpToPx(DEFAULT_SAWTOOTH_GAP);

        // 解析xml自定义属性
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.CouponView, defStyleAttr, 0);
        // Attributes are read by raw styleable index, so each position must match the CouponView
        // styleable array.
        this.sawtoothRadius = typeArray.getDimension(6, defaultSawtoothRadius);
        this.sawtoothGap = typeArray.getDimension(5, defaultSawtoothGap);
        int color = typeArray.getColor(4, DEFAULT_COLOR);
        this.showTop = typeArray.getBoolean(3, this.showTop);
        this.showBottom = typeArray.getBoolean(0, this.showBottom);
        this.showLeft = typeArray.getBoolean(1, this.showLeft);
        this.showRight = typeArray.getBoolean(2, this.showRight);
        typeArray.recycle();

        this.sawtoothPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sawtoothPaint.setDither(true);
        sawtoothPaint.setColor(color);
        sawtoothPaint.setStyle(Paint.Style.FILL);
    }

    private void recomputeSawtooth() {
        if (this.showTop || this.showBottom) {
            // Each circle plus its trailing gap takes 2r + gap, with one extra gap reserved at the
            // start. Example: width 300, r 15, gap 15 gives (300 - 15) / 45 = 6 circles, remainder
            // 285 % 45 = 15.
            this.horizontalCount = (int) ((this.viewWidth - this.sawtoothGap) / (this.sawtoothRadius * 2 + this.sawtoothGap));
            this.horizontalRemainder = (int) ((this.viewWidth - this.sawtoothGap) % (this.sawtoothRadius * 2 + this.sawtoothGap));
        }

        // Counts for hidden edges are not recomputed and keep their last values.
        if (this.showLeft || this.showRight) {
            this.verticalCount = (int) ((this.viewHeight - this.sawtoothGap) / (this.sawtoothRadius * 2 + this.sawtoothGap));
            this.verticalRemainder = (int) ((this.viewHeight - this.sawtoothGap) % (this.sawtoothRadius * 2 + this.sawtoothGap));
        }
    }

    // dp转像素
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density + 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showTop) {
            // 顶部中间锯齿
            // 用除不尽的余数一半作为开始偏移量，为了使得左右两边边距一致
            for (int i = 0; i < this.horizontalCount; i++) {
                // Center x is gap + r + remainder/2 + i * (gap + 2r). With the example above,
                // centers run from 37.5 to 262.5, leaving 22.5 px outside the first and last
                // circles on each side.
                float horizontalOffset = this.sawtoothGap + sawtoothRadius + horizontalRemainder / 2f + (sawtoothGap + 2 * sawtoothRadius) * i;
                canvas.drawCircle(horizontalOffset, 0, sawtoothRadius, sawtoothPaint);
            }
        }

        if (showBottom) {
            // 底部中间锯齿
            // 用除不尽的余数一半作为开始偏移量，为了使得左右两边边距一致
            for (int i = 0; i < this.horizontalCount; i++) {
                float horizontalOffset = this.sawtoothGap + sawtoothRadius + horizontalRemainder / 2f + (sawtoothGap + 2 * sawtoothRadius) * i;
                // Same x positions as the top row, centered on the bottom edge line.
                canvas.drawCircle(horizontalOffset, viewHeight, sawtoothRadius, sawtoothPaint);
            }
        }

        if (showLeft) {
            // 左边中间锯齿
            // 用除不尽的余数一半作为开始偏移量，为了使得上下两边边距一致
            for (int i = 0; i < this.verticalCount; i++) {
                // Same spacing formula as the horizontal rows, using the vertical count and
                // remainder.
                float verticalOffset = this.sawtoothGap + sawtoothRadius + verticalRemainder / 2f + (sawtoothGap + 2 * sawtoothRadius) * i;
                canvas.drawCircle(0, verticalOffset, sawtoothRadius, sawtoothPaint);
            }
        }

        if (showRight) {
            // 右边中间锯齿
            // 用除不尽的余数一半作为开始偏移量，为了使得上下两边边距一致
            for (int i = 0; i < this.verticalCount; i++) {
                float verticalOffset = this.sawtoothGap + sawtoothRadius + verticalRemainder / 2f + (sawtoothGap + 2 * sawtoothRadius) * i;
                canvas.drawCircle(viewWidth, verticalOffset, sawtoothRadius, sawtoothPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;
        // Counts depend on the size, so they are recomputed on every size change.
        this.recomputeSawtooth();
    }

    public void setSawtoothGap(float sawtoothGap) {
        // dp argument; counts are recomputed and the view redrawn only when the converted value
        // differs.
        float newSawtoothGap = this.dpToPx(sawtoothGap);
        if (this.sawtoothGap != newSawtoothGap) {
            this.sawtoothGap = newSawtoothGap;
            this.recomputeSawtooth();
            invalidate();
        }
    }

    public void setSawtoothRadius(float sawtoothRadius) {
        float newSawtoothRadius = this.dpToPx(sawtoothRadius);
        if (this.sawtoothRadius != newSawtoothRadius) {
            this.sawtoothRadius = newSawtoothRadius;
            this.recomputeSawtooth();
            invalidate();
        }
    }
}
