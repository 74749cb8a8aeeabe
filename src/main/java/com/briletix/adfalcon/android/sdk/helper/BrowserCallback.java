/*
 * Lets the in-app browser publish page titles and ask to be closed.
 */
package com.briletix.adfalcon.android.sdk.helper;

public interface BrowserCallback {
    public abstract void onTitleChanged(String title);

    public abstract void close();
}
