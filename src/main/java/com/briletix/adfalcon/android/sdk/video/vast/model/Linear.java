/*
 * Models a linear creative: duration, skip offset, tracking events, click data, icons and
 * candidate media files, all filled by parse from the Linear element's subtree. Tracking entries
 * are built directly from each tracking tag, while VideoClicks, MediaFile and VastIcon parse their
 * own elements. selectMediaFile picks one progressive video file that fits the device screen and
 * caches it, and hasPlayableMediaFile turns that choice into a yes-or-no answer.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.content.Context;

import com.briletix.adfalcon.android.sdk.DeviceScreen;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.manager.VastManager;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Linear extends VastElement {

    private String duration;
    private String skipOffset;

    private ArrayList<ExtensionData> trackingEvents = new ArrayList<ExtensionData>();
    private VideoClicks videoClicks;

    private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    private ArrayList<VastIcon> icons = new ArrayList<VastIcon>();
    /**
     * Cached result of selectMediaFile; once it is non-null, it is returned on every later call
     * without checking the screen again.
     */
    private MediaFile selectedMediaFile;

    public void setTrackingEvents(ArrayList<ExtensionData> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    /**
     * Keeps progressive video files that fit within 1.5 times the screen, with the longer screen
     * side compared against the file's longer side. Among those it prefers MP4 or 3GP types, then
     * the larger pixel area, then, on equal area, the lower bitrate. Example: a 1080x1920 screen
     * gives limits of 2880 and 1620, so a 1920x1080 file fits and a 3840x2160 file fails on its
     * 2160 height. Returns null when nothing fits, and null after logging when any exception is
     * thrown.
     */
    public MediaFile selectMediaFile(Context ctx) {
        if (selectedMediaFile != null) return selectedMediaFile;
        try {


            DeviceScreen deviceScreen = DeviceScreen.getInstance(ctx);
            // Width is always the longer side and height the shorter, so rotating the device does
            // not change the limits.
            int width = Math.max(deviceScreen.getScreenWidth(), deviceScreen.getScreenHeight());
            int height = Math.min(deviceScreen.getScreenWidth(), deviceScreen.getScreenHeight());
            int minWidth = (int) (width * 1.5);
            int minHeight = (int) (height * 1.5);
            for (MediaFile mediaFile : this.getMediaFiles()) {

                if (!mediaFile.isProgressive()) {
                    continue;
                }
                boolean isFit = false;
                if (mediaFile.isLandscape()) {
                    if (mediaFile.getHeight() <= minHeight && mediaFile.getWidth() <= minWidth) {
                        isFit = true;
                    }
                } else {
                    // Non-landscape files, square ones included, have their height checked against
                    // the long-side limit and their width against the short-side limit.
                    if (mediaFile.getHeight() <= minWidth && mediaFile.getWidth() <= minHeight) {
                        isFit = true;
                    }
                }
                if (selectedMediaFile == null && isFit) {
                    selectedMediaFile = mediaFile;
                    continue;
                }

                if (isFit) {
                    // A fitting MP4 or 3GP file displaces a choice of another type. In the reverse
                    // case neither branch matches, and the current choice stays.
                    if (mediaFile.isMp4OrThreeGp() && !selectedMediaFile.isMp4OrThreeGp()) {
                        selectedMediaFile = mediaFile;
                        continue;
                    } else if (mediaFile.isMp4OrThreeGp() && selectedMediaFile.isMp4OrThreeGp() || !mediaFile.isMp4OrThreeGp() && !selectedMediaFile.isMp4OrThreeGp()) {
                        // Pixel area decides between files of the same type class; for example,
                        // 1280x720 (921600) beats 854x480 (409920).
                        double mediaFileSize = mediaFile.getWidth() * mediaFile.getHeight();
                        double selectedMediaFileSize = selectedMediaFile.getWidth() * selectedMediaFile.getHeight();

                        if (mediaFileSize > selectedMediaFileSize) {
                            selectedMediaFile = mediaFile;
                            continue;
                        }
                        // On equal area the lower bitrate wins, so a 1280x720 file at 800 replaces
                        // one at 1200.
                        if (mediaFileSize == selectedMediaFileSize && selectedMediaFile.getBitrate() > mediaFile.getBitrate()) {
                            selectedMediaFile = mediaFile;
                        }
                    }
                }
            }
            return selectedMediaFile;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return null;

    }

    /**
     * Passes the same event name, label, manager and index to every tracking entry in list order;
     * ExtensionData.fire decides whether each entry acts on it.
     */
    public void fireTrackingEvents(Context context, String eventName, int eventLabel, VastManager manager, int index) {
        for (ExtensionData ev : this.getTrackingEvents()) {
            ev.fire(context, eventName, eventLabel, manager, index);
        }
    }

    public void setVideoClicks(VideoClicks videoClicks) {
        this.videoClicks = videoClicks;
    }

    public void setIcons(ArrayList<VastIcon> icons) {
        this.icons = icons;
    }

    /**
     * Runs the full selection, so a call that finds a file also fills the cache that later
     * selectMediaFile calls return.
     */
    public boolean hasPlayableMediaFile(Context ctx) {
        return this.selectMediaFile(ctx) != null;
    }

    public void setMediaFiles(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    /**
     * Returns the first icon whose program matches ignoring case, or null when the list is null or
     * no icon matches.
     */
    public VastIcon getIconByProgram(String program) {
        if (getIcons() == null) {
            return null;
        }
        for (VastIcon icon : getIcons()) {
            if (icon.getProgram().equalsIgnoreCase(program)) {
                return icon;
            }
        }
        return null;
    }

    public String getDuration() {
        return duration;
    }

    public int getDurationSeconds() {
        return this.parseDuration(this.getDuration());
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public ArrayList<VastIcon> getIcons() {
        return icons;
    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public ArrayList<ExtensionData> getTrackingEvents() {
        return trackingEvents;
    }

    public boolean isMediaFilesEmpty() {
        return (this.getMediaFiles() == null || this.getMediaFiles().size() == 0);
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }


    /**
     * Starts from the current event. When it begins on the Linear start tag, the superclass parse
     * runs and skipoffset is read there. It returns on the closing linear tag, and unlisted tags
     * are stepped through so the tags nested under them are still examined.
     */
    @Override
    public void parse(XmlPullParser parser)
            throws IOException, XmlPullParserException {

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name == null) {
                        break;
                    }
                    if (name.equalsIgnoreCase("linear")) {
                        super.parse(parser);
                        this.setSkipOffset(parser.getAttributeValue(null, "skipoffset"));
                    } else if (name.equalsIgnoreCase("duration")) {
                        this.setDuration(parser.nextText().trim());
                    } else if (name.equalsIgnoreCase("tracking")) {
                        if (this.getTrackingEvents() == null) {
                            this.setTrackingEvents(new ArrayList<ExtensionData>());
                        }
                        ExtensionData data = new ExtensionData();
                        // Each tracking tag becomes one ExtensionData holding its event attribute
                        // and its trimmed URL text. The offset is set only when it is present and
                        // non-empty.
                        data.setEvent(parser.getAttributeValue(null, "event"));
                        String offset = parser.getAttributeValue(null, "offset");
                        if (offset != null && offset.length() > 0) {
                            data.setOffset(offset);
                        }
                        data.setUrl(parser.nextText().trim());
                        this.getTrackingEvents().add(data);
                    } else if (name.equalsIgnoreCase("videoclicks")) {
                        this.setVideoClicks(new VideoClicks());
                        this.getVideoClicks().parse(parser);
                    } else if (name.equalsIgnoreCase("mediafile")) {
                        if (this.getMediaFiles() == null) {
                            this.setMediaFiles(new ArrayList<MediaFile>());
                        }
                        MediaFile file = new MediaFile();
                        file.parse(parser);
                        this.getMediaFiles().add(file);
                    } else if (name.equalsIgnoreCase("icon")) {
                        if (this.getIcons() == null) {
                            this.setIcons(new ArrayList<VastIcon>());
                        }
                        VastIcon icon = new VastIcon();
                        icon.parse(parser);
                        this.getIcons().add(icon);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name != null && name.equalsIgnoreCase("linear"))
                        return;
                    break;
            }
            event = parser.next();
        }
    }
}
