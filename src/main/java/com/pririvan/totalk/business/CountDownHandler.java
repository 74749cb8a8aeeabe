/*
 * Drives a once-per-second countdown on a TextView by posting WHAT_COUNTDOWN messages to itself;
 * each tick decrements secondsLeft and reposts while time remains. While counting, the countdown
 * view shows and the optional send-code view hides; at zero they swap back and the counter returns
 * to 60.
 */
package com.pririvan.totalk.business;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;

public class CountDownHandler extends Handler {

    public static final int WHAT_COUNTDOWN = 1;

    private static final int DEFAULT_SECONDS = 60;

    private Context context;

    private TextView countDownView;
    private TextView sendCodeView;

    /**
     * Decremented before display, so the first tick after start shows 59.
     */
    private int secondsLeft;

    /**
     * A countdown with no send-code view to swap with.
     */
    public CountDownHandler(Context context, TextView textCountDown) {
        this(context, textCountDown, null);
    }

    public CountDownHandler(Context context, TextView textCountDown, TextView textSendCode) {
        this.secondsLeft = DEFAULT_SECONDS;
        this.context = context;
        this.countDownView = textCountDown;
        this.sendCodeView = textSendCode;
    }

    /**
     * Returns whether ticking should continue; false means seconds reached 0 or below and the
     * send-code view is restored.
     */
    private boolean showCountDown(int seconds) {
        if(seconds > 0) {
            if(countDownView.getVisibility() != View.VISIBLE) {
                countDownView.setVisibility(View.VISIBLE);
            }

            if(sendCodeView != null && sendCodeView.getVisibility() == View.VISIBLE) {
                sendCodeView.setVisibility(View.INVISIBLE);
            }

            countDownView.setText(context.getString(R.string.countdown, seconds));
            return true;
        }

        if(countDownView.getVisibility() == View.VISIBLE) {
            countDownView.setVisibility(View.INVISIBLE);
        }

        if(sendCodeView != null && sendCodeView.getVisibility() != View.VISIBLE) {
            sendCodeView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Also stops a running countdown by dropping the pending tick, without changing view
     * visibility.
     */
    public void reset() {
        this.secondsLeft = DEFAULT_SECONDS;
        if(hasMessages(WHAT_COUNTDOWN)) {
            removeMessages(WHAT_COUNTDOWN);
        }
    }

    /**
     * Starts the countdown afresh from 60 seconds.
     */
    public void start() {
        reset();
        sendEmptyMessage(WHAT_COUNTDOWN);
    }

    /**
     * True when no tick is pending: the countdown has run out or was never started.
     */
    public boolean isFinished() {
        return !hasMessages(WHAT_COUNTDOWN);
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == WHAT_COUNTDOWN) {
            secondsLeft--;

            if(showCountDown(secondsLeft)) {
                sendEmptyMessageDelayed(WHAT_COUNTDOWN, 1000);
            } else {
                // Example: the tick taking secondsLeft from 1 to 0 swaps the views, posts no
                // further tick, and isFinished then returns true.
                reset();
            }
        }
    }
}
