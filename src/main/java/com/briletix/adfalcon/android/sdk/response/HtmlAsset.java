/*
 * Native asset holding the markup from an "xhtml" object's content; its type string is "MASS", the
 * same as a default image asset.
 */
package com.briletix.adfalcon.android.sdk.response;

public class HtmlAsset extends Asset {
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

    @Override
    public String getType() {
        return "MASS";
    }
}
