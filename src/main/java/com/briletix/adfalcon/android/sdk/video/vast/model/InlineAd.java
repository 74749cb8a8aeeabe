/*
 * Builds the in-memory form of an inline ad from a pull-parser stream. parse walks parser events
 * until the closing inline tag and sends each start tag to parseElement. parseElement either
 * stores the tag's trimmed text in a string field or list, or hands the parser to a child model
 * (ViewableImpression, Creatives, VastExtension, Verification) that reads its own element. The
 * constructor creates impressions, errors and extensions as empty lists. Verifications and
 * viewable impressions stay null until the first such element is seen, so callers of those two
 * getters must allow null.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InlineAd extends VastElement {


    private Creatives creatives;

    private ArrayList<String> impressions;
    private ArrayList<String> errors;
    private ArrayList<Verification> verifications;
    private ArrayList<ViewableImpression> viewableImpressions;

    private ArrayList<VastExtension> extensions;

    private String adSystem;
    private String adServingId;
    private String description;

    private String adTitle;
    private String advertiser;

    /**
     * Only three of the five lists are created here. The setters can later replace any of them,
     * including with null, and parseElement handles that by rebuilding the list before adding to
     * it.
     */
    public InlineAd() {
        extensions = new ArrayList<VastExtension>();
        errors = new ArrayList<>();
        impressions = new ArrayList<>();
    }

    /**
     * Creates the list on first use, so getVerifications returns null for an ad that has no
     * Verification elements.
     */
    private void addVerification(Verification verification) {
        if (verifications == null) {
            verifications = new ArrayList<>();
        }
        verifications.add(verification);
    }

    private void addViewableImpression(ViewableImpression viewableImpression) {
        if (viewableImpressions == null) {
            viewableImpressions = new ArrayList<>();
        }
        viewableImpressions.add(viewableImpression);
    }

    public void setImpressions(ArrayList<String> impressions) {
        this.impressions = impressions;
    }

    public void setCreatives(Creatives creatives) {
        this.creatives = creatives;
    }

    public void setErrors(ArrayList<String> errors) {
        this.errors = errors;
    }

    public void setExtensions(ArrayList<VastExtension> extensions) {
        this.extensions = extensions;
    }

    /**
     * Dispatches one start tag by its name, ignoring case. Tags not listed here are skipped, but
     * the loop in parse still steps into their children, so Extension elements inside a wrapper
     * element are still reached. Scalar fields keep the last value seen, and a second creatives
     * element replaces the first Creatives object. nextText reads the element's text and leaves
     * the parser on that element's end tag.
     */
    void parseElement(XmlPullParser parser, String name)
            throws XmlPullParserException, IOException {
        if (name.equalsIgnoreCase("adsystem")) {
            this.setAdSystem(parser.nextText().trim());
        } else if (name.equalsIgnoreCase("adtitle")) {
            this.setAdTitle(parser.nextText().trim());
        } else if (name.equalsIgnoreCase("description")) {
            this.setDescription(parser.nextText().trim());
        } else if (name.equalsIgnoreCase("advertiser")) {
            this.setAdvertiser(parser.nextText().trim());
        } else if (name.equalsIgnoreCase("impression")) {
            // The list can be null only after setImpressions stored null. It is rebuilt here so
            // the add below has a list to work on.
            if (this.getImpressions() == null) {
                this.setImpressions(new ArrayList<String>());
            }
            this.getImpressions().add(parser.nextText().trim());
        } else if (name.equalsIgnoreCase("ViewableImpression")) {
            ViewableImpression viewableImpression = new ViewableImpression();
            viewableImpression.parse(parser);
            addViewableImpression(viewableImpression);
        } else if (name.equalsIgnoreCase("creatives")) {
            this.setCreatives(new Creatives());
            this.getCreatives().parse(parser);
        } else if (name.equalsIgnoreCase("extension")) {
            if (this.getExtensions() == null) {
                this.setExtensions(new ArrayList<VastExtension>());
            }
            VastExtension extension = new VastExtension();
            extension.parse(parser);
            this.getExtensions().add(extension);
        } else if (name.equalsIgnoreCase("error")) {
            if (this.getErrors() == null) {
                this.setErrors(new ArrayList<String>());
            }
            this.getErrors().add(parser.nextText().trim());
        } else if (name.equalsIgnoreCase("Verification")) {
            Verification verification = new Verification();
            verification.parse(parser);
            addVerification(verification);
        } else if (name.equalsIgnoreCase("AdServingId")) {
            this.setAdServingId(parser.nextText().trim());

        }
    }

    public String getAdServingId() {
        return adServingId;
    }

    public void setAdServingId(String adServingId) {
        this.adServingId = adServingId;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public ArrayList<Verification> getVerifications() {
        return verifications;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Creatives getCreatives() {
        return creatives;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<VastExtension> getExtensions() {
        return extensions;
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    public ArrayList<String> getImpressions() {
        return impressions;
    }

    public ArrayList<ViewableImpression> getViewableImpressions() {
        return viewableImpressions;
    }

    /**
     * Calls the superclass parse first, then loops from the parser's current event. It returns on
     * an end tag named inline in any case, or stops at the end of the document, which leaves the
     * parser on that end tag for the caller.
     */
    @Override
    public void parse(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        super.parse(parser);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name == null) {
                        break;
                    }
                    this.parseElement(parser, name);
                    break;
                case XmlPullParser.END_TAG:
                    if (name != null && name.equalsIgnoreCase("inline")) {
                        return;
                    }
                    break;
            }
            // After nextText the parser sits on the element's end tag, so this step moves past it
            // before the next tag is examined.
            event = parser.next();
        }
    }
}
