/*
 * Builds a settings-style row from an inflated layout with left text, two left icons, right text,
 * a right icon and top and bottom dividers. The constructor looks up those child views first, then
 * applies styled attributes through the same public setters callers use later, so every setter
 * depends on those lookups. Icons are hidden when no resource is given, the divider style chooses
 * which dividers show, and the whole row is made focusable and clickable with a selector
 * background.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.pririvan.totalk.R;

public class HorizontalView extends RelativeLayout {
    private View topDivider;
    private View bottomDivider;
    private TextView leftText;
    private ImageView leftIcon;
    private ImageView leftIcon2;

    private TextView rightText;
    private ImageView rightIcon;

    public HorizontalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true adds the layout's views as children, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.view_horizontal_view, this, true);

        leftIcon = (ImageView) findViewById(R.id.img_left);
        leftIcon2 = (ImageView) findViewById(R.id.img2_left);
        leftText = (TextView) findViewById(R.id.text_left);
        rightIcon = (ImageView) findViewById(R.id.img_right);
        rightText = (TextView) findViewById(R.id.text_right);
        topDivider = findViewById(R.id.divider_top);
        bottomDivider = findViewById(R.id.divider_bottom);

        TypedArray araay = context.obtainStyledAttributes(attrs, R.styleable.HorizontalView);

        // Fails at once instead of going on with attribute defaults.
        if (araay == null) throw new RuntimeException("HorizontalView get TypedArray is null.");

        // The -1 defaults make applyIcon hide any icon whose attribute is unset.
        setLeftIcon(araay.getResourceId(1, -1));
        setLeftIcon2(araay.getResourceId(2, -1));
        setRightIcon(araay.getResourceId(6, -1));

        // An unset text attribute gives null, which leaves that TextView empty.
        setTextLeft(araay.getText(3));
        setTextRight(araay.getText(7));

        // The divider style defaults to 0, which hides both dividers.
        setDividerType(araay.getInt(0, 0));

        int textLeftColor = araay.getColor(4, ContextCompat.getColor(getContext(), R.color.black));
        // Default sizes are converted from sp because getDimension returns pixels and the paint
        // size below is set in pixels.
        float textLeftSize = araay.getDimension(5, spToPx(getContext(), 16));

        int textRightColor = araay.getColor(8, ContextCompat.getColor(getContext(), R.color.text_detail));
        float textRightSize = araay.getDimension(9, spToPx(getContext(), 14));

        leftText.getPaint().setTextSize(textLeftSize);
        leftText.setTextColor(textLeftColor);

        rightText.getPaint().setTextSize(textRightSize);
        rightText.setTextColor(textRightColor);

        araay.recycle();

        setFocusable(true);
        setClickable(true);
        setBackgroundResource(R.drawable.list_selector);
    }

    /**
     * A positive resource id shows the icon with that image; 0 or the -1 default hides it with
     * GONE so it takes no space in the row.
     */
    private void applyIcon(ImageView imageView, int resId) {
        if (resId > 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(resId);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Same behaviour as applyIcon, used for the second left icon.
     */
    private void applyIconTwo(ImageView imageView, int resId) {
        if (resId > 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(resId);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds 0.5 before truncating to round: 13 sp at scaledDensity 1.5 is 19.5, plus 0.5 gives 20.
     */
    private int spToPx(Context context, float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) ((value * metrics.scaledDensity) + 0.5f);
    }

    /**
     * 0 hides both dividers, 1 shows only the top, 2 only the bottom, and any other value shows
     * both.
     */
    private void setDividerType(int type) {
        int top = View.GONE;
        int bottom = View.GONE;

        switch (type) {
            case 0:
                top = View.GONE;
                bottom = View.GONE;
                break;
            case 1:
                top = View.VISIBLE;
                bottom = View.GONE;
                break;
            case 2:
                top = View.GONE;
                bottom = View.VISIBLE;
                break;
            default:
                top = View.VISIBLE;
                bottom = View.VISIBLE;
                break;
        }

        topDivider.setVisibility(top);
        bottomDivider.setVisibility(bottom);
    }

    // ==================================================
    // === Setter & Getter
    // ==================================================
    public final void setTextLeft(CharSequence text) {
        leftText.setText(text);
    }

    public final void setTextLeft(int textId) {
        // Resolves a string resource id and passes the text to the CharSequence overload.
        setTextLeft(getContext().getResources().getText(textId));
    }

    public final String getTextLeft() {
        return leftText.getText().toString();
    }

    public final void setLeftTextColor(int color) {
        // Takes a color resource id, not a color value; it is resolved through the resources.
        leftText.setTextColor(getResources().getColor(color));
    }

    /**
     * The size is in sp here, while the constructor writes a pixel size straight to the paint.
     */
    public final void setLeftTextSize(int sp) {
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public final void setLeftIcon(int resId) {
        applyIcon(leftIcon, resId);
    }

    public final void setLeftIcon2(int resId) {
        applyIconTwo(leftIcon2, resId);
    }

    public final void setLeftImgTint(@ColorRes int color) {
        // Takes a color resource id and tints only the first left icon.
        leftIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(color)));
    }

    public final void setTextRight(CharSequence text) {
        // Forces left-to-right text direction on the right text even when the row is laid out
        // right to left.
        rightText.setTextDirection(View.TEXT_DIRECTION_LTR);
        rightText.setText(text);
    }

    public final void setTextRight(int textId) {
        setTextRight(getContext().getResources().getText(textId));
    }

    /**
     * Takes a color resource id, not a color value.
     */
    public final void setRightTextColor(int color) {
        rightText.setTextColor(getResources().getColor(color));
    }

    /**
     * The size is in sp here, unlike the pixel size set in the constructor.
     */
    public final void setRightTextSize(int sp) {
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public final void setRightIcon(int resId) {
        applyIcon(rightIcon, resId);
    }
}
