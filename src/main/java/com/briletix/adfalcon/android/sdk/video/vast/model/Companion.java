/*
 * Models one companion banner from VAST XML. It collects tracking children during parsing and
 * tests its size against the device screen, either as a small banner (fitsScreen) or as a large
 * companion (isLargeEnough). It fires its tracking entries and forwards page-load, load-error and
 * click events to an optional CompanionEventListener. The parent VastResource parser runs on every
 * start tag inside the companion element.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.content.Context;

import com.briletix.adfalcon.android.sdk.DeviceScreen;
import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.manager.VastEvent;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Companion extends VastResource {

	/**
	 * Starts empty, and parsing recreates it if it has been set to null.
	 */
	private ArrayList<ExtensionData> trackings = new ArrayList<ExtensionData>();


	private CompanionEventListener listener;

	/**
	 * Listener exceptions are logged and swallowed, so a failing listener cannot break the
	 * resource's flow.
	 */
	@Override
	protected void handleUrlAction(OpenTarget target, ActionCategory category) {
		try {
			if(this.getListener() != null) {
				this.getListener().onCompanionClick(this, target, category);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	protected void onPageLoaded() {
		try {
			if(this.getListener() != null) {
				this.getListener().onCompanionStart(this);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * A load failure is reported to the listener as the companion's end.
	 */
	@Override
	protected void onLoadError() {
		try {
			if(this.getListener() != null) {
				this.getListener().onCompanionEnd(this);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * The height must be 11 to 90, and the width must not exceed the screen's shorter side in
	 * density units in landscape or its longer side in portrait. The area must be at most 0.15 of
	 * the screen's width times height. Example: on a 1080x1920 screen at density 3, in portrait a
	 * 320x50 companion passes, since 320 ≤ 640 and 16000 ≤ 311040.
	 */
	public boolean fitsScreen(Context context,boolean landScape) {
		DeviceScreen instance = DeviceScreen.getInstance(context);
		float screenSize = instance.getWidth() * instance.getHeight();
		float elementSize = this.getWidth() * this.getHeight();
		if (this.getHeight() <= 90 && this.getHeight() > 10
				&& (landScape?((Math.min(instance.getHeight(), instance.getWidth())/instance.getDensity()) >= this
				.getWidth()):((Math.max(instance.getHeight(), instance.getWidth())/instance.getDensity()) >= this
				.getWidth()))
				&& elementSize <= 0.15 * screenSize) {
			return true;
		}
		return false;
	}

	/**
	 * Fires every tracking entry with the given quartile, position and event, passing 0 as the
	 * last argument.
	 */
	public void trackEvent(Context context,String charQuartile, int position, VastEvent vastEvent) {
		for (ExtensionData trackingUrl : this.getTrackings()) {
			trackingUrl.fire(context, charQuartile, position, vastEvent, 0);
		}
	}

	public void setListener(CompanionEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Example: on a 1080x1920 screen at density 3 in portrait, the width is checked against 640
	 * and the height against 360, so 300x250 passes and 300x400 fails.
	 */
	public boolean isLargeEnough(Context c, boolean landScape) {
		DeviceScreen instance = DeviceScreen.getInstance(c);
		// Zero sized companions are accepted if they have an HTML or iframe resource
		if (this.getWidth() == 0 && this.getHeight() == 0
				&& (this.getHtmlResource() != null ||

				this.getIframeResource() != null)) {
			return true;
		}
		// large companions need a height of at least 250 and must fit the screen
		if (this.getHeight() < 250) {
			return false;
		}
		return ((landScape?(Math.min(instance.getHeight(), instance.getWidth())/instance.getDensity()):(Math.max(instance.getHeight(), instance.getWidth())/instance.getDensity())) >= this
				.getWidth() && (landScape?(Math.max(instance.getHeight(), instance.getWidth())/instance.getDensity())
				:(Math.min(instance.getHeight(), instance.getWidth())/instance.getDensity())) >= this.getHeight());
	}

	public void setTrackings(ArrayList<ExtensionData> trackings) {
		this.trackings = trackings;
	}

	public ArrayList<ExtensionData> getTrackings() {
		return trackings;
	}

	public CompanionEventListener getListener() {
		return listener;
	}

	/**
	 * This is the exact negation of hasResources below.
	 */
	public boolean isEmpty() {
		return this.getHtmlResource() == null && this.getIframeResource() == null && this.getStaticResourceUrl() == null;
	}


	public boolean hasResources() {
		return this.getStaticResourceUrl() != null || this.getIframeResource() != null || this.getHtmlResource() != null;
	}

	/**
	 * Walks the events until the companion end tag or the end of the document. The tracking event
	 * attribute may be null, and its text is trimmed.
	 */
	@Override
	public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (name == null) {
					break;
				} else {
					super.parseElement(parser);
					if (name.equalsIgnoreCase("tracking")) {
						if (this.getTrackings() == null) {
							this.setTrackings(new ArrayList<ExtensionData>());
						}
						ExtensionData trackingElement = new ExtensionData();
						trackingElement.setEvent(parser.getAttributeValue(null,
								"event"));
						// nextText leaves the parser on the tracking end tag, so the following
						// next() moves past it.
						trackingElement.setValue(parser.nextText().trim());
						this.getTrackings().add(trackingElement);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (name != null && name.equalsIgnoreCase("companion")) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}
	}
}
