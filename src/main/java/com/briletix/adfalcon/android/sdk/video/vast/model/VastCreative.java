/*
 * Reads one creative element from a pull parser into this model. The creative tag supplies the
 * AdID and apiFramework attributes. Its linear, companion-ads, universal-ad-id and extension
 * children are each handed to a fresh model object, which parses its own subtree. That child's
 * parse returns on its own end tag, and this loop then steps past it. Parsing starts from the
 * parser's current event and ends at the creative end tag, so the caller must place the parser on
 * or inside that creative.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastCreative extends VastElement {

    private CompanionAds companionAds;
    private Linear linear;
    private String apiFramework;
    private UniversalAdId universalAdId;
    private String adId;
    /**
     * Starts empty, so a creative without extensions reports an empty list. setExtensions can
     * still set it to null, which parseElement checks for.
     */
    private ArrayList<VastExtension> extensions = new ArrayList<>();

    public CompanionAds getCompanionAds() {
        return this.companionAds;
    }

    public void setCompanionAds(CompanionAds companionAds) {
        this.companionAds = companionAds;
    }

    public void setLinear(Linear linear) {
        this.linear = linear;
    }

    public void setUniversalAdId(UniversalAdId universalAdId) {
        this.universalAdId = universalAdId;
    }

    public void setExtensions(ArrayList<VastExtension> extensions) {
        this.extensions = extensions;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return this.adId;
    }

    public String getApiFramework() {
        return this.apiFramework;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public ArrayList<VastExtension> getExtensions() {
        return this.extensions;
    }

    public Linear getLinear() {
        return this.linear;
    }

    public UniversalAdId getUniversalAdId() {
        return this.universalAdId;
    }

    @Override
    public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {


        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            String tagName = parser.getName();

            String blank = null;

            switch (eventType) {

                case XmlPullParser.START_TAG:

                    // Start tags not named below are ignored, but their children are still visited
                    // by this loop.
                    if (tagName != null) {

                        if (tagName.equalsIgnoreCase("creative")) {

                            super.parseElement(parser);

                            // Only the creative tag itself carries these attributes. Passing the
                            // null blank as namespace looks each one up by plain name, and an
                            // absent attribute is stored as null.
                            this.setAdId(parser.getAttributeValue(blank, "AdID"));
                            this.setApiFramework(parser.getAttributeValue(blank, "apiFramework"));

                        } else if (tagName.equalsIgnoreCase("linear")) {

                            // A later linear or companion-ads element replaces the earlier one, so
                            // only the last of each is kept.
                            this.setLinear(new Linear());
                            this.getLinear().parseElement(parser);

                        } else if (tagName.equalsIgnoreCase("companionads")) {
                            this.setCompanionAds(new CompanionAds());
                            this.getCompanionAds().parseElement(parser);
                        } else if (tagName.equalsIgnoreCase("creativeextension")
                                || tagName.equalsIgnoreCase("extension")) {

                            // Guards against a null list left by setExtensions. Each extension or
                            // creativeextension tag becomes one VastExtension, appended in
                            // document order.
                            if (this.getExtensions() == null) {

                                this.setExtensions(new ArrayList<VastExtension>());
                            }
                            VastExtension ex = new VastExtension();
                            ex.parseElement(parser);
                            this.getExtensions().add(ex);
                        } else if (tagName.equalsIgnoreCase("UniversalAdId")) {
                            this.setUniversalAdId(new UniversalAdId());
                            this.getUniversalAdId().parseElement(parser);
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:

                    if (tagName != null) {

                        if (tagName.equalsIgnoreCase("creative")) {
                            // Returning leaves the parser on the creative end tag, which the
                            // caller advances past.
                            return;
                        }
                    }

                    break;
            }

            eventType = parser.next();
        }


    }
}
