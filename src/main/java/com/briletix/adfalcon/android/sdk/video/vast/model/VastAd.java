/*
 * Parses one ad element and stores an inline ad or a wrapper, depending on which child element
 * appears. If both appear, each is kept in its own field.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastAd extends VastElement implements Serializable {
	private InlineAd inline;

	private VastWrapper wrapper;

	public void setInline(InlineAd inline) {
		this.inline = inline;
	}

	public InlineAd getInline() {
		return inline;
	}

	public VastWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(VastWrapper wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Parsing stops at the ad end tag or at the end of the document.
	 */
	@Override
	public void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		super.parseElement(parser);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (name != null && name.equalsIgnoreCase("inline")) {
					setInline(new InlineAd());
					getInline().parseElement(parser);
				} else if (name != null && name.equalsIgnoreCase("wrapper")) {
					setWrapper(new VastWrapper());
					getWrapper().parseElement(parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("ad"))
					return;
				break;
			}
			eventType = parser.next();
		}
	}
}
