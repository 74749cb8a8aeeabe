/* Stand-in for the EasyFloat library (com.lzf.easyfloat), which no served registry has: called members only. */
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lzf.easyfloat.permission.PermissionUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A floating window over other apps: the view is added to the WindowManager as an application
 * overlay when the overlay permission is granted; dragging reports drag and dragEnd.
 */
public class EasyFloat {
    private static final Map<String, Builder> SHOWN = new ConcurrentHashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void dismiss(String tag) {
        Builder b = SHOWN.remove(tag == null ? "" : tag);
        if (b != null) {
            b.remove();
        }
    }

    public static boolean isShow(String tag) {
        return SHOWN.containsKey(tag == null ? "" : tag);
    }

    public static class Builder {
        private final Context context;
        /**
         * The show and side patterns are stored but never read, so a float neither stays within
         * one activity nor snaps to a screen edge as in the real EasyFloat.
         */
        private ShowPattern showPattern = ShowPattern.CURRENT_ACTIVITY;
        private SidePattern sidePattern = SidePattern.DEFAULT;
        private boolean dragEnable = true;
        private int x;
        private int y;
        private String tag = "";
        private View view;
        private OnInvokeView invokeView;
        private OnFloatCallbacks callbacks;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setShowPattern(ShowPattern pattern) {
            showPattern = pattern;
            return this;
        }

        public Builder setSidePattern(SidePattern pattern) {
            sidePattern = pattern;
            return this;
        }

        public Builder setDragEnable(boolean enable) {
            dragEnable = enable;
            return this;
        }

        public Builder setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag == null ? "" : tag;
            return this;
        }

        public Builder setLayout(View view, OnInvokeView invokeView) {
            this.view = view;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            // Every pattern needs the overlay permission here, and without it show() only reports
            // failure; the real EasyFloat shows CURRENT_ACTIVITY floats without it and asks for it
            // otherwise.
            if (!PermissionUtils.checkPermission(context) || view == null) {
                if (callbacks != null) {
                    callbacks.createdResult(false, "No permission or no layout", null);
                }
                return;
            }
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.x = x;
            lp.y = y;
            wm().addView(view, lp);
            if (dragEnable) {
                view.setOnTouchListener(this::onTouch);
            }
            if (invokeView != null) {
                invokeView.invoke(view);
            }
            SHOWN.put(tag, this);
            if (callbacks != null) {
                callbacks.createdResult(true, null, view);
                callbacks.show(view);
            }
        }

        private WindowManager wm() {
            return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        private boolean onTouch(View v, MotionEvent event) {
            if (callbacks == null) {
                return false;
            }
            callbacks.touchEvent(v, event);
            // Drags are only reported and the window's position is never updated, so unlike the
            // real EasyFloat the float does not follow the finger.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                callbacks.drag(v, event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                callbacks.dragEnd(v);
            }
            return false;
        }

        void remove() {
            if (view != null && view.isAttachedToWindow()) {
                wm().removeView(view);
            }
            if (callbacks != null) {
                callbacks.dismiss();
            }
        }
    }
}
