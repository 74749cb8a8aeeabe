/*
 * Runs a background thread that polls an ad view every 250 ms for up to 15 minutes and reports the
 * ad's impression once the view has stayed visible long enough. Each poll checks, in order, that
 * the view is attached and shown, that a display is on, and that enough of the view's area is on
 * screen. Any failed check resets the visibility start time, so only an unbroken visible stretch
 * counts. When shouldSkipCheck finds that stretch longer than the configured interval, the view is
 * marked viewable if it supports that, trackers are sent, the host is notified and the thread
 * ends.
 */
package com.briletix.adfalcon.android.sdk.handler;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.briletix.adfalcon.android.sdk.helper.TrackerHelper;
import com.briletix.adfalcon.android.sdk.nativead.NativeEvent;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.viewability.Viewable;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class VisibilityChecker extends Thread
{

	/**
	 * Poll period in ms. run sleeps a literal 250 too, so both must change together.
	 */
	private static final int CHECK_INTERVAL = 250;

	/**
	 * Cap on run's accumulated sleep time: 15 minutes, which is at most 3600 polls of 250 ms.
	 */
	private static final int MAX_DURATION_MS = 15 * 60 * 1000;

	/**
	 * Held weakly so this thread does not keep the view alive; a collected view reads as not shown
	 * and resets the timer.
	 */
	WeakReference<View> viewRef;

	private AdHost listener;

	/**
	 * Held weakly as well; once the context is collected, getContext returns null and run's loop
	 * stops.
	 */
	WeakReference<Context> contextRef;

	private TrackerHelper handler;

	double minVisibleRatio = 0.5;

	int intervalMillis = 1000;

	/**
	 * Wall-clock start of the current visible stretch in ms; 0 means no stretch has started yet.
	 */
	long firstVisibleTime = 0;

	boolean running = false;

	public VisibilityChecker(AdHost listener)
	{
		// Everything is in one try, so if reading the response fails part way, the remaining
		// fields keep their defaults (ratio 0.5, interval 1000 ms).
		try {
			setListener(listener);
			setContext(listener.getContext());
			setView(listener.getView());


			setHandler(new TrackerHelper(getContext(), listener.getResponse().getTrackerUrls()));

			setMinVisibleRatio(listener.getResponse().getVisibilityConfig().getMinVisibleRatio());
			setIntervalMillis(listener.getResponse().getVisibilityConfig().getIntervalMillis());

		}catch (Exception e){
			DebugLog.logException(e);
		}

	}

	private void setContext(Context context){
		 contextRef=new WeakReference<Context>(context);

	}

	private void setMinVisibleRatio(double val){
		// Capped at 1.0, the whole view, with no lower bound.
		minVisibleRatio=val>1.0?1.0:val;
	}
	private void setIntervalMillis(int val){
		// Capped at 2000 ms; for example, a configured 5000 becomes 2000.
		intervalMillis=val>2000?2000:val;
	}

	private void setView(View view){
		viewRef= new WeakReference<View>(view);
	}


	private void setListener(AdHost listener){
		this.listener = listener;
	}


	@TargetApi(20)
	private boolean isScreenOn2(Context context) throws  Exception {


		boolean screenState = false;

		// On API 20 and up every display is checked, and any display not fully off counts as the
		// screen being on; older versions ask PowerManager instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

			DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenState = true;
				}
			}
		} else {
			screenState = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();

		}
		return screenState;
	}





	/**
	 * Starts the visibility timer on the first call and reports whether the view
	 * has stayed visible longer than the configured interval.
	 * @return true if the view was visible long enough, or the interval is below the check interval
	 * @throws Exception if there is any issue
	 */
	private boolean  shouldSkipCheck() throws Exception{


		try {
			if (getIntervalMillis() < CHECK_INTERVAL) {
				return true;
			}

			long currentTime = Calendar.getInstance().getTimeInMillis();
			long visibleDuration = currentTime - firstVisibleTime;

			// With a 1000 ms interval, the first passing poll records the start time and returns
			// false; later polls pass only once more than 1000 ms have elapsed, so this takes
			// about five or six consecutive passing polls.
			if (firstVisibleTime <= 0) {
				firstVisibleTime = currentTime;
				return false;
			} else if (visibleDuration > getIntervalMillis()) {
				return true;
			} else {
				return false;
			}
		}
		catch (Exception e){
			DebugLog.logException(e);
			return true;
		}
	}



	private Context getContext(){
		return contextRef.get();
	}

	private View getView(){
		return viewRef.get();
	}


	private AdHost getListener(){
		return listener;
	}

	/**
	 * Return the minimum visible percentage requested by user
     */
	private double getMinVisiblePercent(){
		// Converts the ratio to a percent, e.g. 0.5 becomes 50.
		return minVisibleRatio * 100;
	}


	private int getIntervalMillis(){
		return intervalMillis;
	}

	void setHandler(TrackerHelper val){
		 handler = val;
	}

	TrackerHelper getHandler(){
		return handler;
	}

	public boolean  isRunning(){
		return running;
	}

	/**
	 * Tests the location of the view, calculates the visible part of its area on the screen
	 * and compares it with the percentage requested by the user
	 * @return true if the view complies with the user request
	 * @throws Exception if there is any issue
     */
	@SuppressLint("NewApi")
	public boolean isViewVisibleEnough() throws Exception{


		try {
			if (getContext() == null || getView() == null) {
                return false;
            }

			// Thresholds below 20% always count as visible
			if (getMinVisiblePercent() < 20) {
                return true;
            }

			int[] location = new int[2];
			getView().getLocationInWindow(location);
			int x = location[0];
			int y = location[1];
			int width =getView().getWidth();
			int height = getView().getHeight();

			Display display = ((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();

			// Get current size
			int deviceWidth;
			int deviceHeight;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				deviceWidth = size.x;
				deviceHeight = size.y;
			} else {
				deviceWidth = display.getWidth();
				deviceHeight = display.getHeight();
			}


			// A view whose left or top edge lies past the display has no visible area at all.
			if (x > deviceWidth) {
				return false;
			}
			if (y > deviceHeight) {
				return false;
			}

			// Clamping cuts the view rectangle to the display; e.g. y=1700 with height 400 on a
			// 1920-high display gives top 1700 and bottom 1920, so 220 of 400 rows are visible
			// (55%, which passes a 50% threshold).
			int left = clamp(x, deviceWidth);
			int right = clamp(x + width, deviceWidth);
			int top = clamp(y, deviceHeight);
			int bottom = clamp(y + height, deviceHeight);

			double viewArea = width * height;
			double visibleArea = (right - left) * (bottom - top);
			if (!((visibleArea / viewArea ) * 100 >= getMinVisiblePercent())) {
				return false;
			}

			return true;
		}catch (Exception e){
			DebugLog.logException(e);
			return true;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void run() {
		try {
			long totalTime = 0;
			// The loop ends after the time cap, when the context is collected, on success, or on
			// an exception thrown out of a check.
			while (totalTime < MAX_DURATION_MS && getContext() != null) {
				running = true;
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
				totalTime += 250;
				// The three checks run from cheapest to costliest, and each failure clears
				// firstVisibleTime so the interval must be met without a break.
				if (getView() == null || getView().getParent() == null
						|| !getView().isShown()) {
					// Reset the timer while the view is not shown
					firstVisibleTime = 0;
					continue;
				}

				if (!isScreenOn2(getContext())) {
					firstVisibleTime = 0;
					continue;
				}

				if (!isViewVisibleEnough()){
					firstVisibleTime =0;
					continue;
				}

				// Reached only on a poll where every visibility check passed; this call both
				// starts the timer and decides whether the interval is over.
				if (shouldSkipCheck()) {
					// Stop the thread once the ad was visible long enough
					if (getView() instanceof Viewable) {
						((Viewable)getView()).markViewable();
					}

					getHandler().sendTrackers(null, null);
					getListener().notifyNativeEvent(NativeEvent.shown);

				  break;
				}


			}
		}
		catch (Exception e){
			DebugLog.logException(e);

		}
		// Cleared on every way out of the loop: time cap, lost context, success or a caught
		// exception.
		running = false;
		DebugLog.logDebug("VisibilityHandler is stopped");
	}

	@Override
	public void start() {
		try {

			// running is set before the thread starts so isRunning reports true at once; a second
			// start makes Thread throw, and that exception is logged.
			synchronized (this) {
				running = true;
				super.start();
			}
		}
		catch (Exception e){
			DebugLog.logException(e);
		}
	}

	private int clamp(int value, int maxValue) {

		// Keeps value within 0..maxValue.
		if (value < 0) {
			return 0;
		} else if (value > maxValue) {
			return maxValue;
		} else {
			return value;
		}

	}

}
