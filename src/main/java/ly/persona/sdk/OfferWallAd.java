/*
 * Keeps one OfferWallAd per placement ID in a static map and opens the offer wall activity for it.
 * show() checks the network, the placement ID, the shown state and availability in that order. On
 * the first failure it reports the error through notifyError and stops; otherwise it starts
 * OfferWallActivity with the placement ID as an extra. buildUrl builds the widget URL from
 * Endpoint.PERSONA, the "/androidwidget/" path and the query from getParams. dispose drops a
 * cached instance only while its wall has not been shown.
 */
package ly.persona.sdk;

import app.callbacks.BaseCallbacks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;
import ly.persona.sdk.model.QueryParams;
import ly.persona.sdk.model.SdkException;

import java.util.HashMap;
import java.util.Map;

/**
 * OfferWall ad instance.
 * <p>
 * {@link #show()} opens the offer wall in {@link OfferWallActivity}.
 */
@SuppressWarnings("WeakerAccess")
public final class OfferWallAd extends AdPresenter<OfferWallAd, BaseCallbacks> {

	public static final String TAG = "OfferWallAd";

	/**
	 * Plain HashMap keyed by placement ID; it is touched only inside the static synchronized
	 * dispose and getInstance, which serialize access on the class lock.
	 */
	private static final Map<String, OfferWallAd> instances = new HashMap<>();


	@VisibleForTesting
	protected OfferWallAd() {
		super();
	}


	/**
	 * Release the instance and remove it from the cache, unless it has been shown.
	 */
	public static synchronized void dispose(@NonNull final String placementId) {
		// Null and empty IDs return here, so the "" entry that getInstance stores for a null ID is
		// never removed by dispose.
		if (TextUtils.isEmpty(placementId)) return;

		OfferWallAd ad = instances.containsKey(placementId)
				? instances.get(placementId) : null;

		// An ad whose wall is open stays cached and unreleased.
		if (ad != null && !ad.isShown()) {
			ad.clearCache();
			instances.remove(placementId);
			SdkLogger.logInfo(TAG, "disposed");
		}
	}

	/**
	 * Returns the cached instance of OfferWall, creating it if needed.
	 *
	 * @param placementId ad ID
	 */
	public static synchronized OfferWallAd getInstance(@NonNull final String placementId) {
		// A null placement ID maps to the "" key, so all null callers share one instance, and
		// isAvailable reports false for it because its placement ID is empty.
		String key = placementId != null ? placementId : "";

		OfferWallAd ad = instances.containsKey(key) ? instances.get(key) : null;

		if (ad == null) {
			synchronized (OfferWallAd.class) {
				if (instances.containsKey(key)) {
					ad = instances.get(key);
				}

				if (ad == null) {
					ad = new OfferWallAd();
					ad.setPlacementId(key);
					instances.put(key, ad);
				}
			}
		}

		return ad;
	}


	@Override
	final String buildUrl() {
		// The base URL comes from Endpoint.PERSONA at call time, so a setUrl on that constant
		// changes every URL built afterwards.
		UrlRequest request = new UrlRequest(Endpoint.PERSONA, "/androidwidget/");
		request.setUrlParams(getParams());
		String url = request.buildUrl();
		SdkLogger.logDebugTagged(TAG, url);
		return url;
	}

	@Override
	public boolean isAvailable() {
		// A placement ID is required on top of the base checks because it is sent as the appid
		// parameter.
		return super.isAvailable() && !TextUtils.isEmpty(getPlacementId());
	}

	@Override
	public void show() {
		// Only the first failing check is reported: with no network and an empty ID, the caller
		// sees only the "No network" error.
		if (!RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
			notifyError(SdkException.create(3, "No network"));
			return;
		}

		if (TextUtils.isEmpty(getPlacementId())) {
			notifyError(SdkException.create(1, "appId should not be empty."));
			return;
		}

		if (isShown()) {
			notifyError(SdkException.create(5, "Advertise already has been showed"));
			return;
		}

		if (!isAvailable()) {
			notifyError(SdkException.create(4, "No ads available now"));
			return;
		}

		final Intent intent = new Intent(AdSdk.getAppContext(), OfferWallActivity.class);
		// The intent is started from the application context rather than an activity, which is why
		// it needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(TAG, getPlacementId());

		logTestInfo("Starting offers activity");
		safedkStartActivity(AdSdk.getAppContext(), intent);
	}


	@Override
	protected void onCleared() {

	}

	@VisibleForTesting
	protected QueryParams<String, Object> getParams() {
		// Any Throwable is printed and swallowed, so the caller gets the parameters added before
		// the failure; for example, if getUserId throws, only appid is present.
		QueryParams<String, Object> params = new QueryParams<>();
		try {
			RequestData core = AdSdk.core;
			params.add("appid", getPlacementId());
			params.add("userid", core.getUserId());
			params.add("google_aid", core.getAdvertisingId());
			params.add("locale", DeviceUtils.getLocale());
			Map<String, String> userParams = getExtras();
			// Of the caller's extras, only pub_click_id is forwarded; other keys are ignored, and
			// an empty value is skipped the same as a missing one.
			if (CollectionUtils.isNotEmpty(userParams) &&
			    userParams.containsKey("pub_click_id")) {
				String click_id = userParams.get("pub_click_id");
				// click ids longer than 32 characters are not sent
				if (!TextUtils.isEmpty(click_id) && click_id.length() <= 32) {
					params.add("pub_click_id", click_id);
				}
			}

		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Starts the activity after reporting the ad click to SafeDK.
	 */
	public static void safedkStartActivity(Context context, Intent intent) {
		// The call is logged even when the intent is null, in which case nothing is reported or
		// started.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		BrandSafetyUtils.detectAdClick(intent, "ly.persona.sdk");
		context.startActivity(intent);
	}

}
