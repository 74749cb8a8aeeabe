/*
 * Holds the registry, value and element text of a universal ad id read from the current start tag;
 * each field keeps its default string when its attribute is missing.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UniversalAdId extends VastElement {
    private String idRegistry = "unkown";
    private String idValue = "unkown";
    public String getIdValue() {
        return idValue;
    }
    private String idText = "unkown";

    public String getIdRegistry() {
        return idRegistry;
    }
    public String getIdText() {
        return idText;
    }

    @Override
    public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String registry = parser.getAttributeValue(null, "idRegistry");
        if (registry != null) {
            idRegistry = registry;
        }
        String value = parser.getAttributeValue(null, "idValue");
        if (value != null) {
            idValue = value;
        }
        // nextText reads the element's text and leaves the parser on its end tag; the text is
        // trimmed.
        idText = parser.nextText().trim();
    }
}
