/*
 * Counts down on the looper of the thread that creates the timer. start sets an absolute stop time
 * on the monotonic elapsed-realtime clock and posts one message. Each handled message then ticks
 * and reschedules itself, waits out a final partial interval, or calls onFinish. pause stores the
 * time left and makes the next message return without rescheduling, and resume turns that time
 * back into a stop time and reposts. setMillisInFuture must be called before start, since the
 * duration is zero until then.
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer {

    private long stopTimeInFuture;
    private boolean cancelled = false;
    private long millisInFuture;
    private long countDownInterval = 1000;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimer.this) {
                if (paused) return;

                final long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                    running = false;
                } else if (millisLeft < countDownInterval) {
                    // With 400 ms left and a 1000 ms interval, this waits 400 ms without a tick,
                    // and the next message finishes.
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // Example: a tick that started at 5000 ms and took 2300 ms gives -1300, which
                    // the loop raises by whole intervals to 700, so missed ticks are skipped
                    // rather than queued.
                    long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

                    while (delay < 0) delay += countDownInterval;

                    if (!cancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
    private long pauseTimeRemaining;
    private boolean paused = false;
    private boolean  running = false;

    /**
     * A zero or negative duration calls onFinish at once and leaves running false.
     */
    public final synchronized CountDownTimer start() {
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }

        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;

        handler.sendMessage(handler.obtainMessage(MSG));
        cancelled = false;
        paused = false;
        running = true;
        return this;
    }

    public final void cancel() {
        handler.removeMessages(MSG);
        cancelled = true;
        running = false;

    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private static final int MSG = 1;


    public void setMillisInFuture(long millisInFuture) {
        this.millisInFuture = millisInFuture;
    }


    public long pause(){
         this.pauseTimeRemaining = (stopTimeInFuture - SystemClock.elapsedRealtime());
        this.paused = true;
        return pauseTimeRemaining;
    }

    public boolean isPaused() {
        return paused;
    }

    public long resume(){
        stopTimeInFuture = pauseTimeRemaining + SystemClock.elapsedRealtime();
        paused = false;
        // Pending messages are removed first so that only one tick chain runs.
        handler.removeMessages(MSG);
        handler.sendMessage(handler.obtainMessage(MSG));
        return pauseTimeRemaining;
    }
}
