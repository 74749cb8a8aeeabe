// Stand-in for ayeT-Studios' VideoCheckResponseMessage (a parsed reply of its server).
package com.ayetstudios.publishersdk.messages;

public class VideoCheckResponseMessage {
    private String status;

    public String getStatus() {
        return status;
    }
}
