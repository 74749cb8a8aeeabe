/*
 * Floating call indicator inflated from a layout with one text and one image, with setters for the
 * text, the text colour and the image background.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririvan.totalk.R;

public class CallFloatView extends FrameLayout {

    private final TextView textView;
    private final ImageView imageView;

    public CallFloatView(@NonNull Context context) {
        this(context, null);
    }

    public CallFloatView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallFloatView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.float_custom, this, true);
        textView = findViewById(R.id.textView);
        imageView = (ImageView) findViewById(R.id.image);
    }

    public void  setColor(int color)
    {
        // Takes a colour resource id, not a colour value; the id is resolved through resources.
        textView.setTextColor(getResources().getColor(color));
    }
    public void setRes(int res)
    {
        // The image is set as a background, so it stretches to the image view's bounds.
        imageView.setBackgroundResource(res);
    }
    public void  setTextView(String call)
    {
        textView.setText(call);
    }

}
