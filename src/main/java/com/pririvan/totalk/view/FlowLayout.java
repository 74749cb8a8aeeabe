/*
 * Arranges visible children from the start edge toward the end edge, mirrored under an RTL layout
 * direction, and wraps them onto a new row when the next child would pass the end padding, unless
 * single-line mode is on. onMeasure walks the children with a moving cursor to find the widest row
 * and the bottom of the last child, then fits those against the parent's specs. onLayout repeats
 * the walk to place each child, tags it with its zero-based row index and stores the row count.
 * Spacing comes from styled attributes at construction, and row data is only current after a
 * layout pass.
 */
package com.pririvan.totalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import com.pririvan.totalk.R;

public class FlowLayout extends ViewGroup {

    /**
     * When true, both passes skip the wrap test, so every visible child stays on the first row and
     * rowCount stays at 1.
     */
    private boolean singleLine = false;
    /**
     * Horizontal gap in pixels added to the cursor after each child, so it counts toward the wrap
     * test of the child that follows.
     */
    private int itemSpacing;
    /**
     * Vertical gap in pixels between the bottom of the previously placed child and the top of the
     * new row.
     */
    private int lineSpacing;
    /**
     * Row count from the last onLayout: 0 with no children, otherwise at least 1, even when every
     * child is GONE.
     */
    private int rowCount;

    public FlowLayout(@NonNull final Context context) {
        this(context, null);
    }

    public FlowLayout(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FlowLayout(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs);
    }

    /**
     * Picks one axis size from the parent's spec and the content extent: AT_MOST caps content at
     * the offered size (content 500, size 400 gives 400), UNSPECIFIED takes content as is, and
     * EXACTLY or any other mode takes the offered size.
     */
    private static int resolveDimension(
            final int size, final int mode, final int childrenEdge) {
        switch (mode) {
            case MeasureSpec.AT_MOST:
                return Math.min(childrenEdge, size);
            case MeasureSpec.UNSPECIFIED:
                return childrenEdge;
            case MeasureSpec.EXACTLY:
            default:
                return size;
        }
    }

    /**
     * Both spacings are read as pixel sizes and default to 0 when the attribute is unset; the
     * TypedArray is recycled at the end and must not be read after that.
     */
    private void readAttributes(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();

        TypedArray a = theme.obtainStyledAttributes(
                attrs,
                R.styleable.flowLayout,
                0, 0);

        lineSpacing = a.getDimensionPixelSize(1, 0);
        itemSpacing = a.getDimensionPixelSize( 0, 0);

        a.recycle();
    }

    /**
     * Returns the row the child got in the last layout, or -1 when it was GONE or carries no
     * Integer tag because it has not been laid out yet.
     */
    public int getRowIndex(@NonNull View child) {
        Object rowIndex = child.getTag(R.id.row_index_key);

        if (!(rowIndex instanceof Integer)) return -1;

        return (int) rowIndex;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    protected int getItemSpacing() {
        return itemSpacing;
    }

    protected int getLineSpacing() {
        return lineSpacing;
    }

    protected int getRowCount() {
        return rowCount;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // With no children there is nothing to place, so the count resets to 0; otherwise counting
        // starts at row 1.
        if (this.getChildCount() == 0) {
            // 这个ViewGroup不包含子View
            this.rowCount = 0;
            return;
        } else {
            this.rowCount = 1;
        }

        // In RTL the start padding is the right padding; positions are computed start-relative and
        // mirrored only when each child is laid out.
        boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int paddingStart = rtl ? getPaddingRight() : getPaddingLeft();
        int paddingEnd = rtl ? getPaddingLeft() : getPaddingRight();

        // next x and next y
        int x = paddingStart, y = getPaddingTop();
        int width = r - l;

        // End limit in start-relative coordinates; a child whose end passes it starts a new row.
        int right = width - paddingEnd;

        // bottom of the previously laid out child; a new row starts below it
        int childBottom = y;

        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);

            // GONE children take no space and are tagged -1, so getRowIndex reports them as
            // unplaced.
            if (child.getVisibility() == GONE) {
                child.setTag(R.id.row_index_key, -1);

                continue;
            }

            MarginLayoutParams lp;
            int marginStart, marginEnd;

            LayoutParams layoutParams = child.getLayoutParams();

            if (layoutParams instanceof MarginLayoutParams) {
                lp = (MarginLayoutParams) layoutParams;

                marginStart = MarginLayoutParamsCompat.getMarginStart(lp);
                marginEnd = MarginLayoutParamsCompat.getMarginEnd(lp);
            } else {
                marginStart = marginEnd = 0;
            }

            int childStart = x + marginStart;
            int childEnd = childStart + child.getMeasuredWidth();

            // Wrap example: right 300, cursor 290, a 40-wide child with no margins gives childEnd
            // 330 > 300, so x returns to the start padding and y moves lineSpacing below the
            // bottom of the child placed just before, not below the tallest child of the row.
            if (!singleLine && childEnd > right) {
                x = paddingStart;
                y = this.lineSpacing + childBottom;

                this.rowCount += 1;
            }

            // Zero-based row for this child, read back by getRowIndex.
            child.setTag(R.id.row_index_key, this.rowCount - 1);

            // target start, end with margin
            childStart = x + marginStart;
            // Recomputed because a wrap may have reset x.
            childEnd = childStart + child.getMeasuredWidth();

            int childTop = y;
            childBottom = childTop + child.getMeasuredHeight();

            // Mirrors around right: the start-relative span childStart..childEnd becomes right -
            // childEnd .. right - childStart, so right 300 and span 10..60 give left 240 and right
            // 290.
            if (rtl) {
                child.layout(
                        right - childEnd,
                        childTop,
                        right - x - marginStart,
                        childBottom
                );
            } else {
                child.layout(
                        childStart,
                        childTop,
                        childEnd,
                        childBottom
                );
            }

            // Advances past both margins, the child's width and the item spacing.
            x += (marginStart + marginEnd + child.getMeasuredWidth() + itemSpacing);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // maxWidth 的尺寸修正(widthSize它的值可能还是 0)
        int maxWidth = widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY ? widthSize : Integer.MAX_VALUE;

        // 用来定义子控件需要占用的宽和高
        int maxLineWidth = 0;
        // Measuring uses left padding and left/right margins whatever the layout direction.
        int cursorX = getPaddingLeft(), cursorY = getPaddingTop();
        int childBottom = getPaddingTop();
        // With an UNSPECIFIED width maxWidth is Integer.MAX_VALUE, so this bound is in practice
        // never passed and every visible child stays on one row.
        int maxWidthWithPaddingRight = maxWidth - getPaddingRight();

        // 遍历所有子控件，设置子控件需要占用的空间
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // 如果child为GONE状态，那么child将不占用空间
            if (childView.getVisibility() == GONE) {
                continue;
            }

            // 对子控件的高宽进行测量
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);

            MarginLayoutParams lp;
            int marginStart, marginEnd;

            LayoutParams layoutParams = childView.getLayoutParams();

            if (layoutParams instanceof MarginLayoutParams) {
                lp = (MarginLayoutParams) layoutParams;

                marginStart = 0;
                marginStart += lp.leftMargin;
                marginEnd = 0;
                marginEnd += lp.rightMargin;
            } else {
                marginStart = marginEnd = 0;
            }

            // A child wraps when its start margin plus width, added to the cursor, passes the
            // bound, unless single-line mode is on.
            if (cursorX + marginStart + childView.getMeasuredWidth() > maxWidthWithPaddingRight && !isSingleLine()) {
                // 如果需要换行，重置控件位置
                cursorX = getPaddingLeft();
                cursorY = lineSpacing + childBottom;
            }

            // 换行时的参数在这里才更新
            maxLineWidth = Math.max(cursorX + marginStart + childView.getMeasuredWidth(), maxLineWidth);
            // The next row starts below the last child's bottom, so the final value gives the
            // content height before bottom padding.
            childBottom = cursorY + childView.getMeasuredHeight();

            // 更新光标
            // 这里的cursor是一行的
            cursorX += marginStart + marginEnd + childView.getMeasuredWidth() + itemSpacing;

            // Adds the end margin of the last child only when that child is visible, since a GONE
            // last child leaves the loop through continue first.
            if (i == getChildCount() - 1)
                maxLineWidth += marginEnd;
        }

        // 设置控件自身所需要的宽高
        setMeasuredDimension(
                resolveDimension(
                        widthSize,
                        widthMode,
                        maxLineWidth + this.getPaddingRight()
                ),
                resolveDimension( // setMeasuredHeight
                        heightSize,
                        heightMode,
                        childBottom + this.getPaddingBottom()
                )
        );
    }

    /**
     * Takes effect on the next measure and layout; no relayout is requested here.
     */
    protected void setItemSpacing(final int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    protected void setLineSpacing(final int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Takes effect on the next measure and layout; no relayout is requested here.
     */
    public void setSingleLine(final boolean singleLine) {
        this.singleLine = singleLine;
    }
}
