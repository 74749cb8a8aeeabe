/*
 * A broadcast receiver for screen on and off intents. On each one it first sets AdManager's static
 * screen flag, then calls the matching method on the ad view it was built with. Other actions are
 * ignored, and any exception, such as from a null action, is swallowed.
 */
package com.briletix.adfalcon.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver {

    private ADFView adView;

    public ScreenStateReceiver(ADFView view) {
        this.adView = view;
    }
    public static boolean screenOn;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				AdLogger.info("ACTION_SCREEN_OFF");
				AdManager.setScreenOn(false);
	            adView.onScreenOff();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				AdLogger.info("ACTION_SCREEN_ON");
				AdManager.setScreenOn(true);
	            adView.onScreenOn();
			}
		} catch (Exception e) {}
	}
}
