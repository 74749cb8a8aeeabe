/*
 * Parses the root VAST element into a version string, a list of ads and a list of error texts.
 * parseElement moves to the first tag, requires it to be VAST and reads its version. parseAds then
 * walks the events, handing each ad start tag to a new VastAd and collecting Error texts, until
 * the VAST end tag or the end of the document. getMaxSequence reports the largest sequence among
 * the parsed ads.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastDocument extends VastElement {

    private ArrayList<VastAd> ads = new ArrayList<VastAd>();
    private ArrayList<String> errors = new ArrayList<String>();

    private String version;

    private void parseAds(XmlPullParser parser) throws IOException, XmlPullParserException {
        super.parseElement(parser);
        // Replaces the ad list so a repeated parse does not add to earlier results; the error list
        // is not reset here.
        setAds(new ArrayList<VastAd>());
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name != null) {
                        if (name.equalsIgnoreCase("ad")) {
                            VastAd ad = new VastAd();
                            // The loop's next() continues from wherever ad.parseElement leaves the
                            // parser.
                            ad.parseElement(parser);
                            getAds().add(ad);
                        } else if (name != null && name.equalsIgnoreCase("Error")) {
                            if (getErrors() == null) {
                                this.setErrors(new ArrayList<String>());
                            }
                            getErrors().add(parser.nextText().trim());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name != null) {
                        if (name.equalsIgnoreCase("VAST")) {
                            // Returning here leaves the parser on the VAST end tag.
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
    }

    public void setAds(ArrayList<VastAd> ads) {
        this.ads = ads;
    }


    public void setErrors(ArrayList<String> errors) {
        this.errors = errors;
    }


    public ArrayList<VastAd> getAds() {
        return ads;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public void setVersion(String sVersion) {
        this.version = sVersion;
    }

    /**
     * Get maximum sequence value
     */
    int getMaxSequence() {
        // Starts at 0, so a null or empty ad list, or ads whose sequences are all 0 or below,
        // yields 0; sequences 2, 5 and 3 give 5.
        int iMax = 0;
        if ((getAds()!=null) && (getAds().size()!=0)) {
            for (VastAd ad : getAds()) {
                if (ad.getSequence() > iMax) {
                    iMax = ad.getSequence();
                }
            }
        }
        return iMax;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void parseElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextTag skips whitespace to the first tag, and require throws XmlPullParserException
        // unless it is a VAST start tag.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        setVersion(parser.getAttributeValue(null, "version"));
        parseAds(parser);
    }
}
