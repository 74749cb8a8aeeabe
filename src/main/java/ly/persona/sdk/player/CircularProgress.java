/*
 * Draws a clockwise arc that starts at the top of the view. The arc's sweep is progress as a share
 * of maxProgress, or a full ring when the view is indeterminate or maxProgress is not positive.
 * Each setter stores its value and calls invalidate, so the next onDraw uses it.
 */
package ly.persona.sdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The ring around the campaign screens' close button: the part of the ring that is drawn shows
 * progress out of maxProgress (the countdown until close is offered).
 */
public class CircularProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean indeterminate;
    private int maxProgress = 100;
    private int progress;

    public CircularProgress(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setThickness(int thickness) {
        paint.setStrokeWidth(thickness);
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc path, so insetting the bounds by half the stroke width
        // keeps the whole ring inside the view instead of clipped at its edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Progress is clamped to 0..maxProgress, so progress 30 of 120 gives 360 * 30 / 120 = 90
        // degrees. The maxProgress <= 0 test avoids dividing by zero.
        float sweep = indeterminate || maxProgress <= 0 ? 360
                : 360f * Math.max(0, Math.min(progress, maxProgress)) / maxProgress;
        // The start angle -90 is twelve o'clock. false draws an open arc rather than a wedge
        // joined to the centre.
        canvas.drawArc(bounds, -90, sweep, false, paint);
    }
}
