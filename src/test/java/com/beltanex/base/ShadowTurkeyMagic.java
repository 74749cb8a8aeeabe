package com.beltanex.base;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library libtkMagic under Robolectric. It decodes and encodes nothing:
 * each function hands its first argument back as it came, and both checks answer false.
 */
@Implements(TurkeyMagic.class)
public class ShadowTurkeyMagic {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String func0x01(String first, String second) {
        return first;
    }

    @Implementation
    protected static String func0x02(String first, String second) {
        return first;
    }

    @Implementation
    protected static boolean func0x03() {
        return false;
    }

    @Implementation
    protected static boolean func0x04() {
        return false;
    }
}
