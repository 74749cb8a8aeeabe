/*
 * Keeps a session ID and a per-session sequence counter for the process, mirrored to
 * SharedPreferences so they survive restarts. Each public call first runs refreshSession, which
 * loads the stored values while the in-memory ID is empty and stamps the current call time. It
 * starts a new session, with a random UUID and a counter of zero, once more than 23 hours have
 * passed since the previous call. Storage is used only when WRITE_EXTERNAL_STORAGE is granted;
 * otherwise reads return empty or zero, writes are skipped, and state lives only in memory.
 */
package com.briletix.adfalcon.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.UUID;

public class SessionUtil {
	/**
	 * An empty ID means nothing is loaded yet, and refreshSession reads storage only while it
	 * stays empty.
	 */
	private static String sessionId = "";

	private static long seqNo = 0;
	private static long lastCallTime = 0L;

	/**
	 * 23 hours is 82,800,000 ms, which is below the int maximum, so the int multiplication does
	 * not overflow.
	 */
	private final static long sessionTimeoutMillis = 23 * 60 * 60 * 1000;

	private final static String prefsName = "ADFSessionUtil";

	private final static String keySession = "ADF_KEY_SESSION";
	private final static String keySeqNo = "ADF_KEY_SEQ_NO";
	private final static String keyLastCall = "ADF_KEY_LAST_CALL";

	private static synchronized void refreshSession(Context context) {
		try {
			// If nothing is stored, lastCallTime loads as 0, so the gap computed below exceeds the
			// timeout and the first call starts a new session.
			if (sessionId.length() == 0) {
				sessionId = readString(context, keySession);
				seqNo = readLong(context, keySeqNo);
				lastCallTime = readLong(context, keyLastCall);
			}

			long now = Calendar.getInstance().getTimeInMillis();
			long timePassed = now - lastCallTime;

			// The time is stamped on every call, so a session expires only after 23 hours without
			// calls, not 23 hours after it began.
			lastCallTime = now;
			writeLong(context, keyLastCall, lastCallTime);

			if (timePassed > sessionTimeoutMillis) {
				startNewSession(context);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * This method is not synchronized itself. It relies on refreshSession, its caller, holding the
	 * class lock.
	 */
	private static void startNewSession(Context context) {
		try {
			sessionId = UUID.randomUUID().toString();
			lastCallTime = Calendar.getInstance().getTimeInMillis();

			seqNo = 0;

			writeString(context, keySession, sessionId);
			writeLong(context, keySeqNo, seqNo);
			writeLong(context, keyLastCall, lastCallTime);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	private static synchronized String readString(Context context, String key) {
		try {
			if (!hasStoragePermission(context)) {
				return "";
			}
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			String result = prefs.getString(key, "");

			return result;
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return "";
	}

	private static synchronized void writeString(Context context, String key,
			String value) {
		try {
			if (!hasStoragePermission(context)) {
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	private static synchronized long readLong(Context context, String key) {
		try {
			if (!hasStoragePermission(context)) {
				return 0;
			}
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			long result = prefs.getLong(key, 0);
			return result;
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return 0;
	}

	private static synchronized void writeLong(Context context, String key,
			long value) {
		try {
			if (!hasStoragePermission(context)) {
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.commit();
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * Storage access depends on WRITE_EXTERNAL_STORAGE being granted to this package, and any
	 * failure in the check counts as not granted.
	 */
	private static boolean hasStoragePermission(Context context) {
		try {
			return (context.getPackageManager().checkPermission(
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
							context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		} catch (Exception e) {
			DebugLog.logException(e);
			return false;
		}
	}
	
	/**
	 * The counter is incremented after the refresh, so the first number in a new session is 1. The
	 * in-memory value is returned even if saving it failed.
	 */
	public synchronized static long nextSeqNo(Context context) {
		try {
			refreshSession(context);
			seqNo++;
			writeLong(context, keySeqNo, seqNo);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return seqNo;
	}

	/**
	 * Calling this also counts as activity, so it pushes back the session's expiry before the ID
	 * is returned.
	 */
	public synchronized static String getSessionId(Context context) {
		try {
			refreshSession(context);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return sessionId;
	}

}
