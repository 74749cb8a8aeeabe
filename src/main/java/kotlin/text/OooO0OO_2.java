/*
 * Uninstantiable holder of two static forwarders, one handing an int to OooO0o_2 and one a char to
 * superclass OooO_2.
 */
package kotlin.text;

import kotlin.o000O0O0;
import kotlin.o0O0ooO;
import kotlin.o0oOOo;

public final class OooO0OO_2 extends OooO_2 {
    private OooO0OO_2() {
    }

    @o000O0O0
    public static int OooO00o(int i) {
        return OooO0o_2.OooO00o(i);
    }

    @o0O0ooO(version = "1.5")
    @o0oOOo(markerClass = kotlin.o00Ooo_2.class)
    public static int Oooo000(char c) {
        return OooO_2.Oooo000(c);
    }
}
