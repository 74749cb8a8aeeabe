/*
 * Draws a native-ad media view with rounded corners. Each draw pass paints the normal view content
 * into an offscreen bitmap, erases its corners with a cached alpha mask sized to the canvas, then
 * copies the result to the real canvas. The corner radius is read from styled attributes during
 * construction.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pririvan.totalk.R;
import com.google.android.gms.ads.nativead.MediaView;

public class GoogleAdNiceImage extends MediaView {
    /**
     * Corner radius in pixels; 16 pixels when the attribute is unset.
     */
    private float cornerRadius;
    private Paint maskPaint;
    private Paint imagePaint;
    /**
     * Cached mask, rebuilt in draw only when the canvas size changes.
     */
    private Bitmap maskBitmap;

    public GoogleAdNiceImage(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GoogleAdNiceImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GoogleAdNiceImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The mask is opaque everywhere, then the CLEAR paint erases a rounded rectangle covering the
     * full size, so only the four corners stay opaque.
     */
    private Bitmap createMask(final int width, final int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(mask);

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.WHITE);

        // fills the canvas with white
        canvas.drawRect(0, 0, width, height, maskPaint);

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, maskPaint);

        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.GoogleAdNiceImage, 0, 0);

        cornerRadius = array.getDimensionPixelSize(
                0,
                16);

        // Free up the array.
        array.recycle();

        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // With CLEAR, drawing the mask removes the content under its opaque corners and leaves the
        // rounded inner area.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Clears the will-not-draw flag so the overridden draw runs for this view.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draw the view contents and save it's canvas for use in masking
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas imageCanvas = new Canvas(bitmap);

        // The content goes to the offscreen canvas first so the corners can be erased before
        // anything reaches the screen.
        super.draw(imageCanvas);

        // The mask is built for the canvas size and reused until that size changes.
        if(maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        // Erases the corners of the rendered content.
        imageCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

        canvas.drawBitmap(bitmap, 0f, 0f, imagePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // never taken: the view is always measured normally
        if (1 == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
