package com.pririvan.totalk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Sets the Robolectric device up as a plain phone, as the app's safety check expects one: radio
 * and board properties, a camera flash, the usual sensors and a dialer. The check itself runs
 * unchanged.
 */
public final class PlainPhone {

    private PlainPhone() {
    }

    public static void setUp(Application app) {
        setPhonePath();
        ShadowSystemProperties.override("gsm.version.baseband", "MPSS.AT.4.0.c2-00001");
        ShadowSystemProperties.override("ro.build.flavor", "phone-user");
        ShadowSystemProperties.override("ro.product.board", "msm8998");
        ShadowSystemProperties.override("ro.board.platform", "msm8998");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_PRESSURE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_LINEAR_ACCELERATION};
        for (int type : types) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    }

    /**
     * The environment a phone gives the app: its PATH holds the system's bin folders, not the
     * host's (where a su binary would mark the device rooted).
     */
    @SuppressWarnings("unchecked")
    private static void setPhonePath() {
        try {
            Map<String, String> env = System.getenv();
            Field inner = env.getClass().getDeclaredField("m");
            inner.setAccessible(true);
            ((Map<String, String>) inner.get(env)).put("PATH",
                    "/product/bin:/apex/com.android.runtime/bin:/system/bin:/system/xbin:/vendor/bin");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
