/*
 * Wraps an inflated ImageButton in a FrameLayout. The icon comes from styleable index 0 or from
 * setImageDrawable. Clicks on the inner button are forwarded to the listener given to
 * setOnClickListener, with this wrapper, not the inner button, passed as the clicked view.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;

public class CallControlButton extends FrameLayout implements View.OnClickListener {

    private ImageButton button;
    private OnClickListener onClickListener;

    public CallControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached to this view, so findViewById on the next line searches it.
        LayoutInflater.from(context).inflate(R.layout.view_call_control, this, true);
        button = findViewById(R.id.image_call_control);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CallControlButton);
        if (typedArray == null) {
            throw new RuntimeException("FabCallControl get TypedArray is null.");
        }
        Drawable drawable = typedArray.getDrawable(0);
        if (drawable != null) {
            setImageDrawable(drawable);
        }
        typedArray.recycle();
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        button.setImageDrawable(drawable);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        if (!isClickable()) {
            setClickable(true);
        }
        onClickListener = l;
    }
}
