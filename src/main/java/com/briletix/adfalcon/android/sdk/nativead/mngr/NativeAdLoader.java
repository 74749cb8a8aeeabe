/*
 * Fetches one native ad for a NativeAdController, from the shared AdCache when a response text is
 * stored there or otherwise over HTTP, then renders it and installs visibility tracking. On a
 * cache miss, loadAd builds the request on a background thread and runs it on the UI thread
 * through HttpRequest.execute2, with this loader as the ConnectionListener. onStart, onSuccess,
 * onError and onCancel keep the loading flag and forward NativeEvents to the controller.
 * handleResponse parses the text, draws it with NativeAdRenderer, swaps the controller's event
 * thread for a VisibilityChecker and caches the text for later loads.
 */
package com.briletix.adfalcon.android.sdk.nativead.mngr;

import ads2.NativeAdController;

import android.content.Context;
import android.view.View;

import com.briletix.adfalcon.android.sdk.AdController;
import com.briletix.adfalcon.android.sdk.DeviceScreen;
import com.briletix.adfalcon.android.sdk.cache.AdCache;
import com.briletix.adfalcon.android.sdk.conn.AdRequestConnection;
import com.briletix.adfalcon.android.sdk.conn.ConnectionListener;
import com.briletix.adfalcon.android.sdk.conn.HttpRequest;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.handler.AdHost;
import com.briletix.adfalcon.android.sdk.handler.VisibilityChecker;
import com.briletix.adfalcon.android.sdk.nativead.NativeAdListener2;
import com.briletix.adfalcon.android.sdk.nativead.NativeEvent;
import com.briletix.adfalcon.android.sdk.response.AdResponse;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.net.HttpURLConnection;

public class NativeAdLoader
implements ConnectionListener {
    private static final String CACHE_KEY = "CACHE_NATIVE_KEY";
    private HttpRequest connection;
    private DeviceScreen dataProvider;
    private NativeAdController controller;
    /**
     * True from onStart until onError, onCancel or a successful handleResponse; cancel only acts
     * while it is set, and a cache hit never sets it.
     */
    private boolean loading;

    /**
     * The controller must be assigned first because the DeviceScreen lookup reads the activity
     * through getController.
     */
    public NativeAdLoader(NativeAdController controller) {
        this.setController(controller);
        this.dataProvider = DeviceScreen.getInstance(this.getController().getActivity());
    }

    private void setConnection(HttpRequest connection) {
        this.connection = connection;
    }

    private void setLoading(boolean value) {
        this.loading = value;
    }

    /**
     * Shared by the network path (onSuccess) and the cache path in loadAd, so it can run on either
     * the UI thread or the caller's thread.
     */
    private void handleResponse(String succ) {
        try {
            DebugLog.logDebug(succ);
            AdResponse res = new AdResponse(succ);
            // The response is stored even when it carries an error code, so the controller can
            // still read it afterwards.
            this.getController().setResponse(res);
            // A nonzero code is mapped to an error: 1 gives NO_AVAILABLE_AD, 2 gives
            // INVALID_PARAM, any other positive value such as 3 gives MISSING_PARAM, and any
            // negative value gives INTERNAL_SERVER_ERROR.
            if (res.getCode() != 0) {
                this.onError(res.getCode(), res.getAdTypeValue(), res.getCode() > 0 ? (res.getCode() == 1 ? AdErrorCode.NO_AVAILABLE_AD : (res.getCode() == 2 ? AdErrorCode.INVALID_PARAM : AdErrorCode.MISSING_PARAM)) : AdErrorCode.INTERNAL_SERVER_ERROR);
                return;
            }
            // The loaded event is sent before the ad is drawn, so listeners hear of it before the
            // views are filled.
            this.getController().onAdEvent(NativeEvent.loaded, null, null);
            this.setLoading(false);
            NativeAdRenderer renderer = new NativeAdRenderer(this.getController());
            renderer.draw();
            // The previous event thread is stopped before the VisibilityChecker is registered as
            // the controller's event listener.
            this.getController().stopEventThread();
            // Adapter that lets the checker read the current response, listener and activity from
            // the controller; it reports the ad as always visible and not double-click guarded,
            // ignores display actions, and watches the controller's native ad container.
            VisibilityChecker visibilityChecker = new VisibilityChecker(new AdHost() {

                @Override
                public AdResponse getResponse() {
                    return NativeAdLoader.this.getController().getResponse();
                }

                @Override
                public NativeAdListener2 getNativeAdListener() {
                    return NativeAdLoader.this.getController().getListener();
                }

                @Override
                public Context getContext() {
                    return NativeAdLoader.this.getController().getActivity();
                }

                @Override
                public void notifyNativeEvent(NativeEvent status) {
                    try {
                        NativeAdLoader.this.getController().onAdEvent(status, null, null);
                    }
                    catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }

                @Override
                public void notifyDisplayAction(AdController.AdViewAction action) {
                }

                @Override
                public boolean isDoubleClickGuarded() {
                    return false;
                }

                @Override
                public boolean isAdVisible() {
                    return true;
                }

                @Override
                public View getView() {
                    return NativeAdLoader.this.getController().getNativeAd();
                }
            });
            this.getController().setEventListener(visibilityChecker);
            // The checker only starts when the container is attached to a parent; otherwise it is
            // registered but left idle.
            if (this.getController().getNativeAd().getParent() != null) {
                visibilityChecker.start();
            }
            // Every native response shares one cache key, so the next loadAd replays this text
            // instead of making a request; it is only cached when an ad type value is present.
            if (this.getController().getResponse().getAdTypeValue() != null) {
                AdCache.getInstance().put("CACHE_NATIVE_KEY", succ, this.getController().getResponse().getRichMedia().getAdType());
            }
        }
        catch (Exception e) {
            // Any parse or render failure is reported as a generic SDK error with status code -1.
            DebugLog.logException(e);
            this.onError(-1, "Internal Error", AdErrorCode.GENERIC_SDK_ERROR);
        }
    }

    /**
     * The builder chain sends ad type "n" in JSON format, uses the slot id as the session id, and
     * sets the tm flag from the controller's clicked state; the requested assets are appended
     * after finish().
     */
    private HttpURLConnection createRequest() throws Exception {
        HttpURLConnection request = new AdRequestConnection().setSessionId(this.getController().getSlotId()).setAdType("n").setFormat("JSON").applyRequest(this.getController().getAdRequest()).addDateTime().setSdkVersion().addParamsFrom(this.getController().getActivity(), this.dataProvider).setTmFlag(this.getController().isClicked()).addSessionInfo(this.getController().getActivity()).addDeviceId(this.getController().getActivity()).finish().addAssets(this.getController().getAssets()).openConnection2();
        return request;
    }

    private HttpRequest getConnection() {
        return this.connection;
    }

    /**
     * Exceptions while cancelling are only logged; the cancelled connection reports back through
     * onCancel.
     */
    public void cancel() {
        try {
            if (this.isLoading()) {
                this.getConnection().cancel();
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * The failed event message joins both values, for example "Internal Error, statusCode is -1".
     */
    @Override
    public void onError(int statusCode, String errorMessage, AdErrorCode error) {
        try {
            DebugLog.logInfo("Ad loading failed: " + errorMessage + ", statusCode is " + statusCode);
            this.getController().onAdEvent(NativeEvent.failed, errorMessage + ", statusCode is " + statusCode, error);
            this.setLoading(false);
            this.getController().stopEventThread();
        }
        catch (Exception ae) {
            DebugLog.logException(ae);
        }
    }

    public void setController(NativeAdController controller) {
        this.controller = controller;
    }

    /**
     * A cache hit is handled at once on the calling thread, without any onStart or loading event.
     */
    public void loadAd() throws Exception {
        String res = AdCache.getInstance().get("CACHE_NATIVE_KEY");
        if (res != null) {
            this.handleResponse(res);
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // With no activity the load stops silently, and no event is sent.
                        if (NativeAdLoader.this.getController().getActivity() == null) {
                            return;
                        }
                        // A new HttpRequest is created for each load, so cancel always targets the
                        // latest one.
                        NativeAdLoader.this.setConnection(new HttpRequest());
                        final HttpURLConnection connMain = NativeAdLoader.this.createRequest();
                        // Only the execution is posted to the UI thread; the request itself is
                        // built on this background thread.
                        NativeAdLoader.this.getController().getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    NativeAdLoader.this.getConnection().execute2(connMain, NativeAdLoader.this);
                                }
                                catch (Exception e) {
                                    DebugLog.logException(e);
                                    // Failures inside the posted runnable are reported the same
                                    // way as failures while building the request.
                                    NativeAdLoader.this.onError(-1, "Internal Error", AdErrorCode.GENERIC_SDK_ERROR);
                                }
                            }
                        });
                    }
                    catch (Exception en) {
                        DebugLog.logException(en);
                        NativeAdLoader.this.onError(-1, "Internal Error", AdErrorCode.GENERIC_SDK_ERROR);
                    }
                }
            }).start();
        }
    }

    public NativeAdController getController() {
        return this.controller;
    }

    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public void onStart() {
        try {
            DebugLog.logDebug("Ad Loading");
            this.getController().onAdEvent(NativeEvent.loading, null, null);
            this.setLoading(true);
        }
        catch (Exception ae) {
            DebugLog.logException(ae);
        }
    }

    /**
     * A cancelled connection is reported to the controller as a failure with COMMUNICATION_ERROR.
     */
    @Override
    public void onCancel() {
        try {
            DebugLog.logError("The connection was cancelled");
            this.getController().onAdEvent(NativeEvent.failed, "The connection was cancelled", AdErrorCode.COMMUNICATION_ERROR);
            this.setLoading(false);
            this.getController().stopEventThread();
        }
        catch (Exception ae) {
            DebugLog.logException(ae);
        }
    }

    @Override
    public void onSuccess(String succ) {
        this.handleResponse(succ);
    }

}
