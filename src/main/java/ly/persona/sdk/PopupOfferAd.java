/*
 * Shows a popup offer in two phases that share the base class's loading and ready flags. load()
 * fetches a popup URL into cacheKey on a background task and reports onCreate, then onPause or
 * onError, on the main thread. show() requires that cacheKey, fetches the placement's offer into
 * adData, and downloads its assets keyed by cacheKey. If the instance is then ready, it opens
 * PopupOfferActivity from the main thread. Both phases run as BackgroundExecutor tasks with the id
 * "POPUP_OFFER", which clearCache cancels. Instances are cached per placement ID, and dispose
 * leaves loading or shown ones in place.
 */
package ly.persona.sdk;

import app.callbacks.BaseCallbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;
import ly.persona.sdk.model.SdkException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class PopupOfferAd extends AdPresenter<PopupOfferAd, BaseCallbacks> {

	public static final String TAG = "PopupOfferAd";

	/**
	 * ConcurrentHashMap, yet reads, puts and removes also happen under the class lock held by the
	 * synchronized statics.
	 */
	private static final Map<String, PopupOfferAd> instances = new ConcurrentHashMap<>();


	/**
	 * Filled only by cacheAd during show(); isAvailable and buildUrl need its offer token.
	 */
	private OfferResponse adData;
	/**
	 * Popup URL from load(); a non-empty value is what marks load() as successful, and show()
	 * refuses to proceed without it.
	 */
	private String cacheKey;


	@VisibleForTesting
	protected PopupOfferAd() {
		super();
	}


	/**
	 * Release the instance and remove it from the cache, unless it is loading or has been shown.
	 */
	public static synchronized void dispose(@NonNull final String placementId) {
		if (TextUtils.isEmpty(placementId)) return;

		PopupOfferAd ad = instances.containsKey(placementId)
				? instances.get(placementId) : null;

		if (ad != null && !ad.isLoading() && !ad.isShown()) {
			ad.clearCache();
			instances.remove(placementId);
			SdkLogger.logInfo(TAG, "disposed");
		}
	}

	/**
	 * Returns the cached instance of popup offer, creating it if needed.
	 *
	 * @param placementId ad ID
	 */
	public static synchronized PopupOfferAd getInstance(@NonNull final String placementId) {
		String key = placementId != null ? placementId : "";

		PopupOfferAd ad = instances.containsKey(key) ? instances.get(key) : null;

		if (ad == null) {
			synchronized (PopupOfferAd.class) {
				if (instances.containsKey(key)) {
					ad = instances.get(key);
				}

				if (ad == null) {
					ad = new PopupOfferAd();
					ad.setPlacementId(key);
					instances.put(key, ad);
				}
			}
		}

		return ad;
	}


	@Override
	protected void clearCache() {
		try {
			logTestInfo("Clear Popup Offers cache");

			// Queued popup tasks are cancelled before the fields below are reset.
			BackgroundExecutor.cancelTask("POPUP_OFFER", true);

			super.clearCache();

			adData = null;
			cacheKey = null;
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}


	@Override
	String buildUrl() {
		// The result is the offer token, or null until show() has fetched an offer.
		return OfferResponse.hasOffer(adData) ? adData.offer.getToken() : null;
	}

	@Override
	public boolean isAvailable() {
		// Every condition must hold; an offer whose token is empty counts as unavailable even
		// after caching reported success.
		return AdSdk.isInitialized()
		       && isReady()
		       && !isLoading()
		       && OfferResponse.hasOffer(adData)
		       && !TextUtils.isEmpty(getPlacementId())
		       && !TextUtils.isEmpty(adData.offer.getToken());
	}

	/**
	 * Loads the popup config in the background and reports the result to the callback.
	 */
	@Override
	@RequiresPermission("android.permission.INTERNET")
	public void load() {
		if (!AdSdk.isInitialized()) {
			notifyError(SdkException.create(1, "You should initialize sdk first."));
			return;
		}

		if (TextUtils.isEmpty(getPlacementId())) {
			notifyError(SdkException.create(1, "placementId should not be empty."));
			return;
		}

		if (isLoading()) {
			notifyError(SdkException.create(5, "This ad is loading now, please wait some while"));
			return;
		}

		if (isShown()) {
			notifyError(SdkException.create(5, "Advertise already has been showed"));
			return;
		}

		// Loading is set before the task is queued, so a second load() or show() made before the
		// task runs is rejected by the isLoading checks.
		setLoading(true);
		BackgroundExecutor.enqueue(new BackgroundExecutor.Task("POPUP_OFFER", 0, "") {
			@Override
			public void doWork() {
				try {
					if (RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
						SessionManager sessionManager = SessionManager.getInstance();
						if (!sessionManager.hasSessionKey()) {
							// Loading is cleared before returning so that a later load() is not
							// rejected as still loading.
							setLoading(false);
							notifyError(SdkException.create(1, "You should initialize sdk first."));
							return;
						}

						final Handler uiHandler = new Handler(Looper.getMainLooper());

						// onCreate is posted before the fetch, so the listener hears of the start
						// while the fetch runs on this background thread.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								BaseCallbacks listener = getCallback();
								if (listener != null) {
									listener.onCreate();
								}
							}
						});

						// Runs synchronously here; afterwards cacheKey and the ready flag tell
						// whether a popup URL was obtained.
						loadPopupConfig();

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								BaseCallbacks listener = getCallback();

								if (listener != null) {
									// Ready at this point means only that a popup URL was
									// obtained; the offer itself is fetched later by show().
									if (isReady()) {
										listener.onPause();
									} else {
										listener.onError(new RuntimeException("No ads available now"));
									}
								}

								// Loading is cleared again on the main thread, after the listener
								// has been called.
								setLoading(false);
							}
						});
					} else {
						setLoading(false);
						notifyError(SdkException.create(3, "No network"));
					}
				}
				catch (Throwable e) {
					// Clearing loading on failure keeps the instance from being stuck, so it can
					// load again or be disposed.
					setLoading(false);
					notifyError(SdkException.create(2, "loadAd", e));
				}
			}
		});
	}

	@Override
	public void show() {
		showPopup();
	}

	private synchronized void showPopup() {
		if (!AdSdk.isInitialized()) {
			notifyError(SdkException.create(1, "You should initialize sdk first."));
			return;
		}

		if (TextUtils.isEmpty(getPlacementId())) {
			notifyError(SdkException.create(1, "placementId should not be empty."));
			return;
		}

		if (isLoading()) {
			notifyError(SdkException.create(5, "This ad is loading now, please wait some while"));
			return;
		}

		if (isShown()) {
			notifyError(SdkException.create(5, "Advertise already has been showed"));
			return;
		}

		// An empty cacheKey means load() has not succeeded, so there is no key to cache assets
		// under.
		if (TextUtils.isEmpty(cacheKey)) {
			notifyError(SdkException.create(4, "Use load() first before show()"));
			return;
		}

		BackgroundExecutor.enqueue(new BackgroundExecutor.Task("POPUP_OFFER", 0, "") {
			@Override
			public void doWork() {
				try {
					if (RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
						SessionManager sessionManager = SessionManager.getInstance();
						if (!sessionManager.hasSessionKey()) {
							notifyError(SdkException.create(1, "You should initialize sdk first."));
							return;
						}

						// The fetch runs on this thread; the ready flag it leaves behind decides,
						// on the main thread, whether the activity starts.
						cacheAd();

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (isReady()) {
									startPopupActivity();
								} else {
									BaseCallbacks listener = getCallback();

									if (listener != null) {
										listener.onError(new RuntimeException("No ads available now"));
									}
								}
							}
						});

					} else {
						notifyError(SdkException.create(3, "No network"));
					}
				}
				catch (Throwable e) {
					notifyError(SdkException.create(2, "loadAd", e));
				}
			}
		});

	}

	private void cacheAd() {
		// onStart clears adData and the flags. step asks the session loader for the placement's
		// offers and records the asset download result in active. hasNext asks for another step
		// while there is no data or the download failed. onStop sets ready from active. runCycles
		// is given 3.
		new CountedRunner<OfferResponse>() {

			@Override
			void onStart() {
				adData = null;
				setLoading(true);
				setReady(false);
			}

				@Override
				boolean hasNext() {
					return adData == null || !active;
				}

				@Override
				void onStop() {
					setReady(active);
					setLoading(false);


					String summaryMessage = isReady() ? "Popup Offers caching is finished" : "Popup Offers caching failed";
					logTestInfo(summaryMessage);
				}

				@Override
				void step() {
					SessionManager sessionManager = SessionManager.getInstance();

					adData = sessionManager.loader.getPopupOffers(getPlacementId());
					// Assets are downloaded only when both a cacheKey from load() and offer data
					// exist.
					if (cacheKey != null && adData != null) {

						logTestInfo("Got Popup Offers");
						logTestInfo("Try to cache Popup Offers");
						active = AdAssetDownloader.downloadPopupOffers(cacheKey, adData);
					}
				}
			}.runCycles(3);
	}

	private void startPopupActivity() {
		// The checks are repeated on the main thread because state may have changed since show()
		// queued its task; isAvailable now needs the token fetched by cacheAd.
		if (!RestClient.isNetworkAvailable(AdSdk.getAppContext())) {
			notifyError(SdkException.create(3, "No network"));
			return;
		}

		if (TextUtils.isEmpty(getPlacementId())) {
			notifyError(SdkException.create(1, "placementId should not be empty."));
			return;
		}

		if (isShown()) {
			notifyError(SdkException.create(4, "Advertise already has been showed"));
			return;
		}

		if (!isAvailable()) {
			notifyError(SdkException.create(4, "No ads available now"));
			return;
		}

		final Intent intent = new Intent(AdSdk.getAppContext(), PopupOfferActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(TAG, getPlacementId());

		logTestInfo("Starting popup offers activity");

		safedkStartActivity(AdSdk.getAppContext(), intent);
	}

	private void loadPopupConfig() {
		// onStart also clears adData and cacheKey, so an earlier offer does not survive a new
		// load. step asks AdAssetDownloader for the popup URL, hasNext asks for another try while
		// it is empty, and onStop sets ready when it is non-empty. runCycles is given 3.
		new CountedRunner<String>() {

			@Override
			void onStart() {
				adData = null;
				setLoading(true);
				setReady(false);
				cacheKey = null;
			}

			@Override
			boolean hasNext() {
				return TextUtils.isEmpty(cacheKey);
			}

			@Override
			void onStop() {
				setLoading(false);
				setReady(!TextUtils.isEmpty(cacheKey));
			}

			@Override
			void step() {
				cacheKey = AdAssetDownloader.getPopupUrl();
			}
		}.runCycles(3);
	}


	String getBannerUrl() {
		// Returns the offer data's impressionId, or null before any offer has been fetched.
		return adData != null ? adData.impressionId : null;
	}

	@VisibleForTesting
	protected OfferResponse getAdData() {
		return adData;
	}

	String getLinkUrl() {
		// Unlike getBannerUrl, this needs an offer inside adData, not just adData itself.
		return OfferResponse.hasOffer(adData) ? adData.trackingUrl : null;
	}

	@VisibleForTesting
	protected void setAdData(OfferResponse adData) {
		this.adData = adData;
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

	@Override
	protected void onCleared() {

	}
}
