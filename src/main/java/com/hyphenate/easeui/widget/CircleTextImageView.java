/*
 * Draws a round view. When a drawable is set, the normal image drawing is clipped to the largest
 * circle centred in the view. When no drawable is set, it fills that circle with the circle paint
 * and centres an optional letter in it. Each setter changes a paint or the letter and invalidates,
 * so the next onDraw uses it.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round avatar: the picture clipped to a circle, or, with no picture, a letter on a coloured
 * circle.
 */
public class CircleTextImageView extends AppCompatImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private String letter;

    public CircleTextImageView(Context context) {
        this(context, null);
    }

    public CircleTextImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(Color.rgb(0x4A, 0x90, 0xE2));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetter(String letter) {
        this.letter = letter;
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the shorter side: a 100 by 80 view gives radius 40, centred at (50, 40).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (getDrawable() == null) {
            canvas.drawCircle(cx, cy, radius, circlePaint);
            if (!TextUtils.isEmpty(letter)) {
                // Text size equals the radius. The baseline moves down by half of ascent plus
                // descent (ascent is negative), which centres the glyphs vertically on cy.
                textPaint.setTextSize(radius);
                canvas.drawText(letter, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
            return;
        }
        // The path is reused across draws, so it is reset first; save and restore keep the clip
        // off later drawing on the canvas.
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
