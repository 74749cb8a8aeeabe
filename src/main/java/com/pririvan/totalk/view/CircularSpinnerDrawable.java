/*
 * Draws an indeterminate spinner as a stroked arc whose start and length change over time. Two
 * repeating one-second animators drive it. One turns globalAngle linearly toward 360 degrees. The
 * other grows sweepAngle toward 300 degrees with deceleration. Each repeat of the sweep flips
 * reversed, and every second repeat moves offsetAngle on by 60 degrees. Each setter invalidates
 * the drawable, and draw combines these four values into a single arc, so the arc keeps shrinking
 * and growing while it rotates.
 */
package com.pririvan.totalk.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

public class CircularSpinnerDrawable extends Drawable implements Animatable {
  /**
   * Shortest arc drawn, in degrees; with the 300-degree sweep target it also caps the longest arc
   * at 330.
   */
  public static final int MIN_SWEEP_ANGLE = 30;

  private static final int ROTATION_DURATION = 1000;
  private static final int SWEEP_DURATION = 1000;

  private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
  private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

  private final RectF arcBounds = new RectF();
  /**
   * Exposes globalAngle to the rotation animator; set goes through setGlobalAngle, so every frame
   * invalidates the drawable.
   */
  private Property<CircularSpinnerDrawable, Float> angleProperty = new Property<CircularSpinnerDrawable, Float>(Float.class, "angle") {
    @Override
    public Float get(CircularSpinnerDrawable object) {
      return object.getGlobalAngle();
    }

    @Override
    public void set(CircularSpinnerDrawable object, Float value) {
      object.setGlobalAngle(value);
    }
  };

  /**
   * Exposes sweepAngle to the sweep animator in the same way as angleProperty.
   */
  private Property<CircularSpinnerDrawable, Float> sweepProperty = new Property<CircularSpinnerDrawable, Float>(Float.class, "arc") {
    @Override
    public Float get(CircularSpinnerDrawable object) {
      return object.getSweepAngle();
    }

    @Override
    public void set(CircularSpinnerDrawable object, Float value) {
      object.setSweepAngle(value);
    }
  };

  /**
   * Kept so onBoundsChange can inset the arc by half the stroke.
   */
  private float strokeWidth;
  private Paint paint;
  private ObjectAnimator rotateAnimator;
  private ObjectAnimator sweepAnimator;
  private boolean running;
  private float globalAngle;
  private float sweepAngle;
  private float offsetAngle;
  /**
   * Toggled on each sweep repeat; false draws a shrinking arc and true a growing one.
   */
  private boolean reversed;

  /**
   * Builds an indeterminate spinner.
   *
   * @param color the drawable color
   * @param strokeWidth the drawable stroke width
   */
  public CircularSpinnerDrawable(@ColorInt int color, float strokeWidth) {
    this.strokeWidth = strokeWidth;
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(color);
    initAnimators();
  }

  private void initAnimators() {
    // Given only an end value, each animator starts from the property's value when it starts,
    // which is 0 the first time.
    rotateAnimator = ObjectAnimator.ofFloat(this, angleProperty, 360);
    rotateAnimator.setInterpolator(LINEAR_INTERPOLATOR);
    rotateAnimator.setDuration(ROTATION_DURATION);
    rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
    rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    sweepAnimator = ObjectAnimator.ofFloat(this, sweepProperty, 300);
    sweepAnimator.setInterpolator(DECELERATE_INTERPOLATOR);
    sweepAnimator.setDuration(SWEEP_DURATION);
    sweepAnimator.setRepeatMode(ObjectAnimator.RESTART);
    sweepAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    sweepAnimator.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        // Repeats flip phase, so draw switches between shrinking and growing every second.
        updateOffset();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    });
  }

  /**
   * Example: offset 0 becomes 60 when reversed turns true, stays 60 when it turns false, then
   * becomes 120; the modulo keeps it below 360.
   */
  private void updateOffset() {
    reversed = !reversed;
    if (reversed) {
      offsetAngle = (offsetAngle + 60) % 360;
    }
  }

  public float getGlobalAngle() {
    return globalAngle;
  }

  public float getSweepAngle() {
    return sweepAngle;
  }

  public void setGlobalAngle(float currentGlobalAngle) {
    globalAngle = currentGlobalAngle;
    invalidateSelf();
  }

  public void setSweepAngle(float currentSweepAngle) {
    sweepAngle = currentSweepAngle;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // Example: global 0, offset 0, sweep 100: not reversed gives start 100 and length
    // 360-100-30=230; reversed gives start 0 and length 130. The length always stays between 30
    // and 330 degrees.
    float startAngle = globalAngle - offsetAngle;
    float sweepAngle = this.sweepAngle;
    if (!reversed) {
      startAngle += sweepAngle;
      sweepAngle = 360 - sweepAngle - MIN_SWEEP_ANGLE;
    } else {
      sweepAngle += MIN_SWEEP_ANGLE;
    }
    canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // Insets by half the stroke plus half a pixel so the stroke isn't clipped at the edge; stroke
    // 4 on bounds 0..100 gives 2.5..97.5.
    arcBounds.left = bounds.left + strokeWidth / 2f + .5f;
    arcBounds.right = bounds.right - strokeWidth / 2f - .5f;
    arcBounds.top = bounds.top + strokeWidth / 2f + .5f;
    arcBounds.bottom = bounds.bottom - strokeWidth / 2f - .5f;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSPARENT;
  }

  @Override
  public void start() {
    // The running flag makes repeated start calls no-ops, so running animators aren't restarted.
    if (isRunning()) {
      return;
    }
    running = true;
    rotateAnimator.start();
    sweepAnimator.start();
    invalidateSelf();
  }

  @Override
  public void stop() {
    if (!isRunning()) {
      return;
    }
    running = false;
    // Cancelling leaves the angles at their last values; a later start animates on from them.
    rotateAnimator.cancel();
    sweepAnimator.cancel();
    invalidateSelf();
  }

}
