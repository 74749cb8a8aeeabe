/*
 * Static argument and thread checks that throw as soon as a condition fails. A false expression or
 * empty text throws IllegalArgumentException, a null reference throws NullPointerException, and a
 * call off the main thread throws RuntimeException. The checks that return their argument can be
 * written inline inside an assignment.
 */
package com.pririvan.tkmob.core.util;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkMainThread() {
        // This compares Looper objects; a background thread with no Looper gets null from
        // myLooper(), which also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Must be called from the UiThread");
        }
    }

    public static void checkArgument(final boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgumentWithMessage(
            final boolean expression,
            final String errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    @NonNull
    public static <T> T checkNotNull(final T reference) {
        // Objects.requireNonNull throws a NullPointerException that carries no message.
        return Objects.requireNonNull(reference);
    }

    @NonNull
    public static <T extends CharSequence> T checkNotEmpty(final T string) {
        // TextUtils.isEmpty rejects both null and zero-length text, but a string of spaces passes.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException();
        }
        return string;
    }

    @NonNull
    public static <T> T checkNotNullWithMessage(
            final T reference, final Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    @NonNull
    public static <T extends CharSequence> T checkNotEmptyWithMessage(
            final T string,
            final String errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(errorMessage);
        }
        return string;
    }
}
