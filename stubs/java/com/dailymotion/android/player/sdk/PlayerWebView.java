/* Stand-in for the Dailymotion player SDK (com.dailymotion.android.player.sdk), which no served registry has: called members only. */
package com.dailymotion.android.player.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dailymotion.android.player.sdk.events.PlayerEvent;

import java.util.Map;

/**
 * A WebView that plays one video of the embed page named by the "video" parameter. play() and
 * pause() drive the page's video element; the listener hears "apiready" when the page has loaded,
 * "video_start" when it is played and "pause" when paused.
 */
public class PlayerWebView extends WebView {

    public interface EventListener {
        void onEventReceived(PlayerEvent event);
    }

    private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";

    private EventListener eventListener;

    public PlayerWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public PlayerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dispatch("apiready");
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void load(Map<String, String> parameters) {
        String video = parameters == null ? null : parameters.get("video");
        if (video != null) {
            loadUrl(EMBED_URL + video);
        }
    }

    public void play() {
        evaluateJavascript("var v=document.querySelector('video'); if (v) { v.play(); }", null);
        dispatch("video_start");
    }

    public void pause() {
        evaluateJavascript("var v=document.querySelector('video'); if (v) { v.pause(); }", null);
        dispatch("pause");
    }

    /** Leaves the video: loading stops and the page is cleared. */
    public void error() {
        stopLoading();
        loadUrl("about:blank");
    }

    private void dispatch(String name) {
        if (eventListener != null) {
            eventListener.onEventReceived(new PlayerEvent(name));
        }
    }
}
