package com.pririvan.totalk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Waits for work that finishes off the main thread (HTTP replies from the stand-in servers,
 * executors) and then lands on the main looper.
 */
public final class Await {

    private Await() {
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the supplier gives a value (not null), for at most 15 s. */
    public static <T> T until(Supplier<T> value) {
        Object[] result = new Object[1];
        until(() -> (result[0] = value.get()) != null);
        @SuppressWarnings("unchecked")
        T found = (T) result[0];
        return found;
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    public static void until(BooleanSupplier condition) {
        until(condition, Await::idle);
    }

    /** Runs idle (which may also move the looper's clock on) until the condition holds, for at most 15 s. */
    public static void until(BooleanSupplier condition, Runnable idle) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle.run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
