/*
 * Collects the children of a moatParams element into a map from tag name to trimmed text. Each
 * parse starts a fresh map and stops at the closing moatParams tag.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MoatParams extends VastElement {

    private HashMap<String, String> params;

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.setParams(new HashMap<String, String>());
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name == null) {
                        break;
                    }
                    // The container's own start tag holds no value, so it is skipped rather than
                    // stored as a key.
                    if (name.equalsIgnoreCase("moatParams")) {
                        break;
                    }
                    super.parse(parser);
                    // Keys keep the tag's original case, and a repeated tag name overwrites the
                    // earlier value.
                    this.getParams().put(name, parser.nextText().trim());

                    break;
                case XmlPullParser.END_TAG:
                    if (name != null && name.equalsIgnoreCase("moatParams")) {
                        return;
                    }
                    break;
            }
            event = parser.next();
        }

    }
}
