/*
 * Converts between dp, sp and pixels using the metrics from Resources.getSystem() rather than from
 * a Context.
 */
package utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * 尺寸转换工具类
 */
public class DimensionUtils {
    /**
     * dp 转 px
     */
    public static int dpToPx(float dp) {
        // The cast truncates toward zero: at density 2.625, 10 dp gives 26.25, which is returned
        // as 26.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().getDisplayMetrics()
        );
    }

    /**
     * px 转 dp
     */
    public static float pxToDp(float px) {
        // Returns a float with no rounding, so 30 px at density 3 gives 10.0.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * sp 转 px
     */
    public static int spToPx(float sp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            Resources.getSystem().getDisplayMetrics()
        );
    }

    /**
     * px 转 sp
     */
    public static float pxToSp(float px) {
        // Divides by scaledDensity, which includes the user's font scale, so the result changes
        // with that setting.
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }
}
