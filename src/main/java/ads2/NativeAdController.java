/*
 * Holds the state of one native ad slot: its request, response, assets, listener and flags, plus
 * weak references to the Activity and ADFNativeAd so the controller does not keep them alive. An
 * OooO0O0_2 manager built with this controller receives each ad event through onAdEvent and
 * answers the status, message and error-code queries. After reset drops the references and stops
 * the event listener, only null-safe getters such as getAdStatus can still be used.
 */
package ads2;

import android.app.Activity;

import com.briletix.adfalcon.android.sdk.OooOOO_2;
import com.briletix.adfalcon.android.sdk.handler.OooO0o_2;
import com.briletix.adfalcon.android.sdk.nativead.ADFNativeAd;
import com.briletix.adfalcon.android.sdk.nativead.OooO0OO_2;
import com.briletix.adfalcon.android.sdk.nativead.assets.OooO00o_2;
import com.briletix.adfalcon.android.sdk.nativead.mngr.OooO0O0_2;
import com.briletix.adfalcon.android.sdk.response.OooOo00_2;

import java.lang.ref.WeakReference;

public class NativeAdController {

    private boolean viewable;
    private String slotId;
    private boolean clicked;
    private WeakReference<Activity> activityRef;

    /**
     * Built when the controller is constructed and given this controller; reset sets it to null,
     * and nothing here creates it again.
     */
    private OooO0O0_2 adManager = new OooO0O0_2(this);
    private OooOOO_2 adRequest;
    private OooO00o_2 assets;
    private OooOo00_2 response;
    private OooO0OO_2 listener;

    private WeakReference<ADFNativeAd> nativeAdRef;
    private OooO0o_2 eventListener;

    /**
     * Needs a native ad that was set and is still reachable, because getNativeAd returns null
     * otherwise and the call then throws NullPointerException.
     */
    public void setResponse(OooOo00_2 adResponse) {
        response = adResponse;
        getNativeAd().setViewabilityResponse(response);
    }

    /**
     * slotId, viewable and clicked keep their values; eventListener is cleared only when
     * stopEventThread finds it running.
     */
    public void reset() {
        adRequest = null;
        assets = null;
        response = null;
        nativeAdRef = null;
        adManager = null;
        listener = null;
        activityRef = null;
        stopEventThread();
    }

    public void setActivity(Activity activity1) {
        activityRef = new WeakReference<>(activity1);
    }

    public void setAdRequest(OooOOO_2 request) {
        adRequest = request;
    }

    public void setEventListener(OooO0o_2 eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * A clicked event first reaches the native ad through OooO0OO, then every event, clicked or
     * not, goes to adManager; each call throws if its target is null.
     */
    public void onAdEvent(com.briletix.adfalcon.android.sdk.nativead.OooO0O0_2 event, String msg,
            com.briletix.adfalcon.android.sdk.constant.OooO0O0_2 errorCode) throws Exception {
        if (event == com.briletix.adfalcon.android.sdk.nativead.OooO0O0_2.clicked) {
            getNativeAd().OooO0OO();
        }
        adManager.OooO0Oo(event, msg, errorCode);
    }

    public void setNativeAd(ADFNativeAd nativeAd) {
        nativeAdRef = new WeakReference<>(nativeAd);
    }

    public void setListener(OooO0OO_2 listener) {
        this.listener = listener;
    }

    public void setAssets(OooO00o_2 assets) {
        this.assets = assets;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    /**
     * Returns null before setActivity, after reset, or once the Activity has been garbage
     * collected.
     */
    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public OooO0OO_2 getListener() {
        return listener != null ? listener : null;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    /**
     * Gives none after reset instead of throwing; getAdMessage and getAdErrorCode have no such
     * guard.
     */
    public com.briletix.adfalcon.android.sdk.nativead.OooO0O0_2 getAdStatus() {
        return adManager == null ? com.briletix.adfalcon.android.sdk.nativead.OooO0O0_2.none : adManager.OooO0oO();
    }

    public OooO00o_2 getAssets() {
        return this.assets;
    }

    public String getAdMessage() {
        return adManager.OooO();
    }

    public com.briletix.adfalcon.android.sdk.constant.OooO0O0_2 getAdErrorCode() {
        return adManager.OooO0oo();
    }

    public ADFNativeAd getNativeAd() {
        return nativeAdRef == null ? null : nativeAdRef.get();
    }

    public boolean isViewable() {
        return this.viewable;
    }

    public String getSlotId() {
        return slotId;
    }

    public OooOo00_2 getResponse() {
        return response;
    }

    public OooOOO_2 getAdRequest() {
        return adRequest;
    }

    public OooO0o_2 getEventListener() {
        return eventListener;
    }

    /**
     * Interrupts the event listener thread if it is running.
     */
    public void stopEventThread() {
        // Any exception from the check or the interrupt goes to OooO00o_2.OooO00o instead of being
        // thrown, so reset still finishes.
        try {
            if (getEventListener() != null && getEventListener().OooOO0()) {
                getEventListener().interrupt();
                eventListener = null;
            }
        } catch (Exception e) {
            com.briletix.adfalcon.android.sdk.util.OooO00o_2.OooO00o(e);
        }
    }

    public boolean isClicked() {
        return clicked;
    }
}
