/*
 * Static native functions backed by the tkMagic library, which the static initializer loads before
 * any of them can be called.
 */
package com.beltanex.base;

public class TurkeyMagic {

    static {
        System.loadLibrary("tkMagic");
    }

    public static native String func0x01(String first, String second);

    public static native String func0x02(String first, String second);

    public static native boolean func0x03();

    public static native boolean func0x04();
}
