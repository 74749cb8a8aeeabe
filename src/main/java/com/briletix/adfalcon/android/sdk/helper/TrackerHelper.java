/*
 * Fires ad tracking URLs in the background, taken either from the unsent beacons of a Beacons
 * listener or from a plain list of URL strings. sendTrackers hands each URL to submitTracker,
 * which runs trackWithRetries on a pool shared by every instance, and that retries sendTracker up
 * to five times. sendTracker opens each connection with automatic redirects turned off, follows
 * 301 and 302 itself by recursing with the response cookies, and tracks how deep that recursion is
 * per thread. The user agent is set by a constructor and is written both to JVM-wide system
 * properties and to each request header.
 */
package com.briletix.adfalcon.android.sdk.helper;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briletix.adfalcon.android.sdk.AdContentView;
import com.briletix.adfalcon.android.sdk.response.AdChoices;
import com.briletix.adfalcon.android.sdk.response.Beacon;
import com.briletix.adfalcon.android.sdk.response.Beacons;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;

public class TrackerHelper {
	/**
	 * URLs used only when no listener is set; the Context plus Beacons constructor leaves this
	 * null.
	 */
	private Vector<String> trackerUrls;
	/**
	 * Caps the manual redirect chain in sendTracker and is also written to the http.maxRedirects
	 * system property.
	 */
	private static final int maxRedirects = 21;
	/**
	 * Redirect nesting per thread, so pooled threads running different trackers never share a
	 * count; null means the top-level call.
	 */
	private static final ThreadLocal<Integer> redirectDepth = new ThreadLocal<Integer>();
	/**
	 * When set, sendTrackers reads beacons from it instead of trackerUrls.
	 */
	private Beacons listener;
	private String userAgent;
	/**
	 * Static, so at most five trackers run at once across all instances; more submissions queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Lets the pool run trackWithRetries; the Boolean result is never read by submitTracker.
	 */
	private class TrackerTask implements Callable<Boolean> {
		String url;
		Beacon beacon;

		TrackerTask(String url, Beacon beacon) {
			this.url = url;
			this.beacon = beacon;
		}

		@Override
		public Boolean call() throws Exception {
			return trackWithRetries(url, beacon);
		}
	}

	/**
	 * Calls sendTracker until it succeeds or five attempts have run, e.g. fail, fail, success
	 * stops at currentTry 3. The beacon is marked sent whether or not any attempt succeeded.
	 */
	private Boolean trackWithRetries(String url, Beacon beacon) {
		int retries = 5;
		boolean success;
		int currentTry = 0;
		// These properties are process-wide, so they affect every URL connection in the app, not
		// just trackers.
		System.setProperty("http.maxRedirects", String.valueOf(maxRedirects));
		if (getUserAgent() != null) {
			System.setProperty("http.agent", getUserAgent());
		}
		do {
			success = sendTracker(url, null);
			currentTry++;
		} while (!success && currentTry < retries);
		if (beacon != null) {
			beacon.setSent(true);
		}
		return success;
	}

	/**
	 * The conn argument is overwritten, never read. The https test must come first because "https"
	 * also starts with "http".
	 */
	private URLConnection openConnection(URLConnection conn, URL url,
										 String cookies) throws IOException, Exception {
		if (url.getProtocol().startsWith("https")) {
			// Redirects are off so sendTracker can carry Set-Cookie from each hop into the next
			// request.
			conn = (URLConnection) (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			((HttpsURLConnection) conn).setInstanceFollowRedirects(false);
		} else if (url.getProtocol().startsWith("http")) {
			conn = (URLConnection) (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			((HttpURLConnection) conn).setInstanceFollowRedirects(false);
		} else {
			throw new Exception("Protocol not supported!");
		}
		// Five-second connect and read limits keep a slow tracker from holding a pool thread for
		// long; a timeout becomes an exception and a failed attempt.
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(5 * 1000);
		conn.setUseCaches(false);
		if (cookies != null) {
			conn.setRequestProperty("Cookie", cookies);
		}
		if (getUserAgent() != null) {
			conn.setRequestProperty("User-Agent", getUserAgent());
		}
		return conn;
	}

	private void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@SuppressWarnings("deprecation")
	private void disconnect(URLConnection conn) {
		// HttpsURLConnection extends HttpURLConnection, so the subclass is checked first; other
		// connection types are left open.
		if (conn instanceof HttpsURLConnection) {
			AdFalconNetworkBridge.httpUrlConnectionDisconnect((HttpsURLConnection) conn);
		} else if (conn instanceof HttpURLConnection) {
			AdFalconNetworkBridge.httpUrlConnectionDisconnect((HttpURLConnection) conn);
		}
	}

	private void setTrackerUrls(Vector<String> trackerUrls) {
		this.trackerUrls = trackerUrls;
	}

	/**
	 * Returns false on an exception, an error header or a redirect chain that is too deep, and
	 * true otherwise, including for response codes other than 200, 204, 301 and 302.
	 */
	@SuppressWarnings("deprecation")
	private boolean sendTracker(String trackerUrl, String cookies) {
		boolean rv = true;
		URLConnection con = null;
		InputStream is = null;
		DebugLog.logWarning("Will call this tracker: " + trackerUrl);
		try {
			con = openConnection(con, new URL(trackerUrl), cookies);
			con.connect();
			// The server can reject a tracker through this header even with a normal status code.
			if (con.getHeaderField("X-ADFALCON-ERROR-CODE") != null) {
				DebugLog.logDebug("X-ADFALCON-ERROR-CODE: "
						+ con.getHeaderField("X-ADFALCON-ERROR-CODE")
						+ ", X-ADFALCON-ERROR-MESSAGE: "
						+ con.getHeaderField("X-ADFALCON-ERROR-MESSAGE"));
				rv = false;
				return rv;
			}
			// Falls back to a second header name when Location is missing or empty; a redirect
			// with neither is not followed.
			String location = con.getHeaderField("Location");
			if (location == null || location.length() == 0) {
				location = con
						.getHeaderField("com.android.okhttp.internal.http.HttpURLConnectionImpl");
			}
			int responseCode = getResponseCode(con);
			if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
					&& location != null && location.length() > 0) {
				// Follow the redirect manually, passing on the cookies
				Integer depth = redirectDepth.get();
				// Example: the first redirect is handled at depth 0 and recurses at 1; a response
				// still redirecting at depth 21 stops the chain, so at most 21 redirects are
				// followed.
				int d = depth == null ? 0 : depth;
				if (d >= maxRedirects) {
					rv = false;
					return rv;
				}
				redirectDepth.set(d + 1);
				try {
					// The two-argument URL constructor resolves a relative Location against the
					// current URL, and that hop's Set-Cookie value becomes the next Cookie header.
					rv = sendTracker(new URL(new URL(trackerUrl), location).toString(), con.getHeaderField("Set-Cookie"));
				} finally {
					// Restoring in finally keeps the depth correct for the next tracker on this
					// pooled thread even if the recursion throws.
					redirectDepth.set(d);
				}
				return rv;
			} else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				// Nothing to read
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				is = AdFalconNetworkBridge.urlConnectionGetInputStream(con);
			}
		} catch (Exception e) {
			DebugLog.logInfo("Tracker: " + e.toString());
			rv = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {

				}
			}
			if (con != null) {
				try {
					disconnect(con);
				} catch (Exception e) {

				}
			}
		}
		
		// Logged only for the top-level call's result as well as for each successful redirect hop.
		if (rv == true) {
			DebugLog.logWarning("The tracker was called successfully: " + trackerUrl);
		}
		return rv;
	}

	/**
	 * Returns 0 for any connection that is not HTTP; openConnection only produces HTTP or HTTPS
	 * connections.
	 */
	@SuppressWarnings("deprecation")
	private int getResponseCode(URLConnection con) throws IOException {
		int rv = 0;
		if (con instanceof HttpsURLConnection) {
			rv = AdFalconNetworkBridge.httpUrlConnectionGetResponseCode((HttpsURLConnection) con);
		} else if (con instanceof HttpURLConnection) {
			rv = AdFalconNetworkBridge.httpUrlConnectionGetResponseCode((HttpURLConnection) con);
		}
		return rv;
	}

	private Vector<String> getTrackerUrls() {
		return trackerUrls;
	}

	private String getUserAgent() {
		return userAgent;
	}

	/**
	 * If the pool rejects the task, a new thread runs the same retries instead, so the tracker is
	 * still attempted.
	 */
	private void submitTracker(final String url, final Beacon beacon) {
		try {
			FutureTask<Boolean> future = new FutureTask<Boolean>(
					new TrackerTask(url, beacon));
			executor.execute(future);
		} catch (Exception e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						trackWithRetries(url, beacon);
					} catch (Exception e) {
						DebugLog.logException(e);
					}
				}
			}).start();
			DebugLog.logException(e);
		}
	}

	/**
	 * Returns false only when the clicked link matches the opt-out URL, ignoring case and
	 * surrounding spaces, in which case nothing is sent; otherwise returns true even when an
	 * exception is logged.
	 */
	public boolean sendTrackers(AdChoices adchoices, String linkClicked) {
		try {
			if (adchoices != null && linkClicked != null
					&& adchoices.getOptOutUrl() != null
					&& adchoices.getOptOutUrl().trim()
					.equalsIgnoreCase(linkClicked.trim())) {
				return false;
			}
			if (getListener() != null) {
				for (Beacon b : getListener().getBeacons()) {
					// Marking the beacon before submitting means a second call while the request
					// is still running does not send it again.
					if (!b.isSent()) {
						b.setSent(true);
						submitTracker(b.getUrl(), b);
					}
				}
			} else {
				// Plain URLs carry no sent flag, so each call resends every one; a null list
				// throws and is only logged.
				for (String s : getTrackerUrls()) {
					submitTracker(s, null);
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return true;
	}

	public Beacons getListener() {
		return listener;
	}

	public void setListener(Beacons listener) {
		this.listener = listener;
	}

	public TrackerHelper(Vector<String> trackerUrls, String userAgent) {
		try {
			setTrackerUrls(trackerUrls);
			setUserAgent(userAgent);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * The user agent is read from a fresh AdContentView's settings, so the trackers report the
	 * same agent string as the ad content view.
	 */
	public TrackerHelper(Context context, Beacons listener) {
		try {
			setListener(listener);
			AdContentView adWebView = new AdContentView(context);
			setUserAgent(adWebView.getSettings().getUserAgentString());
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public TrackerHelper(Context context, Vector<String> trackerUrls) {
		try {
			setTrackerUrls(trackerUrls);
			AdContentView adWebView = new AdContentView(context);
			setUserAgent(adWebView.getSettings().getUserAgentString());
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

}
