/*
 * Reads the texts of the Viewable, NotViewable and ViewUndetermined children of a
 * ViewableImpression element, after running the VastElement parser on it. Each field stays null if
 * its child is absent, and a repeated child overwrites the earlier value.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewableImpression extends VastElement {

	private String viewable = null;
	private String notViewable = null;
	private String viewUndetermined = null;

	private void setNotViewable(String notViewable) {
		this.notViewable = notViewable;
	}
    private void setViewUndetermined(String viewUndetermined) {
        this.viewUndetermined = viewUndetermined;
    }
    private void setViewable(String viewable) {
        this.viewable = viewable;
    }

	public String getNotViewable() {
		return notViewable;
	}

	public String getViewUndetermined() {
		return viewUndetermined;
	}
    public String getViewable() {
		return viewable;
	}

	@Override
	public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The base parse runs once, before the loop reads the parser's current event.
		super.parseElement(parser);

        int eventType = parser.getEventType();
        String name = null;
        loop:
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name != null) {
                        if (name.equalsIgnoreCase("Viewable")) {
                            // nextText leaves the parser on the child's end tag, which the END_TAG
                            // branch ignores because its name differs.
                            this.setViewable(parser.nextText().trim());
                        } else if (name.equalsIgnoreCase("NotViewable")) {
                            this.setNotViewable(parser.nextText().trim());
                        } else if (name.equalsIgnoreCase("ViewUndetermined")) {
                            this.setViewUndetermined(parser.nextText().trim());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (name != null) {
                        if (name.equalsIgnoreCase("ViewableImpression")) {
                            // Only the ViewableImpression end tag stops the loop early; reaching
                            // the end of the document also ends it, keeping whatever was read.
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
