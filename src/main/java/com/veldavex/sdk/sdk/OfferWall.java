/*
 * Starts wall setup, opens the wall screen and forwards wall events to one registered
 * LocationListener, through a lazily created shared instance. init, refreshWall and refreshSurveys
 * hand work to WallApi. WallApi later calls back into this shared instance through notifyEvent,
 * notifyCredit, notifyError and setErrorState. dispatchEvent turns each WallEvent into one
 * listener call, and it drops the event when no listener is set. The errorState that WallApi
 * records decides whether openWall passes an error message to the wall activity.
 */
package com.veldavex.sdk.sdk;

import android.app.Activity;

import app.location.LocationListener;
import com.veldavex.sdk.VeldaVexSdk;
import com.veldavex.sdk.model.enums.MonetizationTool;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;
import com.veldavex.sdk.utils.SdkUtils;

public class OfferWall {

    /**
     * WallApi reaches this object only through getInstance, so its callbacks go to the listener
     * set on this shared instance.
     */
    private static OfferWall instance;

    public OfferWall() {
        // Starting at NONE makes openWall launch without a message until WallApi records a wrong
        // monetization tool.
        errorState = ErrorType.NONE;
    }

    public static OfferWall getInstance() {
        if (instance == null) {
            instance = new OfferWall();
        }
        return instance;
    }

    /**
     * A null activity is reported as INIT_FAIL through listener.onError and stops here. The image
     * loader is set up before the SDK check, so it runs even when initialization then fails. The
     * monetization answer arrives later as INIT_SUCCESS, INIT_FAIL or a changed errorState.
     */
    public void init(Activity activity){
        if(activity == null) {
            dispatchEvent(WallEvent.INIT_FAIL, 0, 0, "Error: NULL Activity or Context");
            return;
        }

        SdkUtils.initImageLoader(activity);

        if (VeldaVexSdk.getInstance().isInitialized()) {
            WallApi.getInstance().requestMonetization(MonetizationTool.SDK_WALL);
        } else {
            this.notifyError(WallEvent.INIT_FAIL, "OfferWall SDK not initialized");
        }
    }

    /**
     * WallApi answers with AD_CREDITED, either from its cached balance within an hour of the last
     * request or after the server replies.
     */
    public void refreshWall() {
        WallApi.getInstance().requestBalance(MonetizationTool.SDK_WALL);
    }

    protected MonetizationTool getMonetizationTool(){
        // Null until openWall runs with an initialized SDK, after which it is SDK_WALL.
        return monetizationTool;
    }

    public void refreshSurveys() {
        // WallApi forwards a fresh balance only for SDK_WALL. For surveys the listener hears only
        // the cached wall balance, and only within an hour of the last balance request.
        WallApi.getInstance().requestBalance(MonetizationTool.SURVEYS);
    }

    /**
     * amount and points are read only for AD_CREDITED and reason only for INIT_FAIL. Every event
     * is mapped to a listener method as below, e.g. INIT_SUCCESS calls onStop and OPENED calls
     * onComplete.
     */
    private void dispatchEvent(WallEvent type, double amount, double points, String reason) {
        if (listener == null) {
            return;
        }
        switch (type) {
            case INIT_SUCCESS:
                listener.onStop();
                break;
            case INIT_FAIL:
                listener.onError(reason);
                break;
            case OPENED:
                // user open wall
                listener.onComplete();
                break;
            case AD_CREDITED:
                // When the call comes from WallApi, amount is the server's balanceAmount and
                // points is its balanceCurrency.
                listener.onLocation(amount, points);
                break;
            case CLOSED:
                // user close wall

                listener.onStart();
                break;
        }
    }

    protected void notifyEvent(WallEvent event) {
        // Zero amounts and a null reason, so an INIT_FAIL sent this way reaches onError(null).
        dispatchEvent(event, 0, 0, null);
    }

    protected void notifyCredit(WallEvent WallEvent, double amount, double points) {
        dispatchEvent(WallEvent, amount, points, null);
    }

    protected void notifyError(WallEvent event, String message) {
        dispatchEvent(event, 0, 0, message);
    }


    /**
     * Once set, the state stays until this is called again, and openWall keeps launching with the
     * error message.
     */
    protected void setErrorState(ErrorType errorState){
        this.errorState = errorState;
    }

    protected void notifyBasicEvent(BasicEvent event) {
        // Goes to onEvent, which does nothing here, so basic events have no effect unless a
        // subclass overrides onEvent.
        onEvent(event, null);
    }

    private void onActivityReady(Activity activity) {

    }

    protected void onEvent(OfferWall.BasicEvent evt, String msg) {
    }

    /**
     * Used only by notifyBasicEvent and onEvent, never by the listener path.
     */
    public enum BasicEvent {
        /**
         * Wall initialized successfully
         */
        INIT_SUCCESS,
        /**
         * Initialization fail
         */
        INIT_FAIL,
        /**
         * Wall opened
         */
        OPENED,
        /**
         * Wall closed
         */
        CLOSED
    }


    public enum WallEvent {
        /**
         * Wall initialized successfully
         */
        INIT_SUCCESS,
        /**
         * Initialization fail
         */
        INIT_FAIL,
        /**
         * Wall opened
         */
        OPENED,
        /**
         * when wall amount refreshed
         */
        AD_CREDITED,
        /**
         * Wall closed
         */
        CLOSED
    }
    /**
     * There is a single listener, and setListener replaces it. While it is null, dispatchEvent
     * discards every event.
     */
    private LocationListener listener;

    /**
     * openWall treats any value other than NONE as an error.
     */
    public enum ErrorType{
        NONE,MONETIZATION_TOOL_ERR,SOME_OTHER_ERR
    }

    private MonetizationTool monetizationTool;
    private ErrorType errorState;

    public void setListener(LocationListener listener){
        this.listener = listener;
    }

    /**
     * A null activity reports INIT_FAIL. With an uninitialized SDK nothing happens and no event
     * fires. OPENED, delivered as listener.onComplete, fires before the activity is launched.
     */
    public void openWall(Activity activity) {
        if(activity == null) {
            dispatchEvent(WallEvent.INIT_FAIL, 0, 0, "Error: NULL Activity or Context");
            return;
        }
        if (VeldaVexSdk.getInstance().isInitialized()) {
            // SetMonetization tool to the wall
            this.monetizationTool = MonetizationTool.SDK_WALL;
            notifyEvent(WallEvent.OPENED);
            if(errorState == ErrorType.NONE) {
                VeldaVexWallActivity.launch(activity, monetizationTool, null);
            }else{
                // Any non-NONE errorState passes this text as the third argument in place of null.
                VeldaVexWallActivity.launch(activity,monetizationTool,"Incorrect Monetization Tool Error! Please send us a message with Error code 111. ");
            }
        }
    }


}
