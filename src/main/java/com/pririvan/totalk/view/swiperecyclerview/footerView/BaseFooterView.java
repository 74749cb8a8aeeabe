/*
 * Abstract FrameLayout base for footer views that must implement the FooterViewListener callbacks
 * for loading, network change, no-more and error states; its three constructors only pass their
 * arguments on.
 */
package com.pririvan.totalk.view.swiperecyclerview.footerView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 底部视图所有加载模式状态的基类
 *
 */
public abstract class BaseFooterView extends FrameLayout implements FooterViewListener {
    public BaseFooterView(Context context) {
        super(context);
    }

    public BaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
