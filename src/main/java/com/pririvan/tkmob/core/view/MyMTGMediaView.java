/*
 * An MBMediaView subclass that reports each touch event, together with itself and a fixed package
 * string, to DetectTouchUtils.viewOnTouch before normal dispatch; measuring is left to the parent
 * class.
 */
package com.pririvan.tkmob.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mbridge.msdk.nativex.view.MBMediaView;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class MyMTGMediaView extends MBMediaView {
    public MyMTGMediaView(Context context) {
        super(context);
    }

    public MyMTGMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Reported before super, so the dispatch result has no effect on what is reported.
        DetectTouchUtils.viewOnTouch("com.mintegral.msdk", this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (1 == 0) {
            this.setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
