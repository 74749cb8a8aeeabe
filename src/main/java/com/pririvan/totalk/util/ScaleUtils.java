/*
 * Resizes views laid out for a 720x1280 design to the current screen. scale() derives widthScale
 * and heightScale from the display metrics, then walks the view tree depth-first. On each view it
 * scales padding, positive layout sizes, margins, TextView font size and compound drawables.
 * Horizontal values use widthScale and vertical ones heightScale, and values of 4 or less are
 * kept. A tag marks each visited view as done so a later pass skips it, and a second tag lets a
 * TextView keep its font size.
 */
package com.pririvan.totalk.util;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;

public class ScaleUtils {
    public static final float DESIGN_WIDTH = 720f;
    public static final float DESIGN_HEIGHT = 1280f;

    /**
     * Static and shared by all callers; both stay 1.0 until scale() runs, so helpers called
     * earlier leave sizes unchanged.
     */
    public static float widthScale = 1.0f;
    public static float heightScale = 1.0f;

    /**
     * Rounds up: with heightScale 1.5, 7 becomes ceil(10.5) = 11. Sizes of 4 or less, including 0
     * and negatives, are returned as is.
     */
    public static int scaleHeight(int size) {
        if (size > 4) {
            return (int)Math.ceil(heightScale * size);
        }

        return size;
    }

    public static int scaleWidth(int size) {
        if (size > 4) {
            return (int)Math.ceil(widthScale * size);
        }

        return size;
    }

    /**
     * Bounds come from the intrinsic size, which is -1 for drawables without one; such values pass
     * through unscaled.
     */
    public static Drawable scaleDrawable(Drawable drawable) {
        drawable.setBounds(0, 0, scaleWidth(drawable.getIntrinsicWidth()), scaleHeight(drawable.getIntrinsicHeight()));
        return drawable;
    }

    /**
     * Unlike scaleView it sets no done-tag, so a second call scales again. Font size is multiplied
     * by widthScale with no threshold or rounding, unless the font tag is Boolean TRUE.
     */
    public static void scaleTextView(TextView view) {
        if (view != null) {
            scaleViewSize(view);
            Object isScaleFont = view.getTag(R.id.is_scale_font_tag);
            if (!(isScaleFont instanceof Boolean) || !(boolean)isScaleFont) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize()*widthScale);
            }

            Drawable[] drawables = view.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom in that order; null entries
            // stay null.
            scaleCompoundDrawables(view, drawables[0], drawables[1], drawables[2], drawables[3]);
            view.setCompoundDrawablePadding(scaleWidth(view.getCompoundDrawablePadding()));
        }
    }

    /**
     * Each child's subtree is scaled before the child itself; the container passed in is never
     * scaled here.
     */
    private static void scaleChildren(ViewGroup container) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                scaleChildren((ViewGroup)child);
            }
            scaleView(child);
        }
    }

    private static void scaleView(View view) {
        Object isScaleView = view.getTag(R.id.is_scale_size_tag);
        // A view is scaled unless its size tag is Boolean TRUE; any other tag value, or none,
        // counts as not yet scaled.
        if (!(isScaleView instanceof Boolean) || !(boolean)isScaleView) {
            if (view instanceof TextView) {
                scaleTextView((TextView)view);
            } else {
                scaleViewSize(view);
            }
            view.setTag(R.id.is_scale_size_tag, Boolean.TRUE);
        }
    }

    private static void scaleCompoundDrawables(TextView view, Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (left != null) {
            scaleDrawable(left);
        }
        if (right != null) {
            scaleDrawable(right);
        }
        if (top != null) {
            scaleDrawable(top);
        }
        if (bottom != null) {
            scaleDrawable(bottom);
        }
        // setCompoundDrawables uses the bounds just set, so the scaled sizes take effect.
        view.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Recomputes both factors on every call; e.g. a 1080x1920 screen gives 1.5 and 1.5. For a
     * ViewGroup only its descendants are scaled, not the group itself.
     */
    public static void scale(View view) {
        DisplayMetrics dm = App.instance().getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        widthScale = screenWidth / DESIGN_WIDTH;
        heightScale = screenHeight / DESIGN_HEIGHT;

        if (view != null) {
            if (view instanceof ViewGroup) {
                scaleChildren((ViewGroup)view);
            } else {
                scaleView(view);
            }
        }
    }

    public static void scaleViewSize(View view) {
        if (view != null) {
            int paddingLeft = scaleWidth(view.getPaddingLeft());
            int paddingTop = scaleHeight(view.getPaddingTop());
            int paddingRight = scaleWidth(view.getPaddingRight());
            int paddingBottom = scaleHeight(view.getPaddingBottom());
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
                // keep their meaning.
                if (layoutParams.width > 0) {
                    layoutParams.width = scaleWidth(layoutParams.width);
                }

                if (layoutParams.height > 0) {
                    layoutParams.height = scaleHeight(layoutParams.height);
                }

                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
                    int topMargin = scaleHeight(marginLayoutParams.topMargin);
                    int leftMargin = scaleWidth(marginLayoutParams.leftMargin);
                    int bottomMargin = scaleHeight(marginLayoutParams.bottomMargin);
                    int rightMargin = scaleWidth(marginLayoutParams.rightMargin);
                    marginLayoutParams.topMargin = topMargin;
                    marginLayoutParams.leftMargin = leftMargin;
                    marginLayoutParams.bottomMargin = bottomMargin;
                    marginLayoutParams.rightMargin = rightMargin;
                }
            }

            // Re-set so the view picks up the changed values and requests a new layout.
            view.setLayoutParams(layoutParams);
        }
    }
}
