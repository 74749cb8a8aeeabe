/*
 * Extends ViewPager with timed auto-advance and a fixed page-change animation. startAutoPlay
 * queues a delayed message on AutoPlayHandler. Each handled message moves one page forward and
 * queues the next, until stopAutoPlay clears the flag and the queue. Touching the pager stops the
 * cycle and lifting the finger restarts it. The constructor swaps in FixedDurationScroller so
 * animated page changes run over a fixed 1000 ms.
 */
package com.pririvan.totalk.view.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class BannerViewPager extends ViewPager {

    /**
     * Delay in milliseconds between advances; handleMessage reads it on each re-queue, so setTime
     * takes effect from the next step.
     */
    private int SEND_TIME = 3000;

    private static final int MSG_WHAT = -1;

    private int position;

    private boolean isAutoPlay;

    private FixedDurationScroller mPagerScroller;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the pager.
     */
    private AutoPlayHandler mBannerHandler = new AutoPlayHandler(this);


    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagerScroller = new FixedDurationScroller(context);
        mPagerScroller.injectScroller(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stopping on ACTION_DOWN keeps the timer from changing page during a drag. ACTION_UP
        // calls startAutoPlay, which also sets isAutoPlay to true.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            stopAutoPlay();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            startAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    public BannerViewPager setTime(int time) {
        SEND_TIME = time;
        return this;
    }

    private static class AutoPlayHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a discarded pager alive; a cleared reference
         * ends the cycle.
         */
        private WeakReference<BannerViewPager> pagerRef;

        AutoPlayHandler(BannerViewPager pager) {
            this.pagerRef = new WeakReference<>(pager);
        }

        @Override
        public void handleMessage(Message msg) {
            BannerViewPager pager = pagerRef.get();
            if (pager != null && pager.isAutoPlay) {
                // Reaching the last virtual page makes the adapter's finishUpdate jump back, so
                // advancing keeps going.
                pager.position = pager.getCurrentItem() + 1;
                pager.setCurrentItem(pager.position);
                sendEmptyMessageDelayed(MSG_WHAT, pager.SEND_TIME);
            }
        }
    }

    public BannerViewPager startAutoPlay() {
        isAutoPlay = true;
        // Each call replaces any queued message with a single new one. stopAutoPlay removes all
        // queued ones.
        mBannerHandler.removeMessages(MSG_WHAT);
        mBannerHandler.sendEmptyMessageDelayed(MSG_WHAT, SEND_TIME);
        return this;
    }

    public void stopAutoPlay() {
        isAutoPlay = false;
        mBannerHandler.removeMessages(MSG_WHAT);
    }

    public class FixedDurationScroller extends Scroller {

        /**
         * Milliseconds used for every scroll, whatever duration the caller passes.
         */
        private int duration = 1000;

        FixedDurationScroller(Context context) {
            super(context);
        }


        // Replaces the ViewPager's internal scroller so page changes use a fixed duration.
        void injectScroller(ViewPager viewPager) {
            try {
                // mScroller is a private ViewPager field; if it cannot be found or set, the
                // exception is printed and the pager keeps its own scroller.
                Field field = ViewPager.class.getDeclaredField("mScroller");
                field.setAccessible(true);
                field.set(viewPager, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }


}
