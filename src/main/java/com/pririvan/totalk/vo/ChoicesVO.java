/*
 * A plain holder of three fields, each read and written only through its getter and setter; the
 * underscored name is kept in both the field and its accessors.
 */
package com.pririvan.totalk.vo;

/**
 * One choice of an OpenAI completion reply.
 */
public class ChoicesVO {

    private String text;
    private int index;
    private String finish_reason;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFinish_reason() {
        return finish_reason;
    }

    public void setFinish_reason(String finish_reason) {
        this.finish_reason = finish_reason;
    }

    @Override
    public String toString() {
        // Prints all three fields, and a null text shows as "null".
        return "ChoicesVO{" +
                "text=" + text +
                ", index=" + index +
                ", finish_reason=" + finish_reason +
                '}';
    }
}
