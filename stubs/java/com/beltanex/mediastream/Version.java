/* Stand-in for the media streamer library's version info (com.beltanex.mediastream): called members only. */
package com.beltanex.mediastream;

public class Version {
    public static String getCapabilities() {
        return "stand-in media stream, no codecs";
    }
}
