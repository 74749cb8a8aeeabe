/*
 * Static entry points for job and context operations that add no logic of their own. Each forwards
 * to o0O00000, except the two Future-related methods, which go to o0. Hidden-deprecated overloads
 * sit beside current ones, and several methods have a variant that also takes an int mask and an
 * Object marker. Arguments and results pass through unchanged, so any behaviour or null handling
 * belongs to the callee.
 */
package kotlinx.coroutines;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public final class o0O0o {
    /**
     * Mask-and-marker overload: context, exception, mask and marker all go unchanged to the
     * same-named o0O00000 method.
     */
    public static void OooO(kotlin.coroutines.OooOO0O_2 context, CancellationException e, int mask, Object marker) {
        o0O00000.OooO(context, e, mask, marker);
    }

    @org.jetbrains.annotations.NotNull
    public static final o000000 OooO00o(@org.jetbrains.annotations.Nullable o0oOO job) {
        // The job argument may be null per its annotation; the o000000 result comes straight from
        // o0O00000.
        return o0O00000.OooO00o(job);
    }

    /**
     * Hidden-level deprecation keeps this off the Kotlin call surface while the JVM method stays
     * present; the name attribute gives it the name Job.
     */
    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    @o0000Oo0.OooOOO_2(name = "Job")
    public static final o0oOO OooO0O0(o0oOO job) {
        return o0O00000.OooO0O0(job);
    }

    /**
     * Mask-and-marker variant beside OooO00o, delegated to o0O00000.OooO0OO rather than to
     * OooO00o.
     */
    public static o000000 OooO0OO(o0oOO job, int mask, Object marker) {
        return o0O00000.OooO0OO(job, mask, marker);
    }

    public static o0oOO OooO0Oo(o0oOO job, int mask, Object marker) {
        return o0O00000.OooO0Oo(job, mask, marker);
    }

    /**
     * Passes a possibly null exception straight through; this class adds no check of its own.
     */
    public static final void OooO0o(@org.jetbrains.annotations.NotNull kotlin.coroutines.OooOO0O_2 context,
            @org.jetbrains.annotations.Nullable CancellationException e) {
        o0O00000.OooO0o(context, e);
    }

    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public static final void OooO0o0(kotlin.coroutines.OooOO0O_2 context) {
        o0O00000.OooO0o0(context);
    }

    /**
     * Per the annotations, job and message must be non-null while the cause may be null.
     */
    public static final void OooO0oO(@org.jetbrains.annotations.NotNull o0oOO job,
            @org.jetbrains.annotations.NotNull String message, @org.jetbrains.annotations.Nullable Throwable e) {
        o0O00000.OooO0oO(job, message, e);
    }

    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public static final boolean OooO0oo(kotlin.coroutines.OooOO0O_2 context, Throwable e) {
        return o0O00000.OooO0oo(context, e);
    }

    public static void OooOO0(o0oOO job, String message, Throwable e, int mask, Object marker) {
        o0O00000.OooOO0(job, message, e, mask, marker);
    }

    public static boolean OooOO0O(kotlin.coroutines.OooOO0O_2 context, Throwable e, int mask, Object marker) {
        return o0O00000.OooOO0O(context, e, mask, marker);
    }

    /**
     * Takes a continuation as its last argument and returns whatever o0O00000 returns, which may
     * be null.
     */
    @org.jetbrains.annotations.Nullable
    public static final Object OooOO0o(@org.jetbrains.annotations.NotNull o0oOO job,
            @org.jetbrains.annotations.NotNull kotlin.coroutines.OooO0o_2<? super kotlin.o00OOOOo> continuation) {
        return o0O00000.OooOO0o(job, continuation);
    }

    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public static final void OooOOO(kotlin.coroutines.OooOO0O_2 context, Throwable e) {
        o0O00000.OooOOO(context, e);
    }

    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public static final void OooOOO0(kotlin.coroutines.OooOO0O_2 context) {
        o0O00000.OooOOO0(context);
    }

    public static final void OooOOOO(@org.jetbrains.annotations.NotNull kotlin.coroutines.OooOO0O_2 context,
            @org.jetbrains.annotations.Nullable CancellationException e) {
        o0O00000.OooOOOO(context, e);
    }

    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public static final void OooOOOo(o0oOO job) {
        o0O00000.OooOOOo(job);
    }

    public static final void OooOOo(@org.jetbrains.annotations.NotNull o0oOO job,
            @org.jetbrains.annotations.Nullable CancellationException e) {
        o0O00000.OooOOo(job, e);
    }

    @kotlin.Deprecated(level = kotlin.DeprecationLevel.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public static final void OooOOo0(o0oOO job, Throwable e) {
        o0O00000.OooOOo0(job, e);
    }

    public static void OooOOoo(kotlin.coroutines.OooOO0O_2 context, Throwable e, int mask, Object marker) {
        o0O00000.OooOOoo(context, e, mask, marker);
    }

    /**
     * Routes to o0 instead of o0O00000, pairing the job with a Future and returning the oo00o
     * handle that o0 produces.
     */
    @o00OOO0O
    @org.jetbrains.annotations.NotNull
    public static final oo00o OooOo(@org.jetbrains.annotations.NotNull o0oOO job,
            @org.jetbrains.annotations.NotNull Future<?> future) {
        return o0.OooO0O0(job, future);
    }

    public static void OooOo0(o0oOO job, Throwable e, int mask, Object marker) {
        o0O00000.OooOo0(job, e, mask, marker);
    }

    public static void OooOo00(kotlin.coroutines.OooOO0O_2 context, CancellationException e, int mask, Object marker) {
        o0O00000.OooOo00(context, e, mask, marker);
    }

    public static void OooOo0O(o0oOO job, CancellationException e, int mask, Object marker) {
        o0O00000.OooOo0O(job, e, mask, marker);
    }

    /**
     * Also handled by o0: links a continuation with a Future and returns nothing.
     */
    public static final void OooOo0o(@org.jetbrains.annotations.NotNull o00O0O_2<?> continuation,
            @org.jetbrains.annotations.NotNull Future<?> future) {
        o0.OooO00o(continuation, future);
    }

    /**
     * Names shift from here on: this OooOoO calls o0O00000.OooOo, and the next four methods
     * likewise call differently named targets. Any rename must track the callee names, not these
     * local ones.
     */
    public static final void OooOoO(@org.jetbrains.annotations.NotNull kotlin.coroutines.OooOO0O_2 context) {
        o0O00000.OooOo(context);
    }

    /**
     * Takes an oo00o handle and returns one, via o0O00000.OooOo0o.
     */
    @org.jetbrains.annotations.NotNull
    public static final oo00o OooOoO0(@org.jetbrains.annotations.NotNull o0oOO job,
            @org.jetbrains.annotations.NotNull oo00o handle) {
        return o0O00000.OooOo0o(job, handle);
    }

    /**
     * Forwards to o0O00000.OooOoO0, not to a method of the same name.
     */
    public static final void OooOoOO(@org.jetbrains.annotations.NotNull o0oOO job) {
        o0O00000.OooOoO0(job);
    }

    /**
     * The boolean for this context comes from o0O00000.OooOoOO.
     */
    public static final boolean OooOoo(@org.jetbrains.annotations.NotNull kotlin.coroutines.OooOO0O_2 context) {
        return o0O00000.OooOoOO(context);
    }

    /**
     * Yields a non-null o0oOO for the context via o0O00000.OooOoO.
     */
    @org.jetbrains.annotations.NotNull
    public static final o0oOO OooOoo0(@org.jetbrains.annotations.NotNull kotlin.coroutines.OooOO0O_2 context) {
        return o0O00000.OooOoO(context);
    }
}
