/*
 * Text view that counts down. setTime builds a CountDownTimer that ticks every 100 ms and writes
 * the remaining time, formatted by getTimeFromLong, into the text. On finish it resets the text to
 * zeros and calls the listener. A timer for zero or negative time is built but not started, and
 * start() can run it later. cancel() stops the timer and drops it.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * 倒计时
 */

public class CountDownTimeTextView extends AppCompatTextView {
    public final String DEFAULT_TIME = "00:00:00";
    public final String DEFAULT_TIME_MILLI = "00:00:00.0";
    private CountDownTimer timer;

    public CountDownTimeTextView(Context context) {
        super(context);
    }

    public CountDownTimeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownTimeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 结束倒计时
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    static final long MS_IN_A_SECOND = 1000;
    static final long MS_IN_A_MINUTE = MS_IN_A_SECOND * 60L;
    static final long MS_IN_A_HOUR = MS_IN_A_MINUTE * 60L;
    static final long MS_IN_A_DAY = MS_IN_A_HOUR * 24;

    /**
     * Example: 3,723,456 ms gives h 1, m 2, s 3 and 456 ms, shown as " 01:02:03.4 " with millis
     * on. Only the tenths digit is kept, and under 100 ms it shows 0. Hours are not taken modulo a
     * day, so 30 hours show as 30, and 100 or more show as 99.
     */
    public String getTimeFromLong(long time, boolean showMillis) {
        long h, m, s, ms;
        h = time / MS_IN_A_HOUR;
        m = ((time % MS_IN_A_DAY) % MS_IN_A_HOUR) / MS_IN_A_MINUTE;
        s = (((time % MS_IN_A_DAY) % MS_IN_A_HOUR) % MS_IN_A_MINUTE) / MS_IN_A_SECOND;
        ms = (((time % MS_IN_A_DAY) % MS_IN_A_HOUR) % MS_IN_A_MINUTE) % MS_IN_A_SECOND;
        ms = ms >= 100 ? ms / 100 : 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        if (h >= 100) {
            sb.append("99");
            sb.append(":");
        } else if (h >= 10) {
            sb.append(h);
            sb.append(":");
        } else if (h >= 0) {
            sb.append("0");
            sb.append(h);
            sb.append(":");
        }

        if (m >= 10) {
            sb.append(m);
            sb.append(":");
        } else if (m >= 0) {
            sb.append("0");
            sb.append(m);
            sb.append(":");
        }

        if (s >= 10) {
            sb.append(s);
        } else if (s >= 0) {
            sb.append("0");
            sb.append(s);
        }
        if (showMillis) {
            sb.append(".");
            sb.append(ms);
        }
        sb.append(" ");
        return sb.toString();
    }

    /**
     * 设置时间单位毫秒
     *
     * @param time 倒计时时长（毫秒）
     */
    public void setTime(long time, final boolean showMilli, final OnCountDownFinishListener listener) {
        // A previous timer is stopped so two countdowns never write the text at once.
        if (timer != null)
            timer.cancel();

        setText(showMilli ? DEFAULT_TIME_MILLI : DEFAULT_TIME);

        timer = new CountDownTimer(time, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText(getTimeFromLong(millisUntilFinished, showMilli));
            }

            @Override
            public void onFinish() {
                setText(showMilli ? DEFAULT_TIME_MILLI : DEFAULT_TIME);
                listener.onCountDownFinish();
            }
        };
        if (time > 0) {
            timer.start();
        }
    }

    public void start() {
        // Needs a timer from setTime; after cancel() the timer is null again.
        timer.start();
    }

    public interface OnCountDownFinishListener {
        void onCountDownFinish();
    }
}
