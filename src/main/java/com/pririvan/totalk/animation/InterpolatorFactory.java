package com.pririvan.totalk.animation;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class InterpolatorFactory {

    /**
     * Creates an {@link Interpolator} based on a cubic Bezier with the specified control points.
     */
    public static Interpolator createInterpolator(float controlPoint1X, float controlPoint1Y,
            float controlPoint2X, float controlPoint2Y) {
        // API 21 and above use the platform PathInterpolator. Older versions sample the curve into
        // lookup tables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(controlPoint1X, controlPoint1Y, controlPoint2X,
                    controlPoint2Y);
        } else {
            return new LegacyPathInterpolator(controlPoint1X, controlPoint1Y, controlPoint2X,
                    controlPoint2Y);
        }
    }

    /**
     * An implementation of a {@link Interpolator} which uses a {@link Path} to map from x to y
     * value. All values of x (and resulting values of y) lie between 0 and 1.
     *
     * @see PathInterpolator
     */
    private static class LegacyPathInterpolator implements Interpolator {

        /**
         * Spacing between samples along the curve. A curve from (0,0) to (1,1) is at least √2 ≈
         * 1.414 long, giving at least 1.414 / 0.002 + 1 = 708 points.
         */
        private static final float SAMPLE_STEP = 0.002f;

        private final float[] xValues;
        private final float[] yValues;

        private static Path cubicPath(float controlPoint1X, float controlPoint1Y,
                float controlPoint2X, float controlPoint2Y) {
            Path path = new Path();
            path.moveTo(0f, 0f);
            path.cubicTo(controlPoint1X, controlPoint1Y, controlPoint2X, controlPoint2Y,
                    1f, 1f);
            return path;
        }

        private static Path quadPath(float controlPoint1X, float controlPoint1Y) {
            Path path = new Path();
            path.moveTo(0f, 0f);
            path.quadTo(controlPoint1X, controlPoint1Y, 1f, 1f);
            return path;
        }

        /**
         * Creates an {@link Interpolator} based on a cubic Bezier with the specified control points.
         */
        public LegacyPathInterpolator(float controlPoint1X, float controlPoint1Y,
                float controlPoint2X, float controlPoint2Y) {
            this(cubicPath(controlPoint1X, controlPoint1Y, controlPoint2X, controlPoint2Y));
        }

        /**
         * Creates an {@link Interpolator} based on a quadratic Bezier with the specified control
         * point.
         */
        public LegacyPathInterpolator(float controlPoint1X, float controlPoint1Y) {
            this(quadPath(controlPoint1X, controlPoint1Y));
        }

        /**
         * Creates an {@link Interpolator} using the provided path as a map between x and y values.
         */
        public LegacyPathInterpolator(Path path) {
            PathMeasure pathMeasure = new PathMeasure(path, false /* #forceClosed */);
            float pathLength = pathMeasure.getLength();
            // The +1 includes both endpoints. It also keeps numPoints - 1 above zero for any path
            // at least one step long.
            int numPoints = (int) (pathLength / SAMPLE_STEP) + 1;
            xValues = new float[numPoints];
            yValues = new float[numPoints];
            float[] position = new float[2];
            for (int i = 0; i < numPoints; i++) {
                // Samples are evenly spaced along the arc length, not along x, so the gaps between
                // x values vary.
                float distance = (i * pathLength) / (numPoints - 1);
                pathMeasure.getPosTan(distance, position, null /* #tangent */);
                xValues[i] = position[0];
                yValues[i] = position[1];
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getInterpolation(float x) {
            // Inputs outside 0..1 are clamped to the curve's end values.
            if (x <= 0) {
                return 0;
            }
            if (x >= 1) {
                return 1;
            }
            // Do a binary search for the correct x to interpolate between.
            int startIndex = 0;
            int endIndex = xValues.length - 1;
            // The loop ends with the two indices adjacent, bracketing x.
            while (endIndex - startIndex > 1) {
                int midIndex = (startIndex + endIndex) / 2;
                if (x < xValues[midIndex]) {
                    endIndex = midIndex;
                } else {
                    startIndex = midIndex;
                }
            }
            float xRange = xValues[endIndex] - xValues[startIndex];
            // Equal neighbouring x values would divide by zero, so the lower sample's y is
            // returned.
            if (xRange == 0) {
                return yValues[startIndex];
            }
            float tInRange = x - xValues[startIndex];
            float fraction = tInRange / xRange;
            // Linear interpolation. Example: x = 0.5 between (0.4, 0.2) and (0.6, 0.6) gives
            // fraction 0.5 and y = 0.4.
            return yValues[startIndex] + (fraction * (yValues[endIndex] - yValues[startIndex]));
        }
    }
}
