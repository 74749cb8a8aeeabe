/*
 * A RecyclerView that scrolls itself sideways in small steps and ignores touch input. On
 * construction it installs a three-row horizontal grid with a ScrollListAdapter and creates a
 * handler that holds the view only weakly. Attaching to a window queues the first step. Each
 * handled message scrolls and queues the next step, so the loop runs until detaching clears the
 * handler's queue.
 */
package com.pririvan.tkmob.core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.tkmob.core.api.ScrollListAdapter;

import java.lang.ref.WeakReference;

public class SmoothScrollLayout extends RecyclerView {
    private SmoothScrollHandler mHandler;

    public SmoothScrollLayout(@NonNull Context context) {
        this(context, null);
        initHandler();
    }

    public SmoothScrollLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initHandler();
    }

    public SmoothScrollLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHandler();
    }

    private void initHandler() {
        // Three spans with HORIZONTAL orientation give three rows that extend to the right,
        // matching the horizontal scroll steps.
        setLayoutManager(new GridLayoutManager(getContext(), 3, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new ScrollListAdapter());
        mHandler = new SmoothScrollHandler(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super drops every touch, so users cannot drag or fling
        // the list and children get no taps.
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendEmptyMessageDelayed();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every pending message, which stops the self-rescheduling scroll
        // loop once the view leaves the window.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void sendEmptyMessageDelayed() {
        // 避免 handler 同时存在两个消息，导致过快滑动
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 50);
    }

    public void smoothScroll() {
        // One step moves 2 px right and schedules the next step 50 ms later, which is about 40 px
        // per second.
        smoothScrollBy(2, 0);
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 50);
    }

    private static class SmoothScrollHandler extends Handler {
        /**
         * The weak reference keeps a pending message from holding the view; once the reference is
         * cleared, handleMessage does nothing and the loop ends.
         */
        private WeakReference<SmoothScrollLayout> layoutRef;

        public SmoothScrollHandler(SmoothScrollLayout layout) {
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (layoutRef.get() != null) {
                layoutRef.get().smoothScroll();
            }
        }
    }
}
