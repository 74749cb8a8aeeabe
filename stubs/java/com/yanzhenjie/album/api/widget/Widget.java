package com.yanzhenjie.album.api.widget;

import android.content.Context;

/**
 * Stand-in for the Album library's Widget: the colours of the picker's bars.
 */
public class Widget {

    private final int statusBarColor;
    private final int toolBarColor;

    private Widget(Builder builder) {
        this.statusBarColor = builder.statusBarColor;
        this.toolBarColor = builder.toolBarColor;
    }

    public static Builder newLightBuilder(Context context) {
        return new Builder();
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getToolBarColor() {
        return toolBarColor;
    }

    public static class Builder {

        private int statusBarColor;
        private int toolBarColor;

        public Builder statusBarColor(int color) {
            statusBarColor = color;
            return this;
        }

        public Builder toolBarColor(int color) {
            toolBarColor = color;
            return this;
        }

        public Widget build() {
            return new Widget(this);
        }
    }
}
