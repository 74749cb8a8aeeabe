/*
 * onDraw asks the CameraManager singleton for the framing rect on every pass. When there is no
 * manager or no rect it draws nothing and schedules nothing, so the scan line stops. Otherwise it
 * masks the area around the rect, outlines it, draws the bar at lineTop and advances it. It then
 * schedules another redraw of the rect area, so the cycle repeats while a rect is available.
 */
package com.pririvan.totalk.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pririvan.totalk.zxing.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside the framing rect, outlines the rect
 * and moves a scan line down it while decoding runs.
 */
public final class ViewfinderView extends View {

    /**
     * Offsets of the framing rect from its centred place on screen, in pixels.
     */
    public static int frameOffsetX = 0;
    /**
     * Both offsets are static, so they are shared by every instance and read again on each draw.
     */
    public static int frameOffsetY = 0;

    private static final long ANIMATION_DELAY = 20L;
    private static final int LINE_STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor = Color.argb(0x60, 0, 0, 0);
    private final int frameColor = Color.rgb(0x2e, 0xa0, 0x43);
    private int lineTop;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CameraManager cameraManager = CameraManager.getInstance();
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect(frameOffsetX, frameOffsetY);
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // The top and bottom bands span the full width, and the side bands cover only frame.top to
        // frame.bottom, so no two bands overlap.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(frameColor);
        canvas.drawRect(frame, paint);

        // Wraps the bar; with frame.top 300 and frame.bottom 600, after 50 steps of 6 lineTop
        // reaches 600 and resets to 300.
        if (lineTop < frame.top || lineTop >= frame.bottom) {
            lineTop = frame.top;
        }
        paint.setStyle(Paint.Style.FILL);
        // Reuses frameColor from the outline, inset 8 pixels from each side and 3 pixels tall.
        canvas.drawRect(frame.left + 8, lineTop, frame.right - 8, lineTop + 3, paint);
        lineTop += LINE_STEP;

        // Only the rect area is invalidated, so the mask outside it is not redrawn for each
        // animation step.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * Requests a redraw of the whole view, unlike the rect-only redraw used by the animation.
     */
    public void drawViewfinder() {
        invalidate();
    }
}
