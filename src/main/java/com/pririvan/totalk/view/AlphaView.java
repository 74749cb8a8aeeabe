/*
 * Vertical index bar of 27 labels, "#" then A to Z, drawn as equal-height cells down the view. The
 * y position of a touch is mapped to a cell. On press and on drag, the label under the finger is
 * passed to OnAlphaChangedListener, but only when that cell differs from the last one reported,
 * which currentIndex remembers. A highlight background shows from press until release or cancel.
 * onMeasure asks for one textSize+8 pixel row per label, while onDraw and the touch mapping divide
 * whatever height the view actually gets.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pririvan.totalk.R;

public class AlphaView extends View {

    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private TextPaint textPaint;
    private float textSize = 24;
    /**
     * Cell last reported to the listener; -1 means none, so the first press always reports.
     */
    private int currentIndex = -1;
    private OnAlphaChangedListener listener;

    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    public AlphaView(Context context) {
        this(context, null);
    }

    public AlphaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AlphaView);
        if (typedArray == null) {
            throw new RuntimeException("LetterView get TypedArray is null.");
        }

        // Only styleable index 0 is read, as a pixel dimension into textSize with 24 as the
        // default; any other attribute is skipped.
        final int length = typedArray.getIndexCount();
        for (int i = 0; i < length; i++) {
            int index = typedArray.getIndex(i);
            switch (index) {
                case 0: {
                    textSize = typedArray.getDimensionPixelSize(index, 24);
                    break;
                }
            }
        }
        typedArray.recycle();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.parseColor("#565656"));

        // Padding is read once here, and onMeasure works from these cached values.
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final float y = event.getY();
        final int lastIndex = currentIndex;

        // letters.length是27，getHeight是View的高度，也就是y/getHeight得到的是
        // 点击的位置到顶端的距离占比，然后*27刚好得到对应的数组的下标
        final int index = (int) (y / getHeight() * letters.length);
        // Example: with height 540, y 100 gives 100/540*27 = 5, which is "E". A y slightly above
        // the top, such as -5, still truncates to 0. A y past the bottom gives 27 or more, which
        // the range checks below drop.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // Reset so that a new press on the same letter is reported again.
                currentIndex = -1;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (lastIndex != index) {
                    if (index >= 0 && index < letters.length) {
                        if (listener != null) {
                            listener.onAlphaChanged(letters[index]);
                        }
                        currentIndex = index;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                setBackgroundColor(getResources().getColor(R.color.alpha_view_bg));
                if (lastIndex != index) {
                    if (index >= 0 && index < letters.length) {
                        if (listener != null) {
                            listener.onAlphaChanged(letters[index]);
                        }
                        currentIndex = index;
                    }
                }
            }
        }
        // Every event is consumed, so no other handler sees touches on the bar.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        // Example: a height of 540 gives 20-pixel cells, with the baseline 16.7 pixels into each
        // cell.
        final float offset = viewHeight / letters.length;

        // 每个字母格的高度拆成6份，文字基线放在第5份处
        final float yPosition = offset * 5 / 6;
        for (int i = 0; i < letters.length; i++) {
            // 水平居中绘制
            final float borderWidth = (viewWidth / 2f - textPaint.measureText(letters[i]) / 2f);
            canvas.drawText(letters[i], borderWidth, i * offset + yPosition, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With textSize 24 this asks for 34 pixels of width and 32*27 = 864 pixels of height, plus
        // padding; the parent's spec may then cap or override these.
        int maxTextWidth = (int) textSize + 10;
        int heightSize = (int) textSize + 8;
        // maxTextWidth和heightSize分别加上上下左右的padding的值
        maxTextWidth += paddingLeft + paddingRight;
        heightSize = heightSize * letters.length + paddingTop + paddingBottom;
        int widthSize = resolveSizeAndState(maxTextWidth, widthMeasureSpec, 0);
        heightSize = resolveSizeAndState(heightSize, heightMeasureSpec, 0);
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
        // A null argument is ignored, so once a listener is set it cannot be cleared here.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface OnAlphaChangedListener {
        void onAlphaChanged(String alpha);
    }
}
