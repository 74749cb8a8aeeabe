/*
 * Static facade that holds no state: every method passes its arguments unchanged to the same-named
 * static method on its superclass o00oO0o and returns that result. Callers can therefore reach
 * those helpers through this class name. Int, long, three-argument, range and random variants are
 * all handled the same way.
 */
package kotlin.ranges;

import kotlin.o0O0ooO;

public final class o00Ooo_2 extends o00oO0o {
    /**
     * Private so the class serves only as a holder of static forwarders.
     */
    private o00Ooo_2() {
    }

    public static int OooOo0(int first, int second) {
        // Calls o00oO0o by class name so the superclass method runs rather than this one, which
        // hides it; an unqualified call here would call itself forever.
        return o00oO0o.OooOo0(first, second);
    }

    public static long OooOo0O(long first, long second) {
        return o00oO0o.OooOo0O(first, second);
    }

    public static long OooOoo(long first, long second) {
        return o00oO0o.OooOoo(first, second);
    }

    public static int OooOoo0(int first, int second) {
        return o00oO0o.OooOoo0(first, second);
    }

    public static int Oooo0(int first, int second, int third) {
        return o00oO0o.Oooo0(first, second, third);
    }

    public static long Oooo0OO(long first, long second, long third) {
        return o00oO0o.Oooo0OO(first, second, third);
    }

    public static long Oooo0o0(long value, @org.jetbrains.annotations.NotNull OooOO0O_2<Long> range) {
        return o00oO0o.Oooo0o0(value, range);
    }

    /**
     * The range and random source are forwarded as is; the annotation carries the version string
     * 1.3.
     */
    @o0O0ooO(version = "1.3")
    public static int o0000o0o(@org.jetbrains.annotations.NotNull OooOo_2 range,
            @org.jetbrains.annotations.NotNull kotlin.random.OooOO0_2 random) {
        return o00oO0o.o0000o0o(range, random);
    }

    @org.jetbrains.annotations.NotNull
    public static OooOOOO_2 o000Oooo(@org.jetbrains.annotations.NotNull OooOOOO_2 source, int i) {
        return o00oO0o.o000Oooo(source, i);
    }

    @org.jetbrains.annotations.NotNull
    public static OooOo_2 o000ooO(int first, int second) {
        return o00oO0o.o000ooO(first, second);
    }

    @org.jetbrains.annotations.NotNull
    public static OooOOOO_2 o0OoOo0(int first, int second) {
        return o00oO0o.o0OoOo0(first, second);
    }
}
