package com.pririvan.totalk.vo;

/**
 * The reply handed back to a web page's JS call: the id the page sent with its call, so that the page
 * can match the reply to it.
 */
public class ResponseJsVO {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
