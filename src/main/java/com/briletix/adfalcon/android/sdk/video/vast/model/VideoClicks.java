/*
 * Turns a click resource into listener events and a fallback button. Each of the three resource
 * hooks forwards to the VastInteractionListener, if one is set, and logs any exception instead of
 * rethrowing it. copyFrom clones another instance's call-to-action text, size, type and static
 * url, then builds button HTML when there is no static url. parseElement reads the CTA text while
 * passing every start tag to the VastResource parser.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class VideoClicks extends VastResource {

	private VastInteractionListener listener;
	private String cta;

	@Override
	protected void handleUrlAction(OpenTarget usingOpenTarget, ActionCategory category) {
		// Catching here keeps an exception thrown by the listener from leaving this method.
		try {
			if (getListener() != null) {
				getListener().onButtonClicked(this, usingOpenTarget, category);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	protected void onPageLoaded() {
		try {
			if (getListener() != null) {
				getListener().onButtonPressed(this);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	protected void onLoadError() {
		try {
			if (getListener() != null) {
				getListener().onButtonReleased(this);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public void setCta(String cta) {
		this.cta = cta;
	}

	public String buildMarkup() {
		return cta;
	}

	public void copyFrom(VideoClicks other) {
		setCta(other.buildMarkup());
		setWidth(other.getWidth());
		setHeight(other.getHeight());
		setCreativeType(other.getCreativeType());
		setStaticResourceUrl(other.getStaticResourceUrl());

		// A zero width or height replaces both with 120 by 30, so 0 by 50 becomes 120 by 30.
		if (getWidth() == 0 || getHeight() == 0) {
			setWidth(120);
			setHeight(30);
		}
		
		if (getStaticResourceUrl() == null) {
			// Formats with the default locale; the CTA text becomes the button label, and a null
			// CTA prints as the word null.
			setHtmlResource(String.format(Locale.getDefault(), "<button type=\"button\" style=\"width:%dpx;height:%dpx;\">%s</button>",
							getWidth(),
							getHeight(),
							buildMarkup()));
		} else {
			// With a static url present, any HTML resource copied or set earlier is cleared.
			setHtmlResource(null);
		}
	}

	public void setListener(VastInteractionListener listener) {
		this.listener = listener;
	}

	public VastInteractionListener getListener() {
		return listener;
	}

    @Override
    public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        String name = null;
        loop:
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name != null) {
                        // Every start tag, cta included, is first offered to the VastResource
                        // parser, then the CTA text is read untrimmed.
                        super.parseElement(parser);
                        if (name.equalsIgnoreCase("cta")) {
                            setCta(parser.nextText());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (name != null) {
                        // Either end tag name ends the loop, so the same parser serves VideoClicks
                        // and CustomVideoClicks elements.
                        if (name.equalsIgnoreCase("videoclicks") || name.equalsIgnoreCase("CustomVideoClicks")) {
                            break loop;
                        }
                    }
                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }
    }
}
