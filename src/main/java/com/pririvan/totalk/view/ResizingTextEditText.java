package com.pririvan.totalk.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * An EditText whose text shrinks to fit its width on one line: from the size it was given down to
 * half of it, never larger than given.
 */
public class ResizingTextEditText extends EditText {

    private final float originalTextSize;
    private final Paint measurePaint = new Paint();

    public ResizingTextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    private void resizeText() {
        // Called from the super constructor through setText, before originalTextSize is set.
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (originalTextSize == 0 || available <= 0) {
            return;
        }
        String text = getText().toString();
        float size = originalTextSize;
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        while (size > originalTextSize / 2 && measurePaint.measureText(text) > available) {
            size -= 1;
            measurePaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
