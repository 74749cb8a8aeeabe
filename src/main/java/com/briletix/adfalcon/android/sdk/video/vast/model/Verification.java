/*
 * Models one verification entry: the vendor attribute, a JavaScriptResource, a parameters string,
 * tracking events and viewable impressions, filled by parse until the closing Verification tag.
 * Tracking and JavaScriptResource entries are built directly from their tags, while
 * ViewableImpression parses its own element.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Verification extends VastElement {

    private String vendor;
    private JavaScriptResource javaScriptResource;
    private String verificationParameters;
    private ArrayList<ExtensionData> trackingEvents;
    private ArrayList<ViewableImpression> viewableImpressions;

    /**
     * Tracking events start as an empty list, and getTrackingEvents recreates the list if it is
     * null, so that getter never returns null. getViewableImpressions does return null when no
     * such element was parsed.
     */
    public Verification() {
        trackingEvents = new ArrayList<>();
    }

    private void addViewableImpression(ViewableImpression viewableImpression) {
        if (viewableImpressions == null) {
            viewableImpressions = new ArrayList<>();
        }
        viewableImpressions.add(viewableImpression);
    }

    private void setVendor(String vendor) {
        this.vendor = vendor;
    }

    private void setVerificationParameters(String verificationParameters) {
        this.verificationParameters = verificationParameters;
    }

    public JavaScriptResource getJavaScriptResource() {
        return javaScriptResource;
    }

    public ArrayList<ExtensionData> getTrackingEvents() {
        if (trackingEvents == null) {
            trackingEvents = new ArrayList<>();
        }
        return trackingEvents;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }

    public ArrayList<ViewableImpression> getViewableImpressions() {
        return viewableImpressions;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        super.parse(parser);

        // Read before the loop advances, so parse must begin on the Verification start tag for the
        // vendor to be taken from it.
        this.setVendor(parser.getAttributeValue(null, "vendor"));

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name == null) {
                        break;
                    }
                    if (name.equalsIgnoreCase("JavaScriptResource")) {
                        // A later JavaScriptResource tag replaces the earlier one. apiFramework is
                        // read before nextText because nextText moves the parser to the end tag.
                        javaScriptResource = new JavaScriptResource();
                        getJavaScriptResource().setApiFramework(parser.getAttributeValue(null, "apiFramework"));
                        getJavaScriptResource().setContent(parser.nextText().trim());
                    } else if (name.equalsIgnoreCase("Tracking")) {
                        // Unlike the tracking entries built in Linear, no offset attribute is read
                        // here.
                        ExtensionData data = new ExtensionData();
                        data.setEvent(parser.getAttributeValue(null, "event"));
                        data.setUrl(parser.nextText().trim());
                        this.getTrackingEvents().add(data);
                    } else if (name.equalsIgnoreCase("VerificationParameters")) {
                        this.setVerificationParameters(parser.nextText().trim());
                    } else if (name.equalsIgnoreCase("ViewableImpression")) {
                        ViewableImpression viewableImpression = new ViewableImpression();
                        viewableImpression.parse(parser);
                        addViewableImpression(viewableImpression);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (name != null && name.equalsIgnoreCase("Verification")) {
                        return;
                    }
                    break;

            }
            event = parser.next();
        }
    }
}
