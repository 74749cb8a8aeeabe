/*
 * Callbacks for shakes, accelerometer value changes and sensor accuracy updates.
 */
package com.briletix.adfalcon.android.sdk;

public interface ShakeListener {
	 void onShake();
     void onAccelerationChanged(float x, float y, float z);
     void onSensorAccuracy(int accuracy);
}
