/*
 * Adds nothing to RecyclerView: both constructors pass straight through, so it behaves exactly
 * like a plain RecyclerView.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The kit's list view.
 */
public class EaseRecyclerView extends RecyclerView {

    public EaseRecyclerView(Context context) {
        super(context);
    }

    public EaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
