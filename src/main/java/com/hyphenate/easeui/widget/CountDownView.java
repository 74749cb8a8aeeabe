/*
 * Counts down from 5 in its text, updating once a second, and calls the finish listener at zero.
 * start() restarts the count; cancel() stops it without notifying the listener.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A countdown shown as the seconds left (5 by default); when it ends, the listener is told.
 */
public class CountDownView extends AppCompatTextView {

    public interface OnLoadingFinishListener {
        void finish();
    }

    private static final int SECONDS = 5;

    private CountDownTimer timer;
    private OnLoadingFinishListener listener;

    public CountDownView(Context context) {
        super(context);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadingFinishListener(OnLoadingFinishListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Stops any running count first, so a repeated start never leaves two timers writing the
        // text.
        cancel();
        setText(String.valueOf(SECONDS));
        timer = new CountDownTimer(SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 4987 ms shows 5, and 3990 ms
                // shows 4.
                setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                setText("0");
                // The listener is read when the count ends, so it may be set after start(). With
                // none set, the count just stops at 0.
                if (listener != null) {
                    listener.finish();
                }
            }
        };
        timer.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
