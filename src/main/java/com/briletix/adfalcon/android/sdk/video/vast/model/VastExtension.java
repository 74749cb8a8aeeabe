/*
 * Parses one extension or creativeextension element into typed fields, using the element's type
 * attribute to decide what to read. The type comes from the opening tag, and each later child
 * start tag is matched against it. For AdVerifications, Verification children are collected into a
 * list. For the type flagged by isAdFalcon, ad-choices icon, reward item, end-card duration,
 * custom video clicks and MoatParams children are each parsed by their own model. For any other
 * type, only a tracking child is read. Parsing starts at the parser's current event and returns at
 * the first extension or creativeextension end tag.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastExtension extends VastElement {

    /**
     * Null until the first Verification child is parsed, so extensions without one report null.
     */
    private List<Verification> verifications;
    private VastIcon customAdChoicesIcon;
    private ExtensionData tracking;
    private VideoClicks customVideoClicks;
    /**
     * Stays 0 unless an endcardduration child is parsed.
     */
    private int endCardDuration;
    private RewardItem rewardItem;
    private MoatParams moatParams;
    private String type;

    public void setType(String type) {
        this.type = type;
    }

    public void setCustomAdChoicesIcon(VastIcon customAdChoicesIcon) {
        this.customAdChoicesIcon = customAdChoicesIcon;
    }

    public void setMoatParams(MoatParams moatParams) {
        this.moatParams = moatParams;
    }

    public void setRewardItem(RewardItem rewardItem) {
        this.rewardItem = rewardItem;
    }

    public void setTracking(ExtensionData extensionData) {
        this.tracking = extensionData;
    }

    public void setVerifications(List<Verification> verifications) {
        this.verifications = verifications;
    }

    public void setCustomVideoClicks(VideoClicks customVideoClicks) {
        this.customVideoClicks = customVideoClicks;
    }

    public void setEndCardDuration(int endCardDuration) {
        this.endCardDuration = endCardDuration;
    }

    public List<Verification> getVerifications() {
        return this.verifications;
    }

    public VastIcon getCustomAdChoicesIcon() {
        return this.customAdChoicesIcon;
    }

    public ExtensionData getTracking() {
        return this.tracking;
    }

    public VideoClicks getCustomVideoClicks() {
        return this.customVideoClicks;
    }

    public MoatParams getMoatParams() {
        return this.moatParams;
    }

    public int getEndCardDuration() {
        return this.endCardDuration;
    }

    public RewardItem getRewardItem() {
        return this.rewardItem;
    }

    public String getType() {
        return this.type;
    }


    @Override
    public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Runs before getEventType, so the loop starts from wherever the superclass parse leaves
        // the parser.
        super.parseElement(parser);

        int eventType = parser.getEventType();

        // Records that a customAdChoices start tag has been seen. It is never cleared within this
        // call, so any later icon tag in the same extension is taken as the ad-choices icon, and
        // the last one wins.
        String customAdChoicesTag = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            String tagName = parser.getName();

            switch (eventType) {

                case XmlPullParser.START_TAG:

                    if (tagName != null) {
                        Log.d("VAST", "Extension, name=" + tagName + ", type=" + this.getType());
                        // Both flags are recomputed for each tag from the type read so far. The
                        // type set by the opening tag therefore decides how all of its children
                        // are read.
                        boolean isAdVerifications = this.getType() != null &&
                                this.getType().equalsIgnoreCase("AdVerifications");
                        boolean isAdFalcon = this.getType() != null
                                && this.getType().equalsIgnoreCase("AdFalcon");

                        if (isAdVerifications) {
                            // A nested extension tag inside an AdVerifications extension
                            // overwrites the type, which changes the branch the following tags
                            // take.
                            if (tagName.equalsIgnoreCase("extension")) {
                                this.setType(parser.getAttributeValue(null, "type"));
                            } else if (isAdVerifications && tagName.equalsIgnoreCase("Verification")) {
                                Verification verification = new Verification();
                                verification.parseElement(parser);
                                // Created lazily, so the list exists only once a Verification has
                                // been parsed; verifications keep document order.
                                if (this.getVerifications() == null) {
                                    this.setVerifications(new ArrayList<Verification>());
                                }
                                this.getVerifications().add(verification);
                            }
                        } else {
                            if (tagName.equalsIgnoreCase("extension")
                                    || tagName.equalsIgnoreCase("creativeextension")) {
                                // Read from the opening tag. A missing attribute gives null, both
                                // flags then stay false, and only a tracking child is read.
                                this.setType(parser.getAttributeValue(null, "type"));
                            } else if (isAdFalcon
                                    && tagName.equalsIgnoreCase("customAdChoices")) {
                                customAdChoicesTag = tagName;
                            } else if (isAdFalcon && tagName.equalsIgnoreCase("icon")
                                    && "customAdChoices".equalsIgnoreCase(customAdChoicesTag)) {
                                VastIcon icon = new VastIcon();
                                icon.parseElement(parser);
                                this.setCustomAdChoicesIcon(icon);
                            } else if (isAdFalcon && tagName.equalsIgnoreCase("rewarditem")) {
                                RewardItem rewardItem = new RewardItem();
                                rewardItem.parseElement(parser);
                                this.setRewardItem(rewardItem);
                            } else if (isAdFalcon && tagName
                                    .equalsIgnoreCase("endcardduration")) {
                                // parseDuration is inherited from VastElement. Its result is
                                // scaled by 1000, so a parsed value of 5 is stored as 5000.
                                // nextText leaves the parser on this element's end tag.
                                this.setEndCardDuration(
                                        this.parseDuration(parser.nextText().trim()) * 1000);
                            } else if (isAdFalcon && tagName
                                    .equalsIgnoreCase("customvideoclicks")) {
                                VideoClicks videoClicks = new VideoClicks();
                                videoClicks.parseElement(parser);
                                this.setCustomVideoClicks(videoClicks);
                            } else if (!isAdFalcon && tagName
                                    .equalsIgnoreCase("tracking")) {
                                // Only extensions of neither checked type read tracking. Each
                                // tracking tag replaces the previous one, so only the last event
                                // and URL are kept.
                                com.briletix.adfalcon.android.sdk.video.vast.model.ExtensionData extensionData = new com.briletix.adfalcon.android.sdk.video.vast.model.ExtensionData();
                                extensionData.setEvent(parser.getAttributeValue(null, "event"));
                                extensionData.setUrl(parser.nextText().trim());
                                this.setTracking(extensionData);
                            } else if (isAdFalcon && tagName
                                    .equalsIgnoreCase("moatParams")) {
                                MoatParams moatParams = new MoatParams();
                                moatParams.parseElement(parser);
                                this.setMoatParams(moatParams);
                            }
                        }

                    }


                    break;
                case XmlPullParser.END_TAG:

                    if (tagName != null) {

                        // The first end tag of either name ends the call, even a nested one, and
                        // leaves the parser on it for the caller's next().
                        if (tagName.equalsIgnoreCase("extension")
                                || tagName.equalsIgnoreCase("creativeextension")) {
                            return;
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }
    }

}
