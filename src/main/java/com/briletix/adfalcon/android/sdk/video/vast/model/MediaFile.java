/*
 * Describes one candidate media file: the attributes of a MediaFile start tag plus its URL text.
 * Its small predicates are what Linear.selectMediaFile uses to filter and rank files by type,
 * delivery, orientation and size.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import com.briletix.adfalcon.android.sdk.util.ActivityUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile extends VastElement {

    private int width;
    private int height;

    private String delivery;
    private String type;
    private String codec;
    private int bitrate;
    private int minBitrate;
    private int maxBitrate;
    private String apiFramework;
    private String url;

    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getCodec() {
        return codec;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public String getType() {
        return type;
    }

    public int getMinBitrate() {
        return minBitrate;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Tests whether the MIME type contains video, ignoring case, so video/mp4 gives true. The type
     * must be non-null, because toLowerCase is called on it.
     */
    public boolean isVideo() {
        return this.getType().toLowerCase().contains("video");
    }

    /**
     * True only when the file is strictly wider than tall, so a square file counts as not
     * landscape.
     */
    public boolean isLandscape() {
        return this.getHeight() < this.getWidth();
    }

    public int getWidth() {
        return width;
    }

    /**
     * Matches any type containing mp4 or 3gp, so both video/mp4 and video/3gpp pass.
     */
    public boolean isMp4OrThreeGp() {
        return this.getType().toLowerCase().contains("mp4") || this.getType().toLowerCase().contains("3gp");
    }

    /**
     * Requires a video type and a delivery containing progressive, so a delivery of progressive
     * passes and streaming does not. Both attributes must be non-null.
     */
    public boolean isProgressive() {
        return this.isVideo()
                && this.getDelivery().toLowerCase().contains("progressive");
    }


    /**
     * Must be called on the MediaFile start tag, where every attribute is read. Numeric attributes
     * are set only when present, so absent ones stay 0. nextText then reads the URL and leaves the
     * parser on the end tag, which is why every attribute read has to come before it.
     */
    @Override
    public void parse(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        super.parse(parser);
        this.setDelivery(parser.getAttributeValue(null, "delivery"));
        String height = parser.getAttributeValue(null, "height");
        if (height != null) {
            this.setHeight(ActivityUtil.toInt(height));
        }
        String width = parser.getAttributeValue(null, "width");
        if (width != null) {
            this.setWidth(ActivityUtil.toInt(width));
        }

        this.setType(parser.getAttributeValue(null, "type"));
        this.setApiFramework(parser.getAttributeValue(null, "apiFramework"));
        String bitrate = parser.getAttributeValue(null, "bitrate");
        if (bitrate != null) {
            this.setBitrate(ActivityUtil.toInt(bitrate));
        }
        String maxBitrate = parser.getAttributeValue(null, "maxBitrate");
        if (maxBitrate != null) {
            this.setMaxBitrate(ActivityUtil.toInt(maxBitrate));
        }
        String minBitrate = parser.getAttributeValue(null, "minBitrate");
        if (minBitrate != null) {
            this.setMinBitrate(ActivityUtil.toInt(minBitrate));
        }
        this.setCodec(parser.getAttributeValue(null, "codec"));
        this.setUrl(parser.nextText().trim());
    }

}
