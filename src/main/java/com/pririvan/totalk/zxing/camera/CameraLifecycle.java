package com.pririvan.totalk.zxing.camera;

/**
 * Tells whether the camera driver is open: set by CameraManager when it opens the camera and
 * cleared when it closes it.
 */
public final class CameraLifecycle {

    private static volatile boolean sOpen;

    private CameraLifecycle() {
    }

    public static void start() {
        sOpen = true;
    }

    public static void stop() {
        sOpen = false;
    }

    public static boolean isOpen() {
        return sOpen;
    }
}
