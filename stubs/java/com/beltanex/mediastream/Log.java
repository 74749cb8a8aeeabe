/* Stand-in for the media streamer library's logger (com.beltanex.mediastream): called members only. */
package com.beltanex.mediastream;

public class Log {
    public static void log(String msg) {
        android.util.Log.i("mediastream", msg);
    }

    public static void logWithTag(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
