/*
 * Static entry points that forward to o000Oo0 and o000O00 and return their results unchanged. The
 * String-taking forms pass a string with three int or long values, or a boolean flag. The
 * six-argument overloads add an int mask and an Object marker and go to different o000O00 methods
 * than the four-argument ones.
 */
package kotlinx.coroutines.internal;

public final class o000O0o {
    public static final int OooO00o() {
        return o000Oo0.OooO00o();
    }

    public static final int OooO0O0(@org.jetbrains.annotations.NotNull String s, int first, int second, int third) {
        return o000O00.OooO00o(s, first, second, third);
    }

    public static final long OooO0OO(@org.jetbrains.annotations.NotNull String s, long first, long second, long third) {
        return o000O00.OooO0O0(s, first, second, third);
    }

    @org.jetbrains.annotations.Nullable
    public static final String OooO0Oo(@org.jetbrains.annotations.NotNull String s) {
        return o000Oo0.OooO0O0(s);
    }

    /**
     * Unlike the four-argument form, this is neither final nor annotated; mask and marker pass
     * through as given.
     */
    public static int OooO0o(String s, int first, int second, int third, int mask, Object marker) {
        return o000O00.OooO0Oo(s, first, second, third, mask, marker);
    }

    public static final boolean OooO0o0(@org.jetbrains.annotations.NotNull String s, boolean flag) {
        return o000O00.OooO0OO(s, flag);
    }

    public static long OooO0oO(String s, long first, long second, long third, int mask, Object marker) {
        return o000O00.OooO0o0(s, first, second, third, mask, marker);
    }
}
