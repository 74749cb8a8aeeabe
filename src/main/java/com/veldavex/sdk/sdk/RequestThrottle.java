/*
 * Keeps a process-wide one-shot gate and delayed Handler posts for spacing requests. tryAcquire
 * lets one call through, then closes the gate until a reset posted three seconds later reopens it.
 * schedule and setRateLimit post runnables after a fixed delay or a delay tiered by quota.
 * Handlers come from the no-argument constructor, which binds to the calling thread's Looper, so
 * the first calls must come from a thread that has one.
 */
package com.veldavex.sdk.sdk;

import android.os.Handler;

import com.veldavex.sdk.model.enums.MonetizationTool;

public class RequestThrottle {
    private static RequestThrottle instance;
    /**
     * True means the next tryAcquire succeeds.
     */
    private boolean ready = true;
    /**
     * 180000 ms, that is 3 minutes, until setRateLimit picks a tier. A quota below 5 leaves the
     * current value.
     */
    private int delayMs = 3 * 60 * 1000;
    private int resetDelayMs = 3 * 1000;
    private Handler wallHandler;
    private Handler surveyHandler;
    private Handler throttleHandler;
    private Handler delayHandler;
    private Runnable wallTask;
    private Runnable surveyTask;
    private Runnable throttleTask;
    private Runnable resetTask;

    private RequestThrottle() {
        this.ready = true;
    }

    public static RequestThrottle getInstance() {
        if (instance == null) {
            instance = new RequestThrottle();
        }
        return instance;
    }

    /**
     * The handler and runnable are created once and reused. Any pending reset is removed before
     * posting, so at most one reset is pending and the 3000 ms window restarts.
     */
    private void scheduleReset() {
        if (delayHandler == null) {
            delayHandler = new Handler();
        }
        if (resetTask == null) {
            resetTask = new Runnable() {
                @Override
                public void run() {
                    ready = true;
                }
            };
        } else {
            delayHandler.removeCallbacks(resetTask);
        }
        delayHandler.postDelayed(resetTask, resetDelayMs);
    }

    /**
     * Example: a call at 0 s returns true, a call at 1 s returns false without rescheduling, and a
     * call at 3 s or later returns true again.
     */
    public boolean tryAcquire() {
        if (ready) {
            ready = false;
            scheduleReset();
            return true;
        }
        return false;
    }

    public void schedule(final MonetizationTool tool, Handler handler, Runnable task) {
        // Without a handler, a new one bound to the calling thread is created on every call.
        final Handler currentHandler = (handler == null) ? new Handler() : handler;
        Runnable currentTask;
        if (task == null) {
            currentTask = new Runnable() {
                @Override
                public void run() {

                }
            };
        } else {
            currentTask = task;
            currentHandler.removeCallbacks(wallTask);
        }
        // This uses the fixed 180000 ms, not delayMs, and the tool argument plays no part.
        currentHandler.postDelayed(currentTask, 180000);
    }

    /**
     * Tools other than SDK_WALL and SURVEYS schedule nothing.
     */
    public void scheduleTool(MonetizationTool tool) {
        if (tool == MonetizationTool.SDK_WALL) {
            schedule(tool, wallHandler, wallTask);
        } else if (tool == MonetizationTool.SURVEYS) {
            schedule(tool, surveyHandler, surveyTask);
        }
    }

    /**
     * The tiers are: 40 and above gives 3600000 ms, 20 to 39 gives 2400000 ms, 10 to 19 gives
     * 1200000 ms and 5 to 9 gives 600000 ms. For example, a quota of 25 waits 40 minutes.
     */
    public void setRateLimit(int quota) {
        if (quota >= 40) {
            delayMs = 1 * 60 * 60 * 1000;
        } else if (quota >= 20 && quota < 40) {
            delayMs = 40 * 60 * 1000;
        } else if (quota >= 10 && quota < 20) {
            delayMs = 20 * 60 * 1000;
        } else if (quota >= 5 && quota < 10) {
            delayMs = 10 * 60 * 1000;
        }

        if (throttleHandler == null) {
            throttleHandler = new Handler();
        }

        if (throttleTask == null) {
            throttleTask = new Runnable() {
                @Override
                public void run() {

                }
            };
        } else {
            // Cancelling the pending post first means only the latest delay is pending.
            throttleHandler.removeCallbacks(throttleTask);
        }
        throttleHandler.postDelayed(throttleTask, delayMs);
    }
}
