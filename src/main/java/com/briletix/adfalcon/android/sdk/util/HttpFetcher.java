/*
 * Runs blocking HTTP(S) requests over HttpURLConnections that are wrapped by
 * FirebasePerfUrlConnection.instrument. fetchText downloads a response body as trimmed text.
 * resolveRedirect follows 301/302/303 hops by hand until it reaches a non-redirect or a URL it has
 * already seen. Each method disconnects through AdFalconNetworkBridge in a finally block, and any
 * exception is rethrown to the caller unchanged.
 */
package com.briletix.adfalcon.android.sdk.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher {

	/**
	 * The timeout is in milliseconds and applies separately to connecting and to each read. Each
	 * line is trimmed and ends with a newline, and lines equal to "null" in any case are dropped.
	 * For example, the body "  a \nNULL\nb" gives "a\nb\n", and an empty body gives "".
	 */
	public static String fetchText(String url, int timeout) throws Exception {
		String textResult = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// The scheme check ignores case, so "HTTPS:" URLs also take this branch. The cast
			// needs the opened connection to really be an HttpsURLConnection.
			if (url.toLowerCase().startsWith("https")) {
				HttpsURLConnection httPs = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
				conn = httPs;
			} else {
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			in = (InputStream) conn.getContent();
			// No charset is given, so the body is decoded with the platform default charset.
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer strBuffer = new StringBuffer();
			String line;
			do {
				line = reader.readLine();
				if (line != null && !line.trim().equalsIgnoreCase("null"))
					strBuffer.append(line.trim() + "\n");
			} while (line != null);
			textResult = strBuffer.toString();
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != in) {
				in.close();
			}
			if (null != conn) {
				if (conn instanceof HttpsURLConnection) {
					AdFalconNetworkBridge.httpUrlConnectionDisconnect((HttpsURLConnection) conn);
				} else {
					AdFalconNetworkBridge.httpUrlConnectionDisconnect(conn);
				}
			}
		}

		return textResult;
	}

	public static String resolveRedirect(String url, String useragent)
			throws Exception {
		return resolveRedirect(url, useragent, new HashSet<String>());
	}

	/**
	 * The visited set breaks redirect loops: when a URL is reached a second time it is returned as
	 * the answer. For example, A -> B -> A returns A.
	 */
	private static String resolveRedirect(String url, String useragent, Set<String> visited)
			throws Exception {
		if (!visited.add(url)) {
			return url;
		}
		HttpURLConnection conn = null;
		String retUrl = null;
		try {
			if (url.toLowerCase().startsWith("https")) {
				HttpsURLConnection httPs = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
				conn = httPs;
			} else {
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			}

			// Automatic redirects are turned off so that the 3xx response and its Location header
			// can be read here, rather than being followed by the connection.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// Reading a header sends the request implicitly. Connect and read timeouts are fixed
			// at 3000 ms.
			retUrl = conn.getHeaderField("Location");

			// Fall back to an alternative header when Location is missing
			if (null == retUrl || retUrl.length() == 0) {
				retUrl = conn
						.getHeaderField("com.android.okhttp.internal.http.HttpURLConnectionImpl");
			}

			if (conn instanceof HttpsURLConnection) {
				if (retUrl != null && retUrl.length() > 0) {
					int responseCode = AdFalconNetworkBridge.httpUrlConnectionGetResponseCode((HttpsURLConnection) conn);
					if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
							|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
						return resolveRedirect(new URL(new URL(url), retUrl).toString(), null, visited);
					}
				}
			} else {
				if (null != retUrl && retUrl.length() > 0) {
					int responseCode = AdFalconNetworkBridge.httpUrlConnectionGetResponseCode(conn);
					if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
							|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
						return resolveRedirect(new URL(new URL(url), retUrl).toString(), null, visited);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (null != conn) {
				if (conn instanceof HttpsURLConnection) {
					AdFalconNetworkBridge.httpUrlConnectionDisconnect((HttpsURLConnection) conn);
				} else {
					AdFalconNetworkBridge.httpUrlConnectionDisconnect(conn);
				}
			}
		}
		// This is reached when there is no redirect target or the response code is not one that is
		// followed, so the current URL is the final answer.
		return url;
	}

	/**
	 * Delegates to resolveRedirect with no user agent.
	 */
	public static String resolveFinalUrl(String url) throws Exception {
		return resolveRedirect(url, null);
	}

	/**
	 * Returns its argument unchanged, with no network access.
	 */
	public static String passThrough(String url) throws Exception {
		return url;
	}

}
