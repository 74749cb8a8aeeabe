/*
 * Builds a two-line list row from an inflated layout: a left icon, title and content text on the
 * left, a right icon, and top and bottom dividers. The constructor finds the child views, then
 * applies styled attributes through the public setters, which therefore depend on those lookups.
 * Callers can attach a tagged click listener to the right icon and switch the title between
 * enabled and disabled colours.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;

public class HorizontalView2 extends RelativeLayout {
    private View topDivider;
    private View bottomDivider;
    private TextView titleTextLeft, contentTextLeft;
    private ImageView leftIcon;
    private ImageView rightIcon;

    public HorizontalView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true makes the layout's views children of this row, so the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_horizontal_view2, this, true);

        leftIcon = (ImageView) findViewById(R.id.img_left);
        titleTextLeft = (TextView) findViewById(R.id.title_text_left);
        contentTextLeft = (TextView) findViewById(R.id.content_text_left);

        rightIcon = (ImageView) findViewById(R.id.img_right);
        topDivider = findViewById(R.id.divider_top);
        bottomDivider = findViewById(R.id.divider_bottom);

        TypedArray araay = context.obtainStyledAttributes(attrs, R.styleable.HorizontalView2);

        // Fails at once instead of going on with attribute defaults.
        if (araay == null) throw new RuntimeException("HorizontalView2 get TypedArray is null.");

        // The -1 defaults make applyIcon hide any icon whose attribute is unset.
        setLeftIcon(araay.getResourceId(2, -1));
        setRightIcon(araay.getResourceId(4, -1));

        // An unset text attribute gives null, which leaves that TextView empty.
        setTitleTextLeft(araay.getText(3));
        setContentTextLeft(araay.getText(1));

        // The divider style defaults to 0, which hides both dividers.
        setDividerType(araay.getInt(0, 0));

        araay.recycle();

        // Unlike HorizontalView, this row is not made focusable or clickable here.
        setBackgroundResource(R.drawable.list_selector);
    }

    /**
     * A positive resource id shows the icon with that image; 0 or the -1 default hides it with
     * GONE so it takes no space.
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
    public final void setTitleTextLeft(CharSequence text) {
        titleTextLeft.setText(text);
    }

    public final String getTitleTextLeft() {
        return titleTextLeft.getText().toString();
    }

    public final void setContentTextLeft(CharSequence text) {
        contentTextLeft.setText(text);
    }

    /**
     * Returns the TextView itself, so callers can change more than its text.
     */
    public TextView getContentTextLeft() {
        return contentTextLeft;
    }

    public final void setLeftIcon(int resId) {
        applyIcon(leftIcon, resId);
    }

    public final void setRightIcon(int resId) {
        applyIcon(rightIcon, resId);
    }

    /**
     * Gives the row and the right icon the same tag, so the listener can read it from the clicked
     * icon to tell the row apart.
     */
    public void setRightClickListener(String tag, OnClickListener listener) {
        setTag(tag);
        rightIcon.setTag(tag);
        rightIcon.setOnClickListener(listener);
    }

    /**
     * The title is black when enabled and uses the color_838383 resource when disabled; the
     * content text uses color_838383 in both states.
     */
    public final void setEnable(final boolean enable) {
        setEnabled(enable);

        if (enable) {
            titleTextLeft.setTextColor(getResources().getColor(R.color.black));
        } else {
            titleTextLeft.setTextColor(getResources().getColor(R.color.color_838383));
        }

        contentTextLeft.setTextColor(getResources().getColor(R.color.color_838383));
    }
}
