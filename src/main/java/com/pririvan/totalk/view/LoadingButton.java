package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows it is busy: while loading its label gives way to an ellipsis, and the label
 * comes back when loading ends.
 */
public class LoadingButton extends AppCompatButton {
    private CharSequence label;
    private boolean loading;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        if (!loading) {
            loading = true;
            label = getText();
            setText("…");
        }
    }

    public void hideLoading() {
        if (loading) {
            loading = false;
            setText(label);
        }
    }

    public boolean isLoading() {
        return loading;
    }
}
