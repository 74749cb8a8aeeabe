/*
 * Holds a verification script's body text and its apiFramework attribute; Verification.parse fills
 * both fields, and this class reads no XML itself.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

public class JavaScriptResource extends VastElement {
    private String content;
    private String apiFramework;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }
}
