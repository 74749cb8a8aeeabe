// Stand-in for StartApp's Ad (com.startapp.sdk 4.x): the loaded ad a listener is told about.
package com.startapp.sdk.adsbase;

public class Ad {
    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
