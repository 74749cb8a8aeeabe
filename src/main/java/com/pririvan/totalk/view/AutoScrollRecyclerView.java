/*
 * List that advances itself. startAuto runs a two-second RxJava interval on the main thread, and
 * on the n-th tick a custom smooth scroller moves the list to position n. stopAuto disposes that
 * subscription. Touch input is swallowed entirely.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class AutoScrollRecyclerView extends RecyclerView {
    private final LinearSmoothScroller mScroller;
    private Disposable mAutoTask;

    public AutoScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mScroller = new LinearSmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The returned value is milliseconds per pixel; at density 2 a scroll takes 1 ms
                // per pixel.
                return 2f / (displayMetrics.density);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // The target item ends up aligned with the top of the list.
                return SNAP_TO_START;
            }
        };
    }

    public void startAuto() {
        // Any running interval is disposed first, so only one timer drives the list.
        if (null != mAutoTask && !mAutoTask.isDisposed()) {
            mAutoTask.dispose();
        }
        mAutoTask = Observable.interval(2L, 2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((aLong) -> {
                    Log.d("RecyclerView", "aLong: " + aLong);
                    LayoutManager layoutManager = getLayoutManager();
                    if (null != layoutManager && null != mScroller) {
                        // The first tick, two seconds after start, jumps to the top without
                        // animation; tick n then smooth-scrolls to item n.
                        if (aLong == 0L) {
                            scrollToPosition(0);
                        } else {
                            mScroller.setTargetPosition(aLong.intValue());
                            layoutManager.startSmoothScroll(mScroller);
                        }
                    }
                });
    }

    public void stopAuto() {
        if (null != mAutoTask && !mAutoTask.isDisposed()) {
            mAutoTask.dispose();
            mAutoTask = null;
        }
    }



    /**
     * 不响应触摸事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super means neither the list nor its children receive
        // touches.
        return true;
    }
}
