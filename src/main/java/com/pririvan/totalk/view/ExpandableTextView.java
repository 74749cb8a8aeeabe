/*
 * Shows text clamped to a maximum number of lines, with a toggle label that animates the view's
 * height between the clamped and full sizes. The child views exist only after onFinishInflate
 * inflates them. setText marks the view for relayout, and the next onMeasure measures the text at
 * full length and decides whether clamping and the toggle are needed. That measure also records
 * the heights that onClick animates between. Expanded or collapsed state is kept per position in a
 * SparseBooleanArray, so a view reused for another position restores that position's state.
 */
package com.pririvan.totalk.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririvan.totalk.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private static final int DEFAULT_MAX_LINES = 3;
    private static final int DEFAULT_ANIM_DURATION = 200;
    protected TextView contentView;
    protected TextView toggleView;
    private OnExpandStateChangeListener expandListener;
    private int animDuration;
    private boolean collapsed = true;
    private String collapseText;
    private String expandText;
    private int textColor;
    private float textSize;
    private int toggleColor;
    private float toggleTextSize;
    private int gravity;
    private int maxLines;
    private SparseBooleanArray expandStates;
    /**
     * Key into expandStates; set only by setText(CharSequence, int).
     */
    private int position; // position of this ExpandableTextView in its holder.
    /**
     * Set after layout to the view's height minus the content's height, that is, the toggle and
     * the padding.
     */
    private int heightOffset; // offset between contentView and itself


    /**
     * Set by every setText; while it is false, onMeasure skips the full-text measuring.
     */
    private boolean needsRelayout;
    /**
     * collapsedHeight is the measured height with the text clamped, and fullTextHeight is the
     * content height with every line shown. Both are valid only after a relayout that found more
     * than maxLines lines.
     */
    private int collapsedHeight;
    private int fullTextHeight;
    private boolean animating = false; // block other moving operations by user after clicking

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    @TargetApi(11)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * getLineTop at index lineCount gives the bottom of the last line, and the compound paddings
     * are added to it. The text must already be laid out, or getLayout returns null.
     */
    private static int getFullTextHeight(TextView textView) {
        return textView.getLayout().getLineTop(textView.getLineCount())
                + textView.getCompoundPaddingTop()
                + textView.getCompoundPaddingBottom();
    }

    private void updateToggleText() {
        toggleView.setText(collapsed
                ? expandText
                : collapseText);
    }

    /**
     * Runs only from onFinishInflate, so a view built in code without inflation has no child
     * views.
     */
    private void initViews() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_expand_collapse, this);

        contentView = (TextView) findViewById(R.id.expandable_text);
        contentView.setOnClickListener(this);
        toggleView = (TextView) findViewById(R.id.expand_collapse);
        updateToggleText();
        toggleView.setOnClickListener(this);

        contentView.setTextColor(textColor);
        contentView.getPaint().setTextSize(textSize);
        toggleView.setTextColor(toggleColor);
        toggleView.getPaint().setTextSize(toggleTextSize);

        // gravity from the attributes positions only the toggle label inside this vertical layout.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        toggleView.setLayoutParams(layoutParams);
    }

    /**
     * Read the styled attributes of this view.
     */
    private void readAttributes(AttributeSet attrs) {
        expandStates = new SparseBooleanArray();

        final TypedArray a;
        a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        maxLines = a.getInt(6, DEFAULT_MAX_LINES);
        animDuration =
                a.getInt(0, DEFAULT_ANIM_DURATION);
        collapseText = a.getString(7);
        expandText = a.getString(8);
        // An empty or missing attribute falls back to the string resource.
        if (TextUtils.isEmpty(collapseText)) collapseText = getContext().getString(R.string.collapse);
        if (TextUtils.isEmpty(expandText)) expandText = getContext().getString(R.string.expand);
        textColor = a.getColor(4,
                ContextCompat.getColor(getContext(), R.color.text_primary));
        // The 14sp default is converted with scaledDensity, so at a scale of 2.0 it becomes 28.5,
        // truncated to 28 px.
        textSize = a.getDimension(5,
                spToPx(getContext(), 14));
        toggleColor = a.getColor(2,
                ContextCompat.getColor(getContext(), R.color.text_detail));
        toggleTextSize = a.getDimension(3,
                spToPx(getContext(), 14));
        gravity = a.getInt(1, Gravity.LEFT);
        a.recycle();

        setOrientation(VERTICAL);
        // Starts hidden; setText shows the view only when the text is non-empty.
        setVisibility(GONE);
    }


    private int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public CharSequence getText() {
        if (contentView == null) {
            // Returns an empty string before the child views are inflated.
            return "";
        }
        return contentView.getText();
    }

    /**
     * set text on ExpandableTextView, the text show as collapse or expanse is depends on the
     * previous state of the position.
     */
    public void setText(CharSequence text, int position) {
        this.position = position;
        // A position never toggled defaults to collapsed.
        collapsed = expandStates.get(position, true);
        clearAnimation();
        updateToggleText();
        toggleView.setText(collapsed
                ? expandText
                : collapseText);
        setText(text);
        // Resets the fixed height that a previous animation left behind, so the new text can size
        // the view. This requires layout params to be set already.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    public void setText(CharSequence text) {
        needsRelayout = true;
        contentView.setText(text);
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // if not has enough lines, just show all in TextView
        if (toggleView.getVisibility() != VISIBLE) {
            return;
        }

        collapsed = !collapsed;
        updateToggleText();

        // Store collapsed state in collection
        if (expandStates != null) {
            expandStates.put(position, collapsed);
        }

        animating = true;

        ValueAnimator animator;
        if (collapsed) {
            // Collapsing animates to the recorded collapsedHeight. Expanding adds the hidden part
            // of the text: with a height of 120, content of 90 and a full text height of 200, the
            // target is 230.
            animator = ValueAnimator.ofInt(getHeight(), collapsedHeight);
        } else {
            animator = ValueAnimator.ofInt(getHeight(),
                    getHeight() + fullTextHeight -
                            contentView.getHeight());
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final int value = (Integer) valueAnimator.getAnimatedValue();
                // The content's max height follows the animated height minus heightOffset, so the
                // text grows or shrinks together with the container.
                contentView.setMaxHeight(value - heightOffset);
                getLayoutParams().height = value;
                requestLayout();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                if (expandListener != null) {
                    // The listener is told only when the animation ends, with true when the text
                    // is now expanded.
                    expandListener.onExpandStateChanged(contentView, !collapsed);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animator.setDuration(animDuration);
        animator.start();
    }

    @Override
    protected void onFinishInflate() {
        // initViews runs before super.onFinishInflate, so the children exist before anything that
        // runs after inflation finishes.
        initViews();
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while animating, intercept touch events so children do not receive them
        return animating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If no change, measure and return
        if (!needsRelayout || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        needsRelayout = false;

        // First, measure how tall the content will be in its entirety to determine whether it needs
        // to be collapsed.
        toggleView.setVisibility(View.GONE);
        contentView.setMaxLines(Integer.MAX_VALUE);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // When the text fits, it returns with the toggle hidden and no line limit; onClick then
        // ignores clicks.
        if (contentView.getLineCount() <= maxLines) {
            return;
        }

        fullTextHeight = getFullTextHeight(contentView);

        contentView.setMaxLines(maxLines);
        toggleView.setVisibility(View.VISIBLE);

        // The second pass measures the clamped text with the toggle shown, and this gives
        // collapsedHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Record the deltaHeight between contentView's height and View
        contentView.post(new Runnable() {
            @Override
            public void run() {
                heightOffset = getHeight() - contentView.getHeight();
            }
        });

        collapsedHeight = getMeasuredHeight();

        // An expanded state is measured a third time without the line limit, so the view shows all
        // the text.
        if (!collapsed) {
            contentView.setMaxLines(Integer.MAX_VALUE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * setter of expand collapse callback
     */
    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        this.expandListener = listener;
    }

    @Override
    public void setOrientation(int orientation) {
        // Any horizontal orientation is rejected; readAttributes sets the view to vertical.
        if (orientation == HORIZONTAL) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    public interface OnExpandStateChangeListener {
        /**
         * Called when the expand/collapse animation has been finished
         *
         * @param textView   - TextView being expanded/collapsed
         * @param isExpanded - true if the TextView has been expanded
         */
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }
}
