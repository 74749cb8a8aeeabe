/*
 * Holds one tracking URL plus a sent flag that starts false and changes only through setSent,
 * letting callers mark the beacon as fired.
 */
package com.briletix.adfalcon.android.sdk.response;

public class Beacon {
    
    private String url;
    private boolean sent;

    public Beacon(String url) {
        setUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
    
    public boolean isSent() {
        return sent;
    }

}
