/*
 * Holds a creative's companions in document order and returns the first one that passes
 * Companion.fitsScreen or Companion.isLargeEnough for the given orientation. When several match,
 * the order in the XML decides which one is used.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAds extends VastElement {

	private ArrayList<Companion> companions = new ArrayList<Companion>();

	/**
	 * Returns null when the list is null or empty, or when no companion fits.
	 */
	public Companion findFittingCompanion(Context c, boolean landScape) {
		if (companions == null || companions.size() == 0) {
			return null;
		}
		Iterator<Companion> iterator = companions.iterator();
		while (iterator.hasNext()) {
			Companion companion = iterator.next();
			if (companion.fitsScreen(c, landScape)) {
				return companion;
			}
		}
		return null;
	}

	public void setCompanions(ArrayList<Companion> companions) {
		this.companions = companions;
	}

	public Companion findLargeCompanion(Context c, boolean landScape) {
		if (companions == null || companions.size() == 0) {
			return null;
		}
		Iterator<Companion> iterator = companions.iterator();
		while (iterator.hasNext()) {
			Companion companion = iterator.next();
			if (companion.isLargeEnough(c, landScape)) {
				return companion;
			}
		}
		return null;
	}

	public ArrayList<Companion> getCompanions() {
		return companions;
	}

	/**
	 * Each companion start tag is handed to Companion.parseElement, which reads up to its own end
	 * tag. The loop stops at the companionads end tag.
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
				} else if (name.equalsIgnoreCase("companion")) {
					if (this.getCompanions() == null) {
						this.setCompanions(new ArrayList<Companion>());
					}
					Companion element = new Companion();
					element.parseElement(parser);
					this.getCompanions().add(element);
				}
				break;
			case XmlPullParser.END_TAG:
				if (name != null && name.equalsIgnoreCase("companionads")) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}
	}
}
