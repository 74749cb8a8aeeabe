/*
 * Scores signs of an emulated device and reports an emulator when the score exceeds 3. Each of six
 * system-property, hardware-feature and sensor checks adds 1, and a failure to resolve a dial
 * activity adds 10. That failure alone decides the result; without it, four of the six one-point
 * checks must hit. A null from getSystemProperty counts as a hit in each property check.
 */
package com.pririvan.totalk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.pririvan.totalk.App;

import java.lang.reflect.Method;
import java.util.List;

public class EmulatorDetector {

    /**
     * Reads a property through reflection on android.os.SystemProperties.get(String), which is not
     * part of the public SDK; any exception, including a missing class or method, gives null.
     */
    private static String getSystemProperty(String propName) {
        String line;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            Object response = getMethod.invoke(null, propName);
            if (response != null) {
                line = (String) response;
            } else {
                line = null;
            }
        } catch (Exception e) {
            AppLog.debug("getProperty == > " + e.getMessage());
            return null;
        }
        return line;
    }


    /**
     * 获取是否是模拟器
     *
     * @return true 是模拟器，false 不是模拟器
     */
    public static boolean isEmulator() {
        int emulator = 0;
        // 检测基带信息，如果基带信息为空或者包含 1.0.0.0 那么可以认为该手机是模拟器
        String baseband = getSystemProperty("gsm.version.baseband");
        if (baseband == null || baseband.contains("1.0.0.0")) {
            emulator += 1;
        }

        //检测ro.build.flavor，如果为空或包含vbox、sdk_gphone字符串可以认为是模拟器。
        String buildFlavor = getSystemProperty("ro.build.flavor");
        if (buildFlavor == null || buildFlavor.contains("vbox") || buildFlavor.contains("sdk_gphone")) {
            emulator += 1;
        }

        //检测ro.product.board，如果为空或包含goldfish、android字符串，那么可以认为该机器是模拟器。
        String productBoard = getSystemProperty("ro.product.board");
        if (productBoard != null) {
            boolean isAndroid = productBoard.contains("android");
            boolean isGoldfish = productBoard.contains("goldfish");
            // Non-short-circuit OR of two booleans already computed; either substring adds one
            // point.
            emulator += (isAndroid | isGoldfish) ? 1 : 0;
        } else {
            emulator += 1;
        }

        // 检测ro.board.platform，如果为空或包含 android 字符串可以认为该手机是模拟器
        String ro_board_platform = getSystemProperty("ro.board.platform");
        if (ro_board_platform == null || ro_board_platform.contains("android")) {
            emulator += 1;
        }

        //检测手机是否支持闪光灯，如果不支持那么可以认为该手机是模拟器
        if (!App.instance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            emulator += 1;
        }

        //检测传感器列表，如果传感器低于7个，那么可以认为该手机为模拟器
        SensorManager sensorManager = (SensorManager) App.instance().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // Counts every sensor the device reports across all types, so a device with fewer than
        // seven sensors gains a point.
        if (sensors.size() < 7) {
            emulator += 1;
        }

        //检查能否调起拨号界面，调不起来拨号界面则很可能是模拟器
        Intent intent = new Intent();
        // The number only forms a tel: URI for resolveActivity; nothing is dialed and no activity
        // is started.
        intent.setData(Uri.parse("tel:123456"));
        intent.setAction(Intent.ACTION_DIAL);
        boolean canResolveIntent = intent.resolveActivity(App.instance().getPackageManager()) != null;
        if (!canResolveIntent) {
            emulator += 10;
        }

        AppLog.debug("EmulatorCheckUtil == > " + emulator);

        // A null baseband, a flavor containing vbox and no flash give 3, which is not above 3, so
        // the result stays false unless a fourth check or the dial test also hits.
        return emulator > 3;
    }
}
