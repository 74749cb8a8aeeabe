/*
 * Native title asset holding the text of a "title" object; its type string is always "T".
 */
package com.briletix.adfalcon.android.sdk.response;

public class TitleAsset extends Asset {
	String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
	
	@Override
    public String getType() {
        return "T";
    }
}
