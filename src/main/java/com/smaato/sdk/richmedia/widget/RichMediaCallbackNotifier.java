/*
 * Holds one static hook per rich media event: error, load, expand, collapse, URL open, message,
 * show, hide, ready, viewability, resize, web view ready, and view attach and detach. Each hook
 * takes the callback first and then that event's own data. None of the bodies read their arguments
 * or call the callback.
 */
package com.smaato.sdk.richmedia.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static notification entry points for {@link RichMediaAdContentView.Callback}; each of them is a no-op.
 */
public final class RichMediaCallbackNotifier {

    public static void onRichMediaError(@NonNull RichMediaAdContentView.Callback callback, @NonNull RichMediaAdContentView adContentView, final String error) {
    }

    public static void onRichMediaLoaded(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    public static void onRichMediaExpanded(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    public static void onRichMediaCollapsed(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    /**
     * Unlike most hooks, this one carries no content view, only two URL strings, and the first of
     * them may be null.
     */
    public static void onRichMediaUrlOpened(@NonNull RichMediaAdContentView.Callback callback, @Nullable String ULRString, final String fallbackURLString) {
    }

    public static void onRichMediaMessageReceived(@NonNull RichMediaAdContentView.Callback callback, @NonNull RichMediaAdContentView adContentView, final String message) {
    }

    public static void onRichMediaShown(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    public static void onRichMediaHidden(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    public static void onRichMediaReady(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    /**
     * The flag is a boxed Boolean, so it can also be null.
     */
    public static void onRichMediaViewabilityChanged(@NonNull RichMediaAdContentView.Callback callback, Boolean isViewable) {
    }

    public static void onRichMediaResized(@NonNull RichMediaAdContentView.Callback callback, RichMediaAdContentView adContentView) {
    }

    /**
     * Attach and detach hooks take a plain View rather than the rich media content view.
     */
    public static void onRichMediaViewAttached(@NonNull RichMediaAdContentView.Callback callback, View adView) {
    }

    public static void onRichMediaWebViewReady(@NonNull RichMediaAdContentView.Callback callback, RichMediaWebView richMediaWebView) {
    }

    public static void onRichMediaViewDetached(@NonNull RichMediaAdContentView.Callback callback, View adView) {
    }
}
