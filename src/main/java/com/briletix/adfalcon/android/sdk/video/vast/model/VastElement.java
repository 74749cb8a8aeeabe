/*
 * Base for parsed VAST nodes. It reads the optional id and sequence attributes and converts
 * hh:mm:ss duration strings to seconds.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.briletix.adfalcon.android.sdk.util.ActivityUtil;

public abstract class VastElement {
	private String id;
	/**
	 * Stays 0 when the sequence attribute is absent.
	 */
	private int sequence;

	/**
	 * Example: "01:02:03" gives 3 + 120 + 3600 = 3723. A null or empty string, fewer than three
	 * parts, or a parse exception gives 0, and extra parts are ignored.
	 */
	public int parseDuration(String someTime) {
		int duration = 0;
		if (someTime != null && someTime.length() != 0) {
			try {
				String[] components = someTime.split(":");
				int hours = ActivityUtil.parseInt(components[0]);
				int minutes = ActivityUtil.parseInt(components[1]);
				int seconds = ActivityUtil.parseInt(components[2]);
				duration = seconds + 60 * minutes + 60 * 60 * hours;
			} catch (Exception e) {
				// malformed durations count as 0
			}
		}
		return duration;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Subclasses call this first, while the parser is still on the start tag. Attributes that are
	 * absent leave the earlier values unchanged.
	 */
	public void parseElement(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String id = parser.getAttributeValue(null, "id");
		if (id != null) {
			this.setId(id);
		}
		String sequence = parser.getAttributeValue(null, "sequence");
		if (sequence != null) {
			this.setSequence(ActivityUtil.parseInt(sequence));
		}
	}

	public String getId() {
		return id;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
