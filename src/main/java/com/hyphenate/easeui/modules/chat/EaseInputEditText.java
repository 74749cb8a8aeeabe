/*
 * An AppCompatEditText that adds no behaviour of its own; the two constructors let it be built in
 * code or inflated from layout XML.
 */
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The chat input's text field.
 */
public class EaseInputEditText extends AppCompatEditText {

    public EaseInputEditText(Context context) {
        super(context);
    }

    public EaseInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
