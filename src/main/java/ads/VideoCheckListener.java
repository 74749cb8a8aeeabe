/*
 * Callback pairing a success flag with a video check response message.
 */
package ads;

import com.ayetstudios.publishersdk.messages.VideoCheckResponseMessage;

public interface VideoCheckListener {
    void onVideoCheck(boolean success, VideoCheckResponseMessage message);
}
