/*
 * Draws a square ring gauge: a full track arc, a progress arc sweeping from a start angle, a ring
 * of short tick arcs inside it, a filled center disc, and the progress number with an optional
 * label on the disc. onMeasure takes the smaller measured size as the square side, sets the center
 * and calls updateGeometry. updateGeometry sizes the paints and caches the arc bounds, disc radius
 * and text baselines, and onDraw only reads those cached values. Setters that change a size rerun
 * updateGeometry, while angle and maximum setters only redraw. setProgress animates the shown
 * number from 0 up to the target.
 */
package com.pririvan.totalk.view.scratch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLog;

public class CircleProgressView extends View {

    // 背景圈大小
    private RectF arcBounds = new RectF();
    // 刻度圈大小
    private RectF scaleBounds = new RectF();
    /**
     * Radius of the filled center disc, derived in updateGeometry from the side length minus the
     * arc, tick and gap widths.
     */
    private float radius;
    /**
     * Center of the drawing square in content coordinates, set in onMeasure to half the side.
     * updateGeometry reads centerY for the text baselines, so it must be set before that call.
     */
    private float centerX;
    private float centerY;
    // 圆心上的两个文字坐标Y，由于第一个文字颜色和大小不同，只需要将第二个文字的位置相对第一个文字偏移
    private float valueTextY;
    /**
     * Only assigned when a label is present; with an empty label it keeps its old value but is not
     * drawn.
     */
    private float labelTextY;

    private final float baseScale = 1;

    private static final int DEFAULT_TRACK_COLOR = 0xff4679fb;
    private static final int DEFAULT_PROGRESS_COLOR = 0xffffffff;
    private static final int DEFAULT_VALUE_COLOR = 0xffffffff;
    private static final int DEFAULT_MAX_PROGRESS = 100;
    /**
     * drawArc measures angles clockwise from the 3 o'clock direction, so 270 starts the arcs at
     * the top.
     */
    private static final int DEFAULT_START_ANGLE = 270;
    /**
     * Degrees of empty space after each tick; every tick itself spans 1 degree.
     */
    private static final int DEFAULT_SCALE_GAP_ANGLE = 3;
    /**
     * Dimension defaults are in dp and are converted with dpToPx in the constructor before being
     * used as TypedArray fallbacks.
     */
    private static final float DEFAULT_ARC_WIDTH = 3;
    private static final float DEFAULT_ARC_SCALE_GAP = 8;
    private static final float DEFAULT_SCALE_WIDTH = 6;
    private static final float DEFAULT_SCALE_CIRCLE_GAP = 8;
    private static final float DEFAULT_TEXT_VALUE_SIZE = 64;
    private static final float DEFAULT_TEXT_LABEL_SIZE = 16;
    /**
     * Milliseconds, passed to the ValueAnimator in setProgress.
     */
    private static final int ANIMATION_DURATION = 300;
    private static final int DEFAULT_TEXT_COLOR = 0xffffffff;

    // 圆心上的进度文字
    private TextPaint valuePaint;
    // 圆心上的文字说明
    private TextPaint labelPaint;
    // 背景圈和进度圈的画笔
    private Paint progressPaint;
    // 刻度圈画笔
    private Paint scalePaint;
    // 圆心处画笔
    private Paint centerPaint;

    // 背景圈和刻度圈的颜色
    private int trackColor;
    // 进度条最大进度
    private int maxProgress;
    // 当前进度
    private int progress;
    // 进度条的开始角度，从x轴算起
    private int startAngle;
    // 刻度数量
    private int scaleCount;
    // 刻度圈角度比例
    private float scaleGapAngle;
    // 进度条宽度
    private float arcWidth;
    // 刻度条的宽度
    private float scaleWidth;
    // 进度条和刻度条之间的距离
    private float arcScaleGap;
    // 刻度条和圆心圈之间的距离
    private float scaleCircleGap;
    // 圆心处递增的数字大小
    private float textValueSize;
    // 圆心处文字说明的大小
    private float textLabelSize;
    // 进度圈颜色
    private int progressColor;
    // 进度条说明文字
    private String label;

    /**
     * During an animation this is the intermediate animated value, not the target passed to
     * setProgress.
     */
    public int getProgress() {
        AppLog.debug("mProgress: getProgress==>" + progress);
        return progress;
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The other constructors delegate here. Stroke widths and text sizes are not applied to the
     * paints here; updateGeometry does that once a size is known.
     */
    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        progress = 0;
        float defaultArcWidth = this.dpToPx(DEFAULT_ARC_WIDTH);          // 默认背景圈和进度圈宽度
        float defaultScaleWidth = this.dpToPx(DEFAULT_SCALE_WIDTH);      // 默认刻度条宽度
        float defaultArcScaleGap = this.dpToPx(DEFAULT_ARC_SCALE_GAP);   // 默认背景圈和刻度圈之间的间距
        float defaultScaleCircleGap = this.dpToPx(DEFAULT_SCALE_CIRCLE_GAP);   // 默认刻度条和圆心圈之间的间距
        float defaultTextValueSize = this.dpToPx(DEFAULT_TEXT_VALUE_SIZE);   // 默认圆心处文字递增数字大小
        float defaultTextLabelSize = this.dpToPx(DEFAULT_TEXT_LABEL_SIZE);   // 默认圆心处文字说明的大小

        // 解析xml中自定义属性
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        // Attributes are read by raw styleable index, so each position must match the
        // CircleProgressView styleable array.
        int valueColor = typeArray.getColor(5, DEFAULT_VALUE_COLOR);
        int labelColor = typeArray.getColor(4, DEFAULT_TEXT_COLOR);
        this.trackColor = typeArray.getColor(2, DEFAULT_TRACK_COLOR);
        this.progressColor = typeArray.getColor(3, DEFAULT_PROGRESS_COLOR);
        this.startAngle = typeArray.getInteger(10, DEFAULT_START_ANGLE);
        this.maxProgress = typeArray.getInteger(6, DEFAULT_MAX_PROGRESS);
        // Read as an integer and stored as a float, which the tick angle math in onDraw uses.
        this.scaleGapAngle = typeArray.getInteger(8, DEFAULT_SCALE_GAP_ANGLE);
        this.arcWidth = typeArray.getDimension(1, defaultArcWidth);
        this.scaleWidth = typeArray.getDimension(9, defaultScaleWidth);
        this.arcScaleGap = typeArray.getDimension(0, defaultArcScaleGap);
        this.scaleCircleGap = typeArray.getDimension(7, defaultScaleCircleGap);
        this.textValueSize = typeArray.getDimension(13, defaultTextValueSize);
        this.textLabelSize = typeArray.getDimension(12, defaultTextLabelSize);
        // Null when the attribute is absent; the later TextUtils.isEmpty checks treat null and
        // empty alike.
        this.label = typeArray.getString(11);
        typeArray.recycle();

        // 进度条画笔
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        // One paint draws both the track and the progress arc; onDraw sets its color before each,
        // so this first color is overwritten.
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Round caps give both ends of the progress arc a rounded tip.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // 刻度条画笔
        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setColor(trackColor);
        scalePaint.setStyle(Paint.Style.STROKE);
        // 两圈中间圆心画笔
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(progressColor);
        centerPaint.setStyle(Paint.Style.FILL);
        // 圆心处数字画笔
        valuePaint = new TextPaint();
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valuePaint.setColor(valueColor);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        // 圆心处文字说明画笔
        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(labelColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // 刻度条数量
        scaleCount = (int) (360 / (scaleGapAngle + 1));
    }

    /**
     * 当控件大小发生变化时，重新调整内部元素的大小和位置
     * @param size 整体控件的宽度
     */
    private void updateGeometry(int size) {
        // Sizes are applied here so the font metrics read below for the baselines reflect the
        // current text sizes.
        progressPaint.setStrokeWidth(arcWidth);
        scalePaint.setStrokeWidth(scaleWidth);
        valuePaint.setTextSize(textValueSize);
        labelPaint.setTextSize(textLabelSize);
        // Strokes are centered on their path, so insetting by half the stroke keeps the track
        // inside the square. Example: size 200, arcWidth 9 gives bounds 4.5 to 195.5.
        float arcOffset = arcWidth / 2;
        // 背景圈和进度圈边界的大小及以整体控件重新计算
        this.arcBounds.set(arcOffset, arcOffset, size - arcOffset, size - arcOffset);
        // 刻度圈边界在背景圈基础上向圆心偏移背景圈宽度及刻度圈与背景圈的间距
        float scaleOffset = arcOffset + arcWidth + arcScaleGap;
        // Tick ring inset is half the arc width plus the full arc width plus the gap; arcWidth 9
        // and gap 24 give 4.5 + 9 + 24 = 37.5.
        this.scaleBounds.set(scaleOffset, scaleOffset, size - scaleOffset, size - scaleOffset);
        // 圆心的半径需要根据不同的区域距离进行取值
        this.radius = (size - arcOffset) / 2 - arcWidth - scaleWidth - arcScaleGap - scaleCircleGap;
        // 圆心处数字和文字说明的坐标
        if (TextUtils.isEmpty(label)) {
            valueTextY = centerY + textCenterOffset(valuePaint);
        } else {
            valueTextY = centerY + textCenterOffset(valuePaint) - radius * 0.12f;
            labelTextY = centerY + textCenterOffset(labelPaint) + radius * 0.5f;
        }
    }

    // dp转像素
    private float dpToPx(float dp) {
        // Scales by display density and adds 0.5 without truncating, so 3 dp at density 3 gives
        // 9.5, not 9.
        return dp * getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * 获取绘制文字高度的偏移
     *
     * @param textPaint 画笔
     * @return 偏移值
     */
    private float textCenterOffset(Paint textPaint) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // drawText takes a baseline; top is negative and bottom positive relative to it, so this
        // is the distance from the glyph box middle down to the baseline. Example: top -60, bottom
        // 16 gives 38 - 16 = 22.
        return (fm.bottom - fm.top) / 2 - fm.bottom;
    }

    private void onProgressAnimated(ValueAnimator valueAnimator) {
        // The value is an Integer because setProgress builds the animator with ofInt; each frame
        // stores it and redraws.
        progress = (Integer) valueAnimator.getAnimatedValue();
        invalidate();
    }

    /**
     * 绘制进度条和文字
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Geometry is in content coordinates, so the canvas is shifted by the left and top
        // padding; restore at the end undoes the shift.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // 绘制背景圈
        progressPaint.setColor(trackColor);
        float progressStartAngle = (float) startAngle;
        canvas.drawArc(this.arcBounds, progressStartAngle, (float)360, false, progressPaint);
        // 绘制进度圈
        progressPaint.setColor(progressColor);
        // Multiplying by 1.0f forces float division; progress 25 of 100 gives a 90-degree sweep.
        float progressAngle = progress * 1.0f / maxProgress * 360;
        canvas.drawArc(this.arcBounds, progressStartAngle, progressAngle, false, progressPaint);
        // 绘制刻度圈
        for (int idx = 0; idx < scaleCount; idx++) {
            // Ticks repeat every gap + 1 degrees from startAngle; with gap 3 they start at 270,
            // 274, 278 degrees and so on.
            float scaleStartAngle = idx * (scaleGapAngle + 1) + (float) startAngle;
            canvas.drawArc(this.scaleBounds, scaleStartAngle, 1, false, scalePaint);
        }
        // 绘制两圈中间的圆
        canvas.drawCircle(centerX, centerY, radius, centerPaint);

        // 绘制圆心处文字
        float xPos = centerX;
        // Draws the raw progress integer, not a percentage of maxProgress.
        canvas.drawText(String.valueOf(progress), xPos, valueTextY, valuePaint);
        if (!TextUtils.isEmpty(label)) {
            canvas.drawText(label, xPos, labelTextY, labelPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 为了保持均衡，长和宽要一样，因此取这两个值中的最小值
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // The measure mode is not consulted: the smaller spec size becomes the square side, and
        // padding is added on top of it below.
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int chartSize = Math.min(widthSize, heightSize);
        // Set before updateGeometry because the text baselines are derived from centerY.
        this.centerX = this.centerY = chartSize / 2f;

        // 根据长宽最小值重新计算绘制圆心位置、背景圈和刻度圈的边界
        updateGeometry(chartSize);
        // 加上padding
        int paddingWidth = getPaddingLeft() + chartSize + getPaddingRight();
        int paddingHeight = getPaddingTop() + chartSize + getPaddingBottom();
        this.setMeasuredDimension(paddingWidth, paddingHeight);
    }


    public void setArcScaleGap(float arcScaleGap) {
        // The argument is in dp and is compared after conversion, so passing the current size does
        // nothing.
        float newArcScaleGap = this.dpToPx(arcScaleGap);
        if (this.arcScaleGap != newArcScaleGap) {
            this.arcScaleGap = newArcScaleGap;
            // Recomputes from the laid-out width minus horizontal padding, the same side onMeasure
            // used if the width is unchanged; before the first layout getWidth() returns 0.
            updateGeometry(getWidth() - getPaddingLeft() - getPaddingRight());
            invalidate();
        }
    }

    public void setArcWidth(float arcWidth) {
        float newArcWidth = this.dpToPx(arcWidth);
        if (this.arcWidth != newArcWidth) {
            this.arcWidth = newArcWidth;
            updateGeometry(getWidth() - getPaddingLeft() - getPaddingRight());
            invalidate();
        }
    }

    public void setMaxProgress(int maxProgress) {
        // Only the sweep angle depends on the maximum, so redrawing is enough.
        if (this.maxProgress != maxProgress) {
            this.maxProgress = maxProgress;
            invalidate();
        }
    }

    /**
     * Each call builds and starts a new animator, so the displayed number always counts up from 0
     * to the new value over 300 ms.
     */
    public void setProgress(int progress) {
        // 增加进度条动画效果
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, progress);
        valueAnimator.setDuration(ANIMATION_DURATION);
        valueAnimator.addUpdateListener(valueAnimatorUpdateListener -> onProgressAnimated(valueAnimatorUpdateListener));
        valueAnimator.start();
    }

    public void setScaleCircleGap(float scaleCircleGap) {
        float newScaleCircleGap = this.dpToPx(scaleCircleGap);
        if (this.scaleCircleGap != newScaleCircleGap) {
            this.scaleCircleGap = newScaleCircleGap;
            updateGeometry(getWidth() - getPaddingLeft() - getPaddingRight());
            invalidate();
        }
    }

    public void setScaleGapAngle(int scaleGapAngle) {
        if (this.scaleGapAngle != (float) scaleGapAngle) {
            this.scaleGapAngle = scaleGapAngle;
            // Tick count is 360 divided by the degrees per tick step, truncated: gap 3 gives 90
            // ticks and gap 6 gives 51.
            this.scaleCount = (int) (360f / (scaleGapAngle + 1f));
            invalidate();
        }
    }

    public void setScaleWidth(float scaleWidth) {
        float newScaleWidth = this.dpToPx(scaleWidth);
        if (this.scaleWidth != newScaleWidth) {
            this.scaleWidth = newScaleWidth;
            updateGeometry(getWidth() - getPaddingLeft() - getPaddingRight());
            invalidate();
        }
    }

    /**
     * Angles only affect onDraw, so no geometry recompute is needed.
     */
    public void setStartAngle(int startAngle) {
        if (this.startAngle != startAngle) {
            this.startAngle = startAngle;
            invalidate();
        }
    }

    public void setTextLabelSize(float textLabelSize) {
        float newTextLabelSize = this.dpToPx(textLabelSize);
        // Text size changes rerun updateGeometry because the baselines depend on font metrics.
        if (this.textLabelSize != newTextLabelSize) {
            this.textLabelSize = newTextLabelSize;
            updateGeometry(getWidth() - getPaddingLeft() - getPaddingRight());
            invalidate();
        }
    }

    public void setTextValueSize(float textValueSize) {
        float newTextValueSize = this.dpToPx(textValueSize);
        if (this.textValueSize != newTextValueSize) {
            this.textValueSize = newTextValueSize;
            updateGeometry(getWidth() - getPaddingLeft() - getPaddingRight());
            invalidate();
        }
    }
}
