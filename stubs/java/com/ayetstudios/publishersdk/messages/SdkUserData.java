// Stand-in for ayeT-Studios' SdkUserData (a parsed reply of its server).
package com.ayetstudios.publishersdk.messages;

public class SdkUserData {
    private String status;

    public String getStatus() {
        return status;
    }
}
