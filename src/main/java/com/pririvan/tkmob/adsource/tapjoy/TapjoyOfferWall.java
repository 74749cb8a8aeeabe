/*
 * Drives the Tapjoy offer wall from one shared instance. connect makes sure the SDK is connected
 * and the user id is set, then requestOfferWall requests the "offerwall" placement. If the SDK is
 * already connected, connect only sets the user id; otherwise it connects first, and
 * ConnectCallback followed by its nested UserIdCallback continues the same chain. Connection, user
 * id and request failures reach the caller through AdCallback.onError, while showing or dismissing
 * the content calls onFinish. onStart and onStop forward activity lifecycle events to the SDK.
 */
package com.pririvan.tkmob.adsource.tapjoy;

import AdListenerHolder.AdCallback;

import android.app.Activity;

import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.core.util.Logger;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyOfferWall {

  /**
   * The holder class is initialized on first access, so the instance is created lazily and shared
   * by all callers.
   */
  public static TapjoyOfferWall getInstance() {
    return InstanceHolder.INSTANCE;
  }

  final void requestOfferWall(final Activity activity, final String userId,
      final AdCallback callback) {
    // Registers the activity with the SDK before the placement is created and requested.
    Tapjoy.setActivity(activity);
    TJPlacement tjPlacement = Tapjoy.getPlacement("offerwall", new TJPlacementListener() {
      @Override
      public void onRequestSuccess(TJPlacement tjPlacement) {
        Logger.debug(
            "TapjoyOfferWall, onRequestSuccess: " + tjPlacement.getName());
        // A request that succeeds but has no content is reported as an error; if content is
        // available, nothing is reported here.
        if (!tjPlacement.isContentAvailable() && callback != null) {
          callback.onError("Connect Failure");
        }
      }

      @Override
      public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        Logger.debug("TapjoyOfferWall, onRequestFailure: " + tjError.message);
        if (callback != null) {
          callback.onError(tjError.message);
        }
      }

      @Override
      public void onContentReady(TJPlacement tjPlacement) {
        Logger.debug("TapjoyOfferWall, onContentReady: " + tjPlacement.getName());
        // Content is shown as soon as it is ready, with no separate show call from the caller.
        tjPlacement.showContent();
      }

      @Override
      public void onContentShow(TJPlacement tjPlacement) {
        Logger.debug("TapjoyOfferWall, onContentShow: " + tjPlacement.getName());
        // onFinish is called both here and on dismissal, so a caller may receive it twice for one
        // wall.
        if (callback != null) {
          callback.onFinish();
        }
      }

      @Override
      public void onContentDismiss(TJPlacement tjPlacement) {
        Logger.debug("TapjoyOfferWall, onContentDismiss: " + tjPlacement.getName());
        if (callback != null) {
          callback.onFinish();
        }
      }

      @Override
      public void onClick(TJPlacement tjPlacement) {
        Logger.debug("TapjoyOfferWall, onClick: " + tjPlacement.getName());
      }

      // Reward and purchase requests are only logged; no callback reaches the caller.
      @Override
      public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest,
          String rewardId, int quantity) {
        Logger.debug("TapjoyOfferWall, onRewardRequest: " + rewardId + " quantity：" + quantity);
      }

      @Override
      public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest,
          String productId) {
        Logger.debug("TapjoyOfferWall, onPurchaseRequest: " + tjPlacement.getName()
            + " productId： " + productId);
      }
    });

    tjPlacement.setVideoListener(new TJPlacementVideoListener() {

      @Override
      public void onVideoStart(TJPlacement tjPlacement) {
        Logger.debug("TapjoyOfferWall, onVideoStart: " + tjPlacement.getName());
      }

      @Override
      public void onVideoError(TJPlacement tjPlacement, String s) {
        Logger.warn("TapjoyOfferWall, onVideoError: " + tjPlacement.getName() + " s: " + s);
      }

      @Override
      public void onVideoComplete(TJPlacement tjPlacement) {
        Logger.debug("TapjoyOfferWall, onVideoComplete: " + tjPlacement.getName());
      }
    });

    // Sets the user id again, this time without a listener, so the request below does not wait for
    // a result.
    Tapjoy.setUserID(userId);
    // Starts the asynchronous request; its results arrive in the placement listener above.
    tjPlacement.requestContent();
  }

  public void onStart(Activity activity) {
    Tapjoy.onActivityStart(activity);
  }

  public void onStop(Activity activity) {
    Tapjoy.onActivityStop(activity);
  }

  public void connect(final Activity activity, final String userId, final AdCallback callback) {
    // These flags are used only by Tapjoy.connect below; the already-connected path ignores them.
    Hashtable<String, Object> connectFlags = new Hashtable<>();
    connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

    // When already connected, the code skips connecting and only updates the user id before
    // requesting the wall.
    if (Tapjoy.isConnected()) {
      Tapjoy.setUserID(userId, new TJSetUserIDListener() {
        @Override
        public void onSetUserIDSuccess() {
          Logger.debug("TapjoyOfferWall, onSetUserIDSuccess");
          requestOfferWall(activity, userId, callback);
        }

        @Override
        public void onSetUserIDFailure(String s) {
          Logger.warn("TapjoyOfferWall, onSetUserIDFailure: " + s);
          if (callback != null) {
            callback.onError(s);
          }
        }
      });
      // Returning here keeps Tapjoy.connect from running when the SDK is already connected.
      return;
    }
    // Connection results go to ConnectCallback, which carries the user id, activity and callback
    // forward.
    Tapjoy.connect(TkMobProvider.get(), "YOUR_TAPJOY_SDK_KEY", connectFlags,
        new ConnectCallback(this, userId, activity, callback));
  }

  // After connecting, sets the user id and then requests the offer wall.
  class ConnectCallback implements TJConnectListener {

    /**
     * Captured state needed after the asynchronous connect, because the listener is invoked later
     * without these arguments.
     */
    final TapjoyOfferWall offerWall;
    final String userId;
    final Activity activity;
    final AdCallback callback;

    ConnectCallback(TapjoyOfferWall offerWall, String userId, Activity activity,
        AdCallback callback) {
      this.offerWall = offerWall;
      this.userId = userId;
      this.activity = activity;
      this.callback = callback;
    }

    @Override
    public void onConnectSuccess() {
      Logger.debug("TapjoyOfferWall, onConnectSuccess userId: " + userId);
      // Second asynchronous step: the wall is requested only after the user id is accepted.
      Tapjoy.setUserID(userId, new UserIdCallback(this));
    }

    @Override
    public void onConnectFailure() {
      Logger.warn("TapjoyOfferWall, onConnectFailure");
      if (callback != null) {
        callback.onError("Connect Failure");
      }
    }

    /**
     * Reads the enclosing ConnectCallback's userId and callback directly and its activity through
     * connectCallback; both refer to the same object, passed in at creation.
     */
    class UserIdCallback implements TJSetUserIDListener {

      final ConnectCallback connectCallback;

      UserIdCallback(ConnectCallback callback) {
        this.connectCallback = callback;
      }

      @Override
      public void onSetUserIDSuccess() {
        Logger.debug("TapjoyOfferWall, onSetUserIDSuccess");
        offerWall.requestOfferWall(connectCallback.activity, userId, callback);
      }

      @Override
      public void onSetUserIDFailure(String s) {
        Logger.warn("TapjoyOfferWall, onSetUserIDFailure: " + s);
        if (callback != null) {
          callback.onError(s);
        }
      }
    }
  }


  private static final class InstanceHolder {

    /**
     * Built once, when InstanceHolder is first touched by getInstance.
     */
    private static final TapjoyOfferWall INSTANCE = new TapjoyOfferWall();
  }
}
