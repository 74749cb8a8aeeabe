package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLogger;

/**
 * Expandable LinearLayout hides the children after the first collapsedCount ones and shows a
 * bottom view that toggles them when clicked.
 */
public class ExpandableLinearLayout extends LinearLayout implements View.OnClickListener {
    /**
     * Once added, the bottom view is always kept as the last child.
     */
    private View bottomView;
    private int collapsedCount;
    private boolean bottomAdded;
    private boolean expanded = false;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLinearLayout);
        // Defaults to one always-visible child.
        collapsedCount = arr.getInt(0, 1);
        arr.recycle();

        // only vertical orientation is support.
        setOrientation(VERTICAL);
    }

    /**
     * Shows every child from collapsedCount up to the last one and hides the last one, the bottom
     * view. Needs at least one child.
     */
    private void showCollapsed() {
        for (int i = collapsedCount; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        getChildAt(getChildCount() - 1).setVisibility(View.GONE);
    }

    private void createBottomView() {
        bottomView = View.inflate(getContext(), R.layout.item_ell_bottom, null);
        bottomView.setOnClickListener(this);
    }

    private void showBottomOnly() {
        for (int i = collapsedCount; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(View.GONE);
        }

        getChildAt(getChildCount() - 1).setVisibility(View.VISIBLE);
    }

    private void addBottomView(int childCount) {
        if (childCount > collapsedCount && !bottomAdded) {
            if (bottomView == null) {
                createBottomView();
            }
            // The tag makes addView append this view directly, without reordering or hiding it.
            bottomView.setTag("bottom");
            addView(bottomView);
            showBottomOnly();
            bottomAdded = true;
        }
    }

    private void hideExtraChild(View child) {
        final int count = getChildCount();
        if (count > collapsedCount) {
            // when the first extra child is added, add bottom view as well.
            if (count - collapsedCount == 1) {
                addBottomView(count);
            }

            child.setVisibility(View.GONE);
        }
    }

    /**
     * Also removes the bottom view. The same instance is reused on the next overflow.
     */
    public void reset() {
        removeAllViews();

        expanded = false;
        bottomAdded = false;
    }

    public void toggle() {
        if (expanded) {
            showBottomOnly();
        } else {
            showCollapsed();
        }

        expanded = !expanded;
    }

    @Override
    public void addView(View child) {
        AppLogger.debug("ExpandableLinearLayout, addView: " + child);
        // Only a CharSequence tag is compared with the bottom view's tag.
        if (child.getTag() instanceof CharSequence
                && TextUtils.equals("bottom", (CharSequence) child.getTag())) {
            super.addView(child);
            return;
        }

        // bottom view should stay the last child, so insert new children before it.
        if (!bottomAdded) {
            super.addView(child);
        } else {
            super.addView(child, getChildCount() - 1);
        }

        hideExtraChild(child);
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // addView and onMeasure use bottomView; it is created here, or on first use when built in code.
        createBottomView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // bottom view is added here after all other views are added to calculate correctly
        addBottomView(getChildCount());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setOrientation(int orientation) {
        if (orientation == HORIZONTAL) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }
}
