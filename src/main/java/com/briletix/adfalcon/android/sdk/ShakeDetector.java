/*
 * Turns accelerometer readings into two callbacks on a ShakeListener: every change above 0.1 on
 * any axis, and shakes. A shake is a change in the axis sum that is fast enough relative to the
 * time since the last counted reading, with at most one shake per second. start and stop register
 * and unregister this listener with the SensorManager.
 */
package com.briletix.adfalcon.android.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

class ShakeDetector implements SensorEventListener {

    private static final int SHAKE_THRESHOLD = 800;
    private SensorManager sensorManager;
    private boolean registered = false;
    /**
     * Starting at -100 makes the first reading count as a change.
     */
    private float lastX = -100;
    private float lastY = -100;
    private float lastZ = -100;
    /**
     * Stays 0 until the first counted reading, so the first speed is divided by the full epoch
     * time and is near zero.
     */
    private long lastUpdate = 0;
    private long lastShake = 0;
    private ShakeListener listener;
    private Context context;

    public ShakeDetector(Context context, ShakeListener sensorListener) throws Exception {
        if (context == null) {
            throw new Exception("Missing context");
        }

        if (sensorListener == null) {
            throw new Exception("Missing sensorListener");
        }
        this.context = context;
        listener = sensorListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    protected boolean start() throws Exception {
        if (!registered) {
            // If registration fails the flag stays false, so a later start tries again.
            registered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        return registered;
    }

    protected void stop() throws Exception {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }

            long curTime = Calendar.getInstance().getTimeInMillis();

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // if acceleration is changed then call onAccelerationChanged(x, y, z);
            if ((Math.abs(lastX - x) > 0.1 || Math.abs(lastY - y) > 0.1 || Math.abs(lastZ - z) > 0.1)) {
                listener.onAccelerationChanged(x, y, z);

                long diff = (curTime - lastUpdate);
                // For example, a sum change of 2.0 over 20 ms gives 2 / 20 * 10000 = 1000, which
                // is above 800, so it counts as a shake.
                float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diff * 10000;
                if (speed > SHAKE_THRESHOLD) {
                    // A shake less than 1000 ms after the last reported one is ignored.
                    if (curTime - lastShake > 1000) {
                        listener.onShake();
                        lastShake = curTime;
                    }

                }
                // The last values and time update only on counted changes, so small drift
                // accumulates until it passes 0.1.
                lastUpdate = curTime;
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        } catch (Exception e) {
            AdLogger.error("ADFSensor->onSensorChanged->" + e.toString());
        }
    }
}
