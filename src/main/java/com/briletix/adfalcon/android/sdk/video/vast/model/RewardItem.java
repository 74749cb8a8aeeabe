/*
 * Reads a reward's name and integer amount from the child tags of a rewarditem element, stopping
 * at its closing tag.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RewardItem extends VastElement {

    private String name;

    private int amount;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        super.parse(parser);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // This local holds the current tag name and hides the name field, which is set only
            // through setName.
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name == null) {
                        break;
                    }
                    if (name.equalsIgnoreCase("name")) {
                        this.setName(parser.nextText().trim());
                    } else if (name.equalsIgnoreCase("amount")) {
                        // The amount text must be a decimal integer, otherwise Integer.parseInt
                        // throws NumberFormatException out of parse. Without an amount tag the
                        // field stays 0.
                        this.setAmount(Integer.parseInt(parser.nextText().trim()));
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if (name != null && name.equalsIgnoreCase("rewarditem"))
                        return;
                    break;
            }
            event = parser.next();
        }
    }
}
