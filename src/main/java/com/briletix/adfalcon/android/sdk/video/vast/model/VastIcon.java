/*
 * Models an icon element. It reads position, timing, program and size attributes from the icon tag
 * and collects icon view tracking URLs. Every child tag also goes through the VastResource parser,
 * which picks up resources and click data. The web view hooks are empty, so an icon shown through
 * loadWebView ignores page-loaded, load-error and URL-action callbacks.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastIcon extends VastResource {


    /**
     * Position, duration, offset and program keep the raw attribute strings and are null when the
     * attribute is absent.
     */
    private String xPosition;
    private String duration;
    private String offset, program;
    /**
     * Shadow the superclass size. Through the overridden getters and setters below, VastResource's
     * parsing, fallback sizing and markup read and write these fields.
     */
    private int width, height;
    private String yPosition;
    /**
     * Starts empty; parseElement recreates it if setIconViewTrackings left it null.
     */
    private ArrayList<String> iconViewTrackings = new ArrayList<>();

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Left empty, like the two hooks after it, so these VastResource web view callbacks have no
     * effect for an icon.
     */
    @Override
    protected void onPageLoaded() {

    }

    @Override
    protected void onLoadError() {

    }

    @Override
    protected void handleUrlAction(OpenTarget actionOpenTarget, ActionCategory category) {

    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    public String getXPosition() {
        return this.xPosition;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setIconViewTrackings(ArrayList<String> iconViewTrackings) {
        this.iconViewTrackings = iconViewTrackings;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setXPosition(String xPosition) {
        this.xPosition = xPosition;
    }

    public String getOffset() {
        return this.offset;
    }

    public void setYPosition(String yPosition) {
        this.yPosition = yPosition;
    }

    public String getProgram() {
        return this.program;
    }

    public ArrayList<String> getIconViewTrackings() {
        return this.iconViewTrackings;
    }

    public String getYPosition() {
        return this.yPosition;
    }


    @Override
    public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            String blank = null;
            String tagName = parser.getName();
            switch (eventType) {

                case XmlPullParser.START_TAG:

                    if (tagName != null) {

                        // Runs for every child start tag, so icon click data is matched by the
                        // superclass's substring tests: 'IconClickTracking' contains
                        // 'clicktracking'. When that call reads text with nextText, the parser
                        // moves to the child's end tag, which this loop then steps past.
                        super.parseElement(parser);

                        // The icon tag's width and height also reach the superclass call above,
                        // whose fallback branch reads them; reading them again here gives the same
                        // values.
                        if (tagName.equalsIgnoreCase("icon")) {

                            String height = parser.getAttributeValue(blank, "height");
                            String width = parser.getAttributeValue(blank, "width");

                            // An absent size attribute keeps the previous value, which is 0 by
                            // default.
                            if (height != null) {

                                this.setHeight(ActivityUtil.parseInt(height));
                            }

                            if (width != null) {

                                this.setWidth(ActivityUtil.parseInt(width));

                            }

                            this.setProgram(parser.getAttributeValue(blank, "program"));
                            this.setXPosition(parser.getAttributeValue(blank, "xPosition"));
                            this.setYPosition(parser.getAttributeValue(blank, "yPosition"));
                            this.setDuration(parser.getAttributeValue(blank, "duration"));
                            this.setOffset(parser.getAttributeValue(blank, "offset"));
                        } else if (tagName.equalsIgnoreCase("iconviewtracking")) {

                            if (this.getIconViewTrackings() == null) {

                                this.setIconViewTrackings(new ArrayList<String>());
                            }
                            // Each iconviewtracking element adds one trimmed URL, in document
                            // order.
                            this.getIconViewTrackings().add(parser.nextText().trim());
                        }

                    }

                    break;
                case XmlPullParser.END_TAG:

                    if (tagName != null) {
                        // Ends at the icon end tag. The loop starts from the current event, so the
                        // caller must place the parser on or inside the icon.
                        if (tagName.equalsIgnoreCase("icon")) {
                            return;
                        }
                    }

                    break;
            }

            eventType = parser.next();
        }
    }
}
