/*
 * Keeps its cover in an offscreen bitmap the size of the view, rebuilt on each size change. Touch
 * strokes are drawn into that bitmap with a clearing paint, and onDraw copies it to the screen.
 * The cleared flag makes a later resize stay clear. Until the view has a non-zero size no cover
 * exists and touches are not taken.
 */
package com.pririvan.totalk.view.scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A grey cover, with an optional water mark, laid over what lies beneath a scratch card. Moving a
 * finger over it erases a stroke of the eraser's width; after each stroke the listener hears how
 * much of the cover (0-100) is gone. clear() removes the whole cover.
 */
public class ScratchView extends View {

    public interface ScratchListener {
        void onScratchPercentChanged(ScratchView view, float percent);
    }

    private static final int MASK_COLOR = Color.parseColor("#C0C0C0");

    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private Bitmap mMaskBitmap;
    private Canvas mMaskCanvas;
    private Drawable mWaterMark;
    private ScratchListener mScratchListener;
    private float mLastX;
    private float mLastY;
    private boolean mCleared;

    public ScratchView(Context context) {
        this(context, null);
    }

    public ScratchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // CLEAR mode turns every pixel the stroke covers fully transparent rather than painting a
        // colour; 60 is the width in pixels until setEraserWidth changes it.
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraser.setStyle(Paint.Style.STROKE);
        mEraser.setStrokeCap(Paint.Cap.ROUND);
        mEraser.setStrokeJoin(Paint.Join.ROUND);
        mEraser.setStrokeWidth(60);
    }

    public void setWaterMark(int resId) {
        // A value of -1 removes the water mark; when a cover already exists it is painted afresh,
        // which also brings back any scratched areas.
        mWaterMark = resId == -1 ? null : ContextCompat.getDrawable(getContext(), resId);
        if (mMaskBitmap != null) {
            drawMask();
        }
    }

    public void setEraserWidth(float width) {
        mEraser.setStrokeWidth(width);
    }

    public void setScratchListener(ScratchListener scratchListener) {
        mScratchListener = scratchListener;
    }

    /**
     * Removes the whole cover.
     */
    public void clear() {
        mCleared = true;
        if (mMaskBitmap != null) {
            mMaskBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // A new bitmap is made on each size change, so strokes drawn before a resize are lost.
        mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mMaskCanvas = new Canvas(mMaskBitmap);
        if (mCleared) {
            mMaskBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            drawMask();
        }
    }

    private void drawMask() {
        // SRC replaces every pixel, alpha included, so any earlier erasing is undone.
        mMaskCanvas.drawColor(MASK_COLOR, PorterDuff.Mode.SRC);
        if (mWaterMark != null) {
            // The mark fills a centred square half the shorter side: a 600x400 view gives size 200
            // at left 200, top 100.
            int size = Math.min(mMaskBitmap.getWidth(), mMaskBitmap.getHeight()) / 2;
            int left = (mMaskBitmap.getWidth() - size) / 2;
            int top = (mMaskBitmap.getHeight() - size) / 2;
            mWaterMark.setBounds(new Rect(left, top, left + size, top + size));
            mWaterMark.draw(mMaskCanvas);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMaskBitmap != null) {
            canvas.drawBitmap(mMaskBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMaskCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the stroke; the 0.1-pixel line lets a
                // tap erase a round dot, since a path with only a move draws nothing.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.reset();
                mPath.moveTo(x, y);
                mPath.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point is the control and the midpoint is the end, which smooths the
                // line; the path grows for the whole stroke and is redrawn whole after each move.
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPath.lineTo(x, y);
                mMaskCanvas.drawPath(mPath, mEraser);
                invalidate();
                // The listener hears only at the end of a stroke, not during its moves.
                if (mScratchListener != null) {
                    mScratchListener.onScratchPercentChanged(this, erasedPercent());
                }
                return true;
            default:
                return true;
        }
        mLastX = x;
        mLastY = y;
        mMaskCanvas.drawPath(mPath, mEraser);
        invalidate();
        return true;
    }

    /**
     * The share of the cover's pixels that are transparent, 0-100, counted on a grid of samples.
     */
    private float erasedPercent() {
        int width = mMaskBitmap.getWidth();
        int height = mMaskBitmap.getHeight();
        // Samples about 40 points along the shorter side: a 400x600 view gives step 10, so 40 by
        // 60 makes 2400 samples, each counted as erased when its alpha is 0.
        int step = Math.max(1, Math.min(width, height) / 40);
        int total = 0;
        int erased = 0;
        for (int x = 0; x < width; x += step) {
            for (int y = 0; y < height; y += step) {
                total++;
                if (Color.alpha(mMaskBitmap.getPixel(x, y)) == 0) {
                    erased++;
                }
            }
        }
        return total == 0 ? 0 : erased * 100f / total;
    }
}
