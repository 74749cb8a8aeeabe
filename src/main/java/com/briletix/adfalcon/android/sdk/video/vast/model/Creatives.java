/*
 * Collects the creatives of an ad while parsing and reports the largest sequence number among
 * them.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Creatives extends VastElement {
	private ArrayList<VastCreative> creatives = new ArrayList<VastCreative>();

	public void setCreatives(ArrayList<VastCreative> creatives) {
		this.creatives = creatives;
	}

	public ArrayList<VastCreative> getCreatives() {
		return creatives;
	}

	/**
	 * Returns 0 for a null or empty list, and also when no sequence is positive. Example:
	 * sequences 1, 3 and 2 give 3.
	 */
	public int getMaxSequence() {
		if (this.getCreatives() == null || this.getCreatives().size() == 0) {
			return 0;
		}
		int maxSequence = 0;
		Iterator<VastCreative> iterator = this.getCreatives().iterator();
		while (iterator.hasNext()) {
			VastCreative creative = iterator.next();
			if (creative.getSequence() > maxSequence) {
				maxSequence = creative.getSequence();
			}
		}
		return maxSequence;
	}

	/**
	 * Every named start tag is parsed as a VastCreative, which reads its own subtree. The loop
	 * ends at the creatives end tag.
	 */
	@Override
	public void parseElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		super.parseElement(parser);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (name == null) {
					break;
				} else if (name != null) {
					if (this.getCreatives() == null) {
						this.setCreatives(new ArrayList<VastCreative>());
					}
					VastCreative creative = new VastCreative();
					creative.parseElement(parser);
					this.getCreatives().add(creative);
				}
				break;
			case XmlPullParser.END_TAG:
				if (name != null && name.equalsIgnoreCase("creatives")) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}
	}
}
