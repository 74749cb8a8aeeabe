/*
 * Turns taps on an ad view into ad actions: onClick applies the host's double-click guard,
 * handleClick checks visibility and beacon state, then either hands a custom action to the native
 * listener or opens the action URL, with its fallback, through UrlActionHandler. A successful open
 * or a handled custom action fires the response's tracking URLs. All state it reads comes from the
 * AdHost, which must already hold a response with an ad action when a click arrives.
 */
package com.briletix.adfalcon.android.sdk.handler;

import android.view.View;
import android.widget.Toast;

import com.briletix.adfalcon.android.sdk.ADFBrowser;
import com.briletix.adfalcon.android.sdk.AdContentView;
import com.briletix.adfalcon.android.sdk.AdController;
import com.briletix.adfalcon.android.sdk.AdLogger;
import com.briletix.adfalcon.android.sdk.helper.TrackerHelper;
import com.briletix.adfalcon.android.sdk.nativead.NativeEvent;
import com.briletix.adfalcon.android.sdk.response.Beacon;
import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionListener;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionRequest;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class AdClickHandler implements View.OnClickListener {
	private AdHost host;
	/**
	 * Counts every handleClick call, visible or not; from the second call on, unsent beacons no
	 * longer block the action.
	 */
	private int clickCount = 0;
	private String userAgent;
	/**
	 * Starts at zero, so under the double-click guard the first tap gives a huge time difference
	 * and is dropped.
	 */
	private long lastClickTime;
	/**
	 * Held weakly, so the controller is passed to ADFBrowser only while it is still reachable.
	 */
	private WeakReference<AdController> adViewRef;

	public AdClickHandler(AdHost host) {
		this.host = host;
		// The user agent is read from the settings of a new AdContentView built on the host's
		// context and is later sent with tracking requests.
		setUserAgent(new AdContentView(host.getContext()).getSettings().getUserAgentString());
	}

	private String getUserAgent() {
		return userAgent;
	}

	private boolean tryOpenUrl(String urlString) {
		try {
			// In-app browser or media player openings report the out-of-app display action before
			// the clicked event; any other target reports clicked first, then leave-application.
			UrlActionListener urlActionListener = new UrlActionListener() {
				@Override
				public void onActionHandled(OpenTarget target, ActionCategory category) {
					try {
						if (target == OpenTarget.IN_APP && (category == ActionCategory.BROWSER || category == ActionCategory.MEDIA_PLAYER)) {
							getHost().notifyDisplayAction(AdController.AdViewAction.DISPLAY_ACTION_OUT_APP);
							getHost().notifyNativeEvent(NativeEvent.clicked);
						} else {
							getHost().notifyNativeEvent(NativeEvent.clicked);
							getHost().notifyDisplayAction(AdController.AdViewAction.LEAVE_APPLICATION_ACTION);
						}

					} catch (Exception ex) {
						DebugLog.logException(ex);
					}
				}

				@Override
				public void onActionFailed() {
				}
			};
			UrlActionHandler urlActionHandler = new UrlActionHandler();
			// adWillLeaveApplication is false, the SDK browser is requested unless the rich media
			// asks for an external browser, and no parent WebView is given.
			UrlActionRequest urlActionRequest = new UrlActionRequest(urlString, getHost().getContext(), false,
					!getHost().getResponse().getRichMedia().isExternalBrowser(), urlActionListener, null);
			boolean value = urlActionHandler.dispatchAction(urlActionRequest);
			if (value) {
				// Only after a successful open are the controller and native listener stored in
				// ADFBrowser's static fields.
				if (adViewRef != null && adViewRef.get() != null) {
					ADFBrowser.adController = adViewRef.get();
				}
				if (getHost().getNativeAdListener() != null) {
					ADFBrowser.nativeAdListener = getHost().getNativeAdListener();
				}
			}
			return value;
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return false;
	}

	private void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public AdClickHandler(AdHost host, AdController adController) {
		this.host = host;
		setUserAgent(new AdContentView(host.getContext()).getSettings().getUserAgentString());
		adViewRef = new WeakReference<AdController>(adController);
	}

	/**
	 * True when the response has no beacons or every beacon reports sent; an empty beacon list
	 * also passes.
	 */
	private boolean areViewabilityChecksPassed() throws Exception {
		if (getHost().getResponse().getBeacons() != null) {
			for (Beacon ab : getHost().getResponse().getBeacons().getAll())
				if (ab.isSent() == false)
					return false;

		}
		return true;
	}

	private String getActionType() {
		return getHost().getResponse().getAdAction().getType();
	}

	private void handleClick() {
		try {
			clickCount++;
			if (getHost().isAdVisible()) {
				boolean isVisiblilityChecksPassed = false;
				isVisiblilityChecksPassed = areViewabilityChecksPassed();
				// Example: first visible tap with an unsent beacon is logged and dropped; a second
				// tap (clickCount 2) proceeds regardless.
				if (isVisiblilityChecksPassed || clickCount >= 2) {
					String actionType = getActionType();
					if (actionType.equalsIgnoreCase("custom")) {
						if (getHost().getNativeAdListener() != null) {
							String actionValue = getHost().getResponse().getAdAction().getData();
							DebugLog.logDebug("Open Ad Action, type: " + actionType + ", data: " + actionValue);
							boolean value = getHost().getNativeAdListener().handleCustomAction(actionValue);
							// Tracking fires only when the listener reports the action handled,
							// but the out-of-app and clicked notifications below are sent either
							// way, even with no listener.
							if (value) {
								fireTrackingEvents();
							}
						} else {
							DebugLog.logInfo("You did not implement ADFNativeAdListener to handle custom action");
						}
						getHost().notifyDisplayAction(AdController.AdViewAction.DISPLAY_ACTION_OUT_APP);
						getHost().notifyNativeEvent(NativeEvent.clicked);
					} else {
						openAdAction();
					}
				} else
					DebugLog.logError("You cannot perform an action, if the ad is invisible or the beacon has not been called yet");
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public void fireTrackingEvents() {
		try {
			// Nothing is sent when there is no ad action or its tracking list is empty.
			if (getHost().getResponse().adAction != null && getHost().getResponse().adAction.getTrackingUrls().size() > 0) {
				TrackerHelper trackerHelper = new TrackerHelper(getHost().getResponse().adAction.getTrackingUrls(), getUserAgent());
				trackerHelper.sendTrackers(null, null);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public void setHost(AdHost host) {
		this.host = host;
	}

	public AdHost getHost() {
		return this.host;
	}

	public void openAdAction() throws Exception {
		String actionType = "";
		actionType = getActionType();
		String actionValue = getHost().getResponse().getAdAction().getUrl();
		String actionValueFallbackUrl = getHost().getResponse().getAdAction().getFallbackUrl();
		DebugLog.logWarning("Open Ad Action, type: " + actionType + ", url: " + actionValue + ", fallback: " + actionValueFallbackUrl);
		// The fallback URL is tried only when the main URL fails and a fallback exists; tracking
		// fires once if either opens, otherwise the user sees a toast.
		boolean value = tryOpenUrl(actionValue);
		if (!value) {
			if (actionValueFallbackUrl != null)
				value = tryOpenUrl(actionValueFallbackUrl);
		}
		if (value) {
			fireTrackingEvents();
		} else {
			Toast.makeText(getHost().getContext(), "Sorry, your device does not support this action", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		try {
			if (getHost().isDoubleClickGuarded()) {
				// only clicks following the previous one within 500 ms are handled
				long clickTime = Calendar.getInstance().getTimeInMillis();
				long timeDifference = clickTime - lastClickTime;
				lastClickTime = clickTime;
				if (timeDifference < 500) {
					handleClick();
				}
			} else {
				handleClick();
			}
		} catch (Exception ex) {
			AdLogger.error("ADFClickHandler->onViewabilityClick->" + ex.toString());
		}
	}
}
