/*
 * Fits one line of text to the view's width while measuring. After the normal measure, it tries
 * sizes on the view's own paint, stepping down one pixel at a time from the size captured at
 * construction. It measures again only when the fitting size differs from the current one.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line TextView that shrinks its text, down to a third of the size it was given, until the
 * text fits its width.
 */
public class ResizingTextTextView extends AppCompatTextView {

    private float mOriginalTextSize;

    public ResizingTextTextView(Context context) {
        this(context, null);
    }

    public ResizingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOriginalTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || getText() == null) {
            return;
        }
        float current = getTextSize();
        // Each pass starts again from the construction size, so text that gets shorter grows back;
        // a 48px start steps down no lower than 16px.
        float size = mOriginalTextSize;
        getPaint().setTextSize(size);
        while (size > mOriginalTextSize / 3 && getPaint().measureText(getText().toString()) > available) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        getPaint().setTextSize(current);
        if (size != current) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
