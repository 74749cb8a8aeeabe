/*
 * Loads a VAST document over HTTP and follows wrapper chains until an inline ad or a stop
 * condition is reached. load builds the first request on a worker thread and executes it on the
 * main looper. The HttpRequest then calls back onStart, onSuccess, onError or onCancel on this
 * object. onSuccess hands the body to parseVast, which checks the version, keeps the first
 * document as root and links each later document to the wrapper that pointed to it. It then either
 * calls complete or sendRequest for that wrapper's ad tag URI, with requestSent, redirectCount and
 * the wrapper fields carrying state between rounds and every outcome reaching the
 * VastManagerListener.
 */
package com.briletix.adfalcon.android.sdk.video.vast.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.briletix.adfalcon.android.sdk.AdRequest2;
import com.briletix.adfalcon.android.sdk.DeviceScreen;
import com.briletix.adfalcon.android.sdk.conn.AdRequestConnection;
import com.briletix.adfalcon.android.sdk.conn.ConnectionListener;
import com.briletix.adfalcon.android.sdk.conn.HttpRequest;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastDocument;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastWrapper;

import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles loading of a Vast document specified by its URL. Resolving redirects is supported.
 */
public class VastAdLoader implements ConnectionListener {

	/**
	 * Held weakly so this loader does not keep the Context alive; getContext returns null once the
	 * reference has been cleared.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * The listener that will be notified of Vast manager events.
	 */
	private VastManagerListener listener;
	private String url;
	/**
	 * Used to load the Vast document.
	 */
	private HttpRequest loader;
	/**
	 * The loaded document.
	 */
	private VastDocument vastDocument;
	/**
	 * Indicates whether the final Vast document (non-redirect) has been determined. 
	 */
	private boolean finished;
	/**
	 * Indicates whether a Vast request is currently being sent and no other requests
	 * should be initiated. 
	 */
	private boolean requestSent;
	/**
	 * Counts follow-up requests to wrapper ad tag URIs; sendRequest stops at five, and complete
	 * uses it to decide whether onRedirectRequested fires.
	 */
	private int redirectCount = 0;
	private DeviceScreen config;
	private com.briletix.adfalcon.android.sdk.AdRequest2 options;
	/**
	 * First document with a supported version parsed by this loader; onAdLoaded receives it, and
	 * later documents are reached through the wrappers they were attached to.
	 */
	private VastDocument rootDocument;
	/**
	 * Wrapper of the most recent document's first ad; the next response is attached to it, and its
	 * ad tag URI is the address of the next request.
	 */
	private VastWrapper vastAd;
	/**
	 * Wrapper whose follow-up request was last sent; in sendRequest its follow-additional-wrappers
	 * flag decides whether another wrapper may be followed.
	 */
	private VastWrapper previousVastAd;
	public Context getContext() {
		if (contextRef == null)
			return null;
		return contextRef.get();
	}
	
	VastAdLoader(Context context, VastManagerListener listener) {
		setContext(context);
		setListener(listener);
	}
	
	public void setContext(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}
	
	/**
	 * url, options and config are stored before the requestSent check, so a call during an
	 * in-flight request still overwrites them but sends nothing; the url becomes the session id in
	 * buildConnection.
	 */
	void load(String url, AdRequest2 options, DeviceScreen config) throws Exception {
	    setUrl(url);
	    setOptions(options);
	    setConfig(config);

	    if (isRequestSent()) {
	        return;
	    }
	    
	    if (getListener() != null) {
	        getListener().onLoadStarted(this);
	    }
	    

	    // Bound to the main looper so execute2 and every error report from this method run on the
	    // main thread, while buildConnection runs on the new worker thread.
	    final Handler handler = new Handler(Looper.getMainLooper());
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                setLoader(new HttpRequest());

	                // Build the connection off the main thread, then execute it on the main thread.
	                final HttpURLConnection connection = buildConnection();

	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
	                            getLoader().execute2(connection, VastAdLoader.this);
	                        } catch (Exception e) {
	                            reportError(AdErrorCode.GENERIC_SDK_ERROR, "Error while loading ad");
	                            DebugLog.logException(e);
	                        }
	                    }
	                });
	            } catch (final Exception e) {
	                // A failure while building the request is also posted to the main thread for
	                // the listener, while the exception is logged from the worker thread.
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        reportError(AdErrorCode.GENERIC_SDK_ERROR, "Error while loading ad");
	                    }
	                });
	                DebugLog.logException(e);
	            }
	        }
	    }).start();
	}


	/**
	 * Returns whether the final Vast document (non-redirect) has been determined. 
	 */
	public boolean isComplete() {
		return isFinished();
	}

	/**
	 * Cancels only when a request is in flight, then clears the inputs, listener and parse state;
	 * with the listener cleared, later errors and completions notify no one.
	 */
	public void reset() {
		try {
			if (getLoader() != null) {
				if (isRequestSent()) {
					getLoader().cancel();
				}
			}

			setUrl(null);
			setOptions(null);
			setConfig(null);
			setListener(null);
			setRootDocument(null);
			setLoader(null);
			setVastDocument(null);
			setVastAd(null);
			setFinished(false);
			setRequestSent(false);
		} catch (Exception e) {
			com.briletix.adfalcon.android.sdk.util.DebugLog.logException(e);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isRequestSent() {
		return requestSent;
	}

	/**
	 * Invoked when the Vast request to the Vast URL has started. 
	 */
	@Override
	public void onStart() {
		// Set when the HTTP request begins; load and sendRequest check it so a second request is
		// not started.
		setRequestSent(true);
	}

	/**
	 * Invoked when the Vast request has received a response and the response has been
	 * successfully read.
	 */
	@Override
	public void onSuccess(String response) {
		try {
			// Cleared before parsing because parseVast may call sendRequest, which throws "Request
			// already sent" while the flag is still true.
			setRequestSent(false);
			parseVast(response);
		} catch (Exception e) {
			reportError(AdErrorCode.GENERIC_SDK_ERROR, "Error while loading ad");
			DebugLog.logException(e);
		}
	}

	/**
	 * Invoked when the Vast request fails.
	 */
	@Override
	public void onError(int code, String statusLine, AdErrorCode errorCode) {
		setRequestSent(false);
		reportError(errorCode, statusLine);
	}

	@Override
	public void onCancel() {
		setRequestSent(false);
		reportError(AdErrorCode.COMMUNICATION_ERROR, "Ad loading has been cancelled");
	}

	/**
	 * Picks one outcome per response: an error for an unsupported version or no ads, complete for
	 * an inline first ad or a refused redirect, or a follow-up request for a wrapper. Any
	 * exception, including the redirect limit thrown by sendRequest, is reported as
	 * NO_AVAILABLE_AD.
	 */
	private void parseVast(String response) {

	    Reader reader = null;
		try {

			reader = new StringReader(response);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(Xml.FEATURE_RELAXED, true);
			parser.setInput(reader);

			setVastDocument(new VastDocument());
			// The version test below accepts "2.0" or "3.0" (case-insensitive) or any value
			// containing "4.", such as "4.2"; "3.1" is rejected.
			getVastDocument().parseDocument(parser);

			// Only VAST 2.0, 3.0 and 4.x documents are supported.
			if (getVastDocument().getVersion().contains("4.")
					|| "3.0".equalsIgnoreCase(getVastDocument().getVersion())
					|| "2.0".equalsIgnoreCase(getVastDocument().getVersion())) {

				// Only the first accepted document becomes root; later documents are reachable
				// only through the wrapper chain.
				if (getRootDocument() == null) {
					setRootDocument(getVastDocument());
				}

				// For a follow-up response, attaches the new document to the wrapper that
				// requested it, extending the chain from the root.
				if (getVastAd() != null) {
					getVastAd().setVastDocument(getVastDocument());
				}

				// The document's own error entries travel with the no-ad report.
				if (getVastDocument().getAds().size() == 0) {
					reportErrorWithDetails(AdErrorCode.NO_AVAILABLE_AD, "No available ad", getVastDocument().getErrors());
					return;
				}

				// Only the first ad is examined; a null ad or one without a wrapper is treated as
				// the final result.
				VastAd vastAd = getVastDocument().getAds().get(0);

				if ((vastAd == null) || (vastAd.getWrapper() == null)) {
					complete();
					return;
				}

				setVastAd(vastAd.getWrapper());

				// With no listener the wrapper is always followed; a listener returning false from
				// canRedirect ends loading with what has been collected.
				if ((getListener() != null) && !getListener().canRedirect(this)) {
					complete();
				} else {
					sendRequest();
					// Set only after sendRequest, so the check inside it sees the wrapper from the
					// previous round; on the first wrapper it is still null and the request goes
					// ahead.
					setPreviousVastAd(getVastAd());
				}
			} else {
				reportError(AdErrorCode.NO_AVAILABLE_AD, "Unsupported VAST version");
			}
		} catch (Exception e) {
			if (getListener() != null) {
				reportError(AdErrorCode.NO_AVAILABLE_AD, "No available ad");
			}
			DebugLog.logException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * finished is set before the listener runs, so isComplete already returns true inside the
	 * callbacks; onRedirectRequested fires before onAdLoaded and only after at least one follow-up
	 * request.
	 */
	private void complete() throws Exception {
		setFinished(true);
		if (getListener() != null) {
			if (hasRedirects()) {
				getListener().onRedirectRequested(this);
			}
			getListener().onAdLoaded(this, getRootDocument());
		}
	}

	private boolean hasRedirects() throws Exception {
		return getRedirectCount() > 0;
	}

	private void sendRequest() throws Exception {
		// Checked before incrementing: counts 0 through 4 pass, so at most five follow-up requests
		// are sent and a sixth wrapper throws.
		if (getRedirectCount() >= 5) {
			throw new Exception("More than 5 vast redirects");
		}

		// A previous wrapper that disallows further wrappers ends the chain with a no-ad error
		// instead of a request.
		if ((getPreviousVastAd() != null) && !getPreviousVastAd().getFollowAdditionalWrappers()) {
			if (getListener() != null) {
				reportError(AdErrorCode.NO_AVAILABLE_AD, "No available ad");
			}
			return;
		}
		if (isRequestSent()) {
			throw new Exception("Request already sent");
		}

		setLoader(new HttpRequest());
		HttpURLConnection connection = openConnection(getVastAd().getAdTagUri());
		getLoader().execute2(connection, this);
		// Incremented only after execute2 returns without throwing, so a failed send is not
		// counted.
		incrementRedirectCount();
	}

	private HttpURLConnection openConnection(String adTagUri) throws Exception {
		AdRequestConnection adRequestConnection = new AdRequestConnection();
		adRequestConnection.setUrl(adTagUri);

		return adRequestConnection.openConnection2();

	}

	private int getRedirectCount() {
		return redirectCount;
	}

	private void incrementRedirectCount() {
		redirectCount++;
	}

	private VastWrapper getVastAd() {
		return vastAd;
	}

	private void setVastAd(VastWrapper vastAd) {
		this.vastAd = vastAd;
	}

	private void setRequestSent(boolean requestSent) {
		this.requestSent = requestSent;
	}

	private VastDocument getRootDocument() {
		return rootDocument;
	}

	private void setRootDocument(VastDocument rootDocument) {
		this.rootDocument = rootDocument;
	}

	private VastManagerListener getListener() {
		return listener != null ? listener : null;
	}

	private void setVastDocument(VastDocument response) {
		vastDocument = response;
	}

	private String getUrl() {
		return url;
	}

	private HttpRequest getLoader() {
		return loader;
	}

	private void setLoader(HttpRequest loader) {
		this.loader = loader;
	}

	private VastDocument getVastDocument() {
		return vastDocument;
	}

	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	private void setOptions(com.briletix.adfalcon.android.sdk.AdRequest2 options) {
		this.options = options;
	}

	private AdRequest2 getOptions() {
		return options;
	}

	private void setConfig(DeviceScreen config) {
		this.config = config;
	}

	private DeviceScreen getConfig() {
		return config;
	}

	private void setListener(VastManagerListener listener) {
		this.listener = listener;
	}

	private VastWrapper getPreviousVastAd() {
		return previousVastAd;
	}

	private void setPreviousVastAd(VastWrapper previousVastAd) {
		this.previousVastAd = previousVastAd;
	}

	/**
	 * Builds the initial ad request on the worker thread; the session id carries the url passed to
	 * load, and getContext may be null if the Context was released.
	 */
	private HttpURLConnection buildConnection() throws Exception {
		AdRequestConnection adRequestConnection = new AdRequestConnection()
				.setSessionId(getUrl())
				.setAdType("v")
				.setFormat("vast")
				.setProtocol("1,2,4,5,3,6,7,8,9,10")
				.applyRequest(getOptions())
				.addDateTime().setSdkVersion()
				.finish().addParamsFrom(getContext(), getConfig())
				.addSessionInfo(getContext())
				.addDeviceId(getContext());
		return adRequestConnection.openConnection2();
	}

	private void reportError(AdErrorCode error, String errorMessage) {
		reportErrorWithDetails(error, errorMessage, null);
	}

	/**
	 * Drops the report when no listener is set; errors is null for every caller except the no-ad
	 * case in parseVast.
	 */
	private void reportErrorWithDetails(AdErrorCode error, String errorMessage, ArrayList<String> errors) {
		if (getListener() == null)
			return;

		getListener().onAdErrorWithDetails(this, error, errorMessage, errors);
	}

}
