/*
 * Builds a horizontal bar in code from three text views: a back label, a title that takes the
 * leftover width, and a right action that stays hidden until a right title is set. The setters
 * attach click handlers to the back and right views.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.easeui.R;

/**
 * The kit's title bar: a back button, the title, and a right-hand action.
 */
public class EaseTitleBar extends LinearLayout {

    public interface OnBackPressListener {
        void onBackPress(View view);
    }

    public interface OnRightClickListener {
        void onRightClick(View view);
    }

    private final TextView backView;
    private final TextView titleView;
    private final TextView rightView;

    public EaseTitleBar(Context context) {
        this(context, null);
    }

    public EaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp rounded to whole pixels (33 px at density 2.75), used on all four sides of the
        // back and right views.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        backView = new TextView(context);
        backView.setText(R.string.ease_back);
        backView.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        rightView = new TextView(context);
        rightView.setPadding(padding, padding, padding, padding);
        // GONE rather than INVISIBLE, so a bar without a right action gives that space to the
        // title.
        rightView.setVisibility(GONE);
        addView(backView);
        // Width 0 with weight 1 makes the title fill the space between the two side views, with
        // its text centred.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightTitle(String title) {
        rightView.setText(title);
        rightView.setVisibility(VISIBLE);
    }

    public void setRightLayoutVisibility(int visibility) {
        rightView.setVisibility(visibility);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        // The listener must be non-null: the bound method reference evaluates it at once and
        // throws NullPointerException for null. The same holds for the right listener.
        backView.setOnClickListener(listener::onBackPress);
    }

    public void setOnRightClickListener(OnRightClickListener listener) {
        rightView.setOnClickListener(listener::onRightClick);
    }

    /**
     * This method and setOnRightClickListener set the same view's single click listener, so
     * whichever is called last wins.
     */
    public void setRightLayoutClickListener(OnClickListener listener) {
        rightView.setOnClickListener(listener);
    }
}
