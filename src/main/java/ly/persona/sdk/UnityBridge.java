package ly.persona.sdk;

import app.callbacks.BaseCallbacks;
import app.callbacks.ExtendedCallbacks;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.ResultCallback;
import ly.persona.sdk.model.SdkException;

/**
 * Static entry points called from Unity scripts. Results go back through UnitySendMessage to the
 * GameObject named by receiver, with a JSON string or an empty string as payload. Methods that
 * touch Unity return silently when the UnityPlayer class cannot be loaded.
 */
public final class UnityBridge {

    /**
     * Sets sdk log output enabled.
     *
     * @param enabled flag
     */
    public static void setSdkLogEnabled(final boolean enabled) {
        AdSdk.setLogEnabled(enabled);
    }

    /**
     * Checks if sdk was initialized.
     */
    public static boolean isSdkInitialized() {
        return AdSdk.isInitialized();
    }

    /**
     * Initializes sdk with API key and reports the result to the Unity receiver.
     *
     * @param apiKey API key
     */
    public static void initSdk(final String receiver,
                               final String apiKey,
                               final String userInfoJson) {
        // Without Unity there is nowhere to report the result, so initialization is not started at
        // all.
        if (!isUnityAvailable()) {
            return;
        }
        // User info goes onto the shared request before initialization starts; missing or
        // malformed JSON leaves the request as it was.
        applyUserInfo(userInfoJson);
        // The application context is passed so the SDK does not keep a reference to the current
        // activity.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        AdSdk.initWithCallback(context, apiKey, new AdSdk.InitCallback() {
            @Override
            public void onSuccess() {
                // ConfigureSuccess carries an empty payload and is sent before any campaign
                // callbacks are attached.
                sendUnityMessage(receiver, "ConfigureSuccess", "");
                // Campaign callbacks are attached after init only when the global cache is
                // enabled.
                if (CampaignCache.isEnabled()) {
                    preCacheCampaigns(receiver);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                final String error = buildErrorJson(throwable);
                sendUnityMessage(receiver, "ConfigureFailure", error);
            }
        });
    }

    /**
     * Attaches campaign callbacks to rewarded video and video interstitial placements.
     */
    private static void preCacheCampaigns(final String receiver) {
        // Only rewarded_video and video_interstitial placements get a Unity callback; other types
        // are skipped. Any failure is logged and swallowed so it never escapes the init success
        // callback.
        try {
            final List<Initialization.Placement> campaigns = SessionManager.getInstance().getCampaigns();
            if (CollectionUtils.isNotEmpty(campaigns)) {
                for (final Initialization.Placement placement : campaigns) {
                    switch (placement.type) {
                        case "rewarded_video":
                        case "video_interstitial":
                            final CampaignAd campaignAd = CampaignAd.getInstance(placement.id);
                            final BaseCallbacks callback = createCampaignCallback(receiver, placement.id);
                            campaignAd.setCallback(callback);
                            break;
                    }
                }
            }
        } catch (Throwable throwable) {
            SessionManager.getInstance().loader.logError(throwable, "Can't preCache ads after initialization");
        }
    }

    /**
     * Loads native banners.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     * @param autoCache   cache flag passed to the native ad
     * @param amount      amount of native ads to load
     */
    public static void loadNativeAds(final String receiver,
                                     final String placementId,
                                     final Boolean autoCache,
                                     final String mediaType,
                                     final int amount) {
        if (!isUnityAvailable()) {
            return;
        }
        final NativeAd nativeAd = NativeAd.getInstance(placementId);
        nativeAd.setCacheEnabled(autoCache)
                .setMediaType(mediaType)
                .setCallback(new ExtendedCallbacks() {

                    @Override
                    public void onError(final Throwable throwable) {
                        final String error = buildErrorJsonWithPlacement(throwable, placementId);
                        sendUnityMessage(receiver, "FailureNativeCallback", error);
                    }

                    @Override
                    public void onItemsLoaded(final List<NativeAdData> items) {
                        // The payload is built from the placement's stored entity, not from the
                        // items argument.
                        try {
                            final NativeAd nativeAd = NativeAd.getInstance(placementId);
                            final AdResponse nativeAdList = nativeAd.getEntity();
                            final JSONObject jsonObject = nativeAdList.toJson(placementId);
                            final String data = jsonObject.toString();
                            sendUnityMessage(receiver, "PrecacheNativeCallback", data);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            //report JSON failures as load errors
                            onError(throwable);
                        }
                    }
                })
                .loadAds(amount);
    }

    /**
     * Tracks a native ad click with query params.
     *
     * @param placementId placement id
     * @param params      params json {"key1":"value1","key2":"value2",...}
     */
    public static void nativeTrackClickWithParams(String placementId,
                                                  final String adId,
                                                  final String params) {
        if (!isUnityAvailable()) {
            return;
        }
        // Null, empty or unparsable params yield null, which is passed on to setParams as is.
        final Map<String, String> extras = toParamsMap(params);
        NativeAd.getInstance(placementId).setParams(extras).trackClick(adId);
    }

    /**
     * Performs impression tracking.
     *
     * @param placementId placement id
     * @param url         impression url
     */
    public static void nativeTrackImpression(String placementId,
                                             final String url) {
        if (!isUnityAvailable()) {
            return;
        }
        NativeAd.getInstance(placementId).trackImpression(url);
    }

    public static void nativeOpenActivity(String placementId,
                                          final @NonNull String adId,
                                          final @NonNull String url) {
        if (!isUnityAvailable()) {
            return;
        }
        NativeAd.getInstance(placementId).openAdActivity(adId, url);
    }

    /**
     * Performs videoEvent tracking.
     *
     * @param placementId placement id
     * @param url         videoEvent url
     */
    public static void nativeTrackVideoEvent(final String placementId,
                                             final String url) {
        if (!isUnityAvailable()) {
            return;
        }
        NativeAd.getInstance(placementId).trackVideoEvent(url);
    }

    /**
     * Tracks a native ad click without params.
     *
     * @param placementId placement id
     * @param url         click url to track
     */
    public static void nativeTrackClick(String placementId,
                                        final String url) {
        nativeTrackClickWithParams(placementId, url, null);
    }

    /**
     * SdkException gives errorCode and errorMessage; any other throwable gives only errorMessage
     * from toString(), e.g. "java.io.IOException: timeout". A null throwable ends in "{}" because
     * the exception is swallowed.
     */
    private static String buildErrorJson(final Throwable throwable) {
        final JSONObject json = new JSONObject();
        try {
            if (throwable instanceof SdkException) {
                final SdkException error = (SdkException) throwable;
                json.put("errorCode", error.getErrorCode())
                        .put("errorMessage", error.getMessage());
            } else {
                json.put("errorMessage", throwable.toString());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return json.toString();
    }

    private static String buildCanViewJson(final String placementId, final boolean canView) {
        final JSONObject json = new JSONObject();
        try {
            json.put("placementId", placementId)
                    .put("canView", canView);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return json.toString();
    }

    /**
     * amount is left out when there is no impression, so Unity must treat it as optional.
     */
    private static String buildRewardJson(final String placementId, final Impression impression) {
        final JSONObject json = new JSONObject();
        try {
            json.put("placementId", placementId);
            if (impression != null) {
                json.put("amount", impression.getRewardAmount());
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same shape as buildErrorJson plus placementId. A null placement leaves the key out, since
     * org.json drops a key put with null; a null throwable still gives "{}".
     */
    private static String buildErrorJsonWithPlacement(final Throwable throwable, final String placement) {
        final JSONObject json = new JSONObject();
        try {
            if (throwable instanceof SdkException) {
                final SdkException error = (SdkException) throwable;
                json.put("errorCode", error.getErrorCode())
                        .put("errorMessage", error.getMessage())
                        .put("placementId", placement);

            } else {
                json.put("errorMessage", throwable.toString())
                        .put("placementId", placement);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Payload for precache and close messages, e.g. {"placementId":"abc"}.
     */
    private static String buildPlacementJson(final String placement) {
        final JSONObject json = new JSONObject();
        try {
            json.put("placementId", placement);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns null, not an empty map, for null, empty or unparsable input; callers pass that
     * straight to setParams. Parse errors are only printed.
     */
    private static Map<String, String> toParamsMap(final String params) {
        Map<String, String> map = null;
        try {
            if (!TextUtils.isEmpty(params)) {
                final JSONObject json = new JSONObject(params);
                map = JsonUtils.toStringMapOrEmpty(json);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return map;
    }

    /**
     * Every message to Unity goes through here; receiver must name a GameObject in the loaded
     * scene and method one of its script methods.
     */
    private static void sendUnityMessage(final String receiver,
                                         final String method,
                                         final String message) {
        UnityPlayer.UnitySendMessage(receiver, method, message);
    }

    /**
     * Checked on every call rather than cached; each miss prints a stack trace and makes the
     * caller return without doing anything.
     */
    static boolean isUnityAvailable() {
        boolean pass = false;
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            pass = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return pass;
    }

    /**
     * Applies user info from JSON to the sdk ad request.
     */
    public static void applyUserInfo(String userInfoJson) {
        // Missing fields are still applied: optString yields "" and optInt yields 0, so an absent
        // age becomes 0 and overwrites an earlier value. A parse error is printed and nothing is
        // changed.
        try {
            if (!TextUtils.isEmpty(userInfoJson)) {
                final JSONObject json = new JSONObject(userInfoJson);

                String dateOfBirth = json.optString("dateOfBirth");
                String gender = json.optString("gender");
                Integer age = json.optInt("age");
                String userId = json.optString("userId");

                final RequestData adRequest = AdSdk.core;
                adRequest.setBirthday(dateOfBirth);
                adRequest.setGender(gender);
                adRequest.setAge(age);
                adRequest.setUserId(userId);
            }
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Loads Rewarded video / Interstitial video ad.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     */
    public static void showCampaign(final String receiver, final String placementId) {
        if (!isUnityAvailable()) {
            return;
        }
        final CampaignAd campaignAd = CampaignAd.getInstance(placementId);
        final BaseCallbacks callback = createCampaignCallback(receiver, placementId);
        // Only loads; nothing is shown here. Readiness reaches Unity as PrecacheCampaignCallback,
        // and display is done by showCampaign(placementId).
        campaignAd.setCallback(callback).loadAd();
    }

    /**
     * Maps ad events to Unity messages: onData to the reward message, onPause to
     * PrecacheCampaignCallback, onStop to close, onError to failure. Every payload names the
     * placement.
     */
    private static BaseCallbacks createCampaignCallback(final String receiver, final String placementId) {
        return new BaseCallbacks() {
            @Override
            public void onData(final Impression impression) {
                final String reward = buildRewardJson(placementId, impression);
                sendUnityMessage(receiver, "DidReceiveRewardCampaignCallback", reward);
            }

            @Override
            public void onError(final Throwable throwable) {
                final String error = buildErrorJsonWithPlacement(throwable, placementId);
                sendUnityMessage(receiver, "FailureCampaignCallback", error);
            }

            @Override
            public void onPause() {
                final String data = buildPlacementJson(placementId);
                sendUnityMessage(receiver, "PrecacheCampaignCallback", data);
            }

            @Override
            public void onStop() {
                final String close = buildPlacementJson(placementId);
                sendUnityMessage(receiver, "CloseCampaignCallback", close);
            }
        };
    }

    /**
     * Checks if Rewarded video ad is ready to be shown.
     *
     * @param placementId placement id
     */
    public static boolean isCampaignReady(final String placementId) {
        final CampaignAd ad = CampaignAd.getInstance(placementId);
        return ad.isSdkInitialized();
    }

    /**
     * Checks if Rewarded video ad is failed.
     *
     * @param placementId placement id
     */
    public static boolean isCampaignFailed(final String placementId) {
        final CampaignAd ad = CampaignAd.getInstance(placementId);
        return ad.isFailed();
    }

    /**
     * Shows Rewarded video ad with specified parameters.
     *
     * @param placementId placement id
     * @param params      params json
     */
    public static void showCampaignWithParams(final String placementId,
                                              final String params) {
        if (!isUnityAvailable()) {
            return;
        }
        // No callback is attached here, so show events reach Unity only through a callback set
        // earlier for this placement, for example by showCampaign(receiver, placementId) or by
        // precaching after init.
        final Map<String, String> extras = toParamsMap(params);
        final CampaignAd campaignAd = CampaignAd.getInstance(placementId);
        campaignAd.setParams(extras).show();
    }

    /**
     * Shows Rewarded video ad.
     *
     * @param placementId placement id
     */
    public static void showCampaign(final String placementId) {
        showCampaignWithParams(placementId, null);
    }

    /**
     * Validates Rewarded ad.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     */
    public static void canViewCampaign(final String receiver, final String placementId) {
        if (!isUnityAvailable()) {
            return;
        }
        final CampaignAd campaignAd = CampaignAd.getInstance(placementId);
        // The answer reaches Unity only as CanViewCampaignCallback with placementId and canView,
        // not as a return value.
        campaignAd.canView(new ResultCallback() {
            @Override
            public void onResult(final boolean result) {
                final String canView = buildCanViewJson(placementId, result);
                sendUnityMessage(receiver, "CanViewCampaignCallback", canView);
            }
        });
    }

    /**
     * Checks if Offer Wall ad is ready to be shown.
     *
     * @param placementId placement id
     */
    public static boolean isOfferWallReady(final String placementId) {
        final OfferWallAd ad = OfferWallAd.getInstance(placementId);
        return ad.isSdkInitialized();
    }

    /**
     * Checks if Offer Wall ad is failed to be shown.
     *
     * @param placementId placement id
     */
    public static boolean isOfferWallFailed(final String placementId) {
        final OfferWallAd ad = OfferWallAd.getInstance(placementId);
        return ad.isFailed();
    }

    /**
     * Loads and shows (if success) Offer Wall ad without specified parameters.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     */
    public static void showOfferWall(final String receiver, final String placementId) {
        UnityBridge.showOfferWallWithParams(receiver, placementId, null);
    }

    /**
     * Loads and shows (if success) Offer Wall ad with specified parameters.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     * @param params      params json
     */
    public static void showOfferWallWithParams(final String receiver, final String placementId,
                                               final String params) {
        if (!isUnityAvailable()) {
            return;
        }
        final Map<String, String> extras = toParamsMap(params);
        // clickId is renamed to pub_click_id, keeping its value; other keys pass unchanged. Null
        // or empty params skip this step.
        if (CollectionUtils.isNotEmpty(extras)) {
            if (extras.containsKey("clickId")) {
                final String clickId = extras.get("clickId");
                extras.put("pub_click_id", clickId);
                extras.remove("clickId");
            }
        }
        final OfferWallAd offerWallAd = OfferWallAd.getInstance(placementId);
        // Only failure and close are forwarded for the offer wall; no precache or reward message
        // is sent.
        final BaseCallbacks callback = new BaseCallbacks() {

            @Override
            public void onError(final Throwable throwable) {
                final String error = buildErrorJsonWithPlacement(throwable, placementId);
                sendUnityMessage(receiver, "FailureOfferWallCallback", error);
            }

            @Override
            public void onStop() {
                final String close = buildPlacementJson(placementId);
                sendUnityMessage(receiver, "CloseOfferWallCallback", close);
            }
        };
        offerWallAd.setParams(extras)
                .setCallback(callback)
                .show();
    }

    /**
     * Checks if Popup Offer ad is ready to be shown.
     *
     * @param placementId placement id
     */
    public static boolean isPopupOfferReady(final String placementId) {
        final PopupOfferAd ad = PopupOfferAd.getInstance(placementId);
        return ad.isSdkInitialized();
    }

    /**
     * Checks if Popup Offer ad is failed to be shown.
     *
     * @param placementId placement id
     */
    public static boolean isPopupOfferFailed(final String placementId) {
        final PopupOfferAd ad = PopupOfferAd.getInstance(placementId);
        return ad.isFailed();
    }

    /**
     * Shows Popup Offer ad without specified parameters.
     *
     * @param placementId placement id
     */
    public static void showPopupOffer(final String placementId) {
        UnityBridge.showPopupOfferWithParams(placementId, null);
    }

    /**
     * Preloads / enables Popup Offer and sends 'PrecachePopupOfferCallback' callback when ready.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     */
    public static void preloadPopupOffer(final String receiver, final String placementId) {
        if (!isUnityAvailable()) {
            return;
        }
        final PopupOfferAd popupOfferAd = PopupOfferAd.getInstance(placementId);
        final BaseCallbacks callback = new BaseCallbacks() {

            @Override
            public void onPause() {
                // Unlike the other precache messages, this one carries an empty payload rather
                // than the placement id.
                sendUnityMessage(receiver, "PrecachePopupOfferCallback", "");
            }

            @Override
            public void onError(final Throwable throwable) {
                final String error = buildErrorJsonWithPlacement(throwable, placementId);
                sendUnityMessage(receiver, "FailurePopupOfferCallback", error);
            }

            @Override
            public void onStop() {
                final String close = buildPlacementJson(placementId);
                sendUnityMessage(receiver, "ClosePopupOfferCallback", close);
            }
        };
        // Only loads; the show methods for popup offers attach no callback of their own.
        popupOfferAd.setCallback(callback).loadAd();
    }

    /**
     * Loads and shows (if success) Popup Offer ad with specified parameters.
     *
     * @param placementId placement id
     * @param params      params json
     */
    public static void showPopupOfferWithParams(final String placementId,
                                                final String params) {
        if (!isUnityAvailable()) {
            return;
        }
        final Map<String, String> extras = toParamsMap(params);
        final PopupOfferAd popupOfferAd = PopupOfferAd.getInstance(placementId);
        // Attaches no callback; events go to one set earlier, for example by preloadPopupOffer.
        popupOfferAd.setParams(extras)
                .show();
    }


    /**
     * Checks if AppWall ad is ready to be shown.
     *
     * @param placementId placement id
     */
    public static boolean isAppWallReady(final String placementId) {
        final AppWallAd ad = AppWallAd.getInstance(placementId);
        return ad.isSdkInitialized();
    }

    /**
     * Checks if AppWall ad is failed.
     *
     * @param placementId placement id
     */
    public static boolean isAppWallFailed(final String placementId) {
        final AppWallAd ad = AppWallAd.getInstance(placementId);
        return ad.isFailed();
    }

    /**
     * Loads and shows (if success) App Wall ad with specified parameters.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     * @param params      params json
     */
    public static void showAppWall(final String receiver, final String placementId,
                                   final String params) {
        if (!isUnityAvailable()) {
            return;
        }
        final Map<String, String> extras = toParamsMap(params);
        final AppWallAd appWallAd = AppWallAd.getInstance(placementId);
        // As with the offer wall, only failure and close are forwarded.
        final BaseCallbacks callback = new BaseCallbacks() {

            @Override
            public void onError(final Throwable throwable) {
                final String error = buildErrorJsonWithPlacement(throwable, placementId);
                sendUnityMessage(receiver, "FailureAppWallCallback", error);
            }

            @Override
            public void onStop() {
                final String close = buildPlacementJson(placementId);
                sendUnityMessage(receiver, "CloseAppWallCallback", close);
            }
        };
        appWallAd.setParams(extras)
                .setCallback(callback)
                .show();
    }

    /**
     * Loads and shows (if success) App Wall ad without specified parameters.
     *
     * @param receiver    receiver for callbacks
     * @param placementId placement id
     */
    public static void showAppWall(final String receiver, final String placementId) {
        UnityBridge.showAppWall(receiver, placementId, null);
    }


}
