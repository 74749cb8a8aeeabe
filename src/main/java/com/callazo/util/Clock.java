package com.callazo.util;

/**
 * Wraps System.nanoTime, a monotonic source meant for measuring intervals, not wall-clock time.
 */
public final class Clock {
    public static long nanoTime() {
        return System.nanoTime();
    }
}
