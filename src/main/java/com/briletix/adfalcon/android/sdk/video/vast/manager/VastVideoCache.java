/*
 * Keeps downloaded video files in an app cache folder, naming each file from the last segment of
 * its URL. loadVideo calls the listener at once if the file exists. Otherwise it queues a
 * VideoDownloadTask, which streams the URL into a temp file and renames it to the final name. The
 * task then reports success or failure to the listener. deleteExpired separately removes this
 * cache's files that are older than a day.
 */
package com.briletix.adfalcon.android.sdk.video.vast.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.safedk.android.internal.partials.AdFalconFilesBridge;
import com.safedk.android.internal.partials.AdFalconNetworkBridge;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class VastVideoCache {

	/**
	 * 24 * 60 * 60 = 86,400 seconds.
	 */
	private static final int TTL_SECONDS = 24 * 60 * 60;
	/**
	 * Marks files owned by this cache, so deleteExpired leaves other files in the folder alone.
	 */
	private static final String FILE_PREFIX = "ADFALCON_VIDEOS_";

	/**
	 * Two URLs with the same last segment share one file; for example, .../a/clip.mp4 and
	 * .../b/clip.mp4 both map to ADFALCON_VIDEOS_clip.mp4. Returns null if building the path
	 * throws.
	 */
	public static File getCacheFile(Context context, String url) {
		File cacheFile = null;
		try {
			String fileName = FILE_PREFIX
					+ Uri.parse(url).getLastPathSegment();
			File directory = getCacheDirectory(context);
			cacheFile = new File(directory, fileName);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return cacheFile;
	}

	public static void deleteExpired(Context context) {
		try {
			long lastModified;
			File directory = getCacheDirectory(context);
			if (!directory.exists()) {
				return;
			}
			// listFiles returns null on an I/O error, which ends the sweep.
			if (directory.listFiles() == null) {
				return;
			}
			for (File item : directory.listFiles()) {
				if (item.isFile() && item.getName().contains(FILE_PREFIX)) {
					lastModified = item.lastModified();
					long currentTimeInMillis = Calendar.getInstance()
							.getTimeInMillis();
					// Age in seconds. A file modified 25 hours ago gives 90,000, which exceeds
					// 86,400, so it is deleted.
					double timeDiff = (currentTimeInMillis - lastModified) / 1000;
					if (timeDiff > TTL_SECONDS) {
						DebugLog.logDebug("remove from cache: "
								+ item.getName()
								+ " TTL: "
								+ VastTimeUtils
										.formatDuration(timeDiff));
						item.delete();
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public static void loadVideo(Context context, String url,
			VideoCacheListener onVideoCacheListener) {
		try {
			// A cache hit calls the listener synchronously on the caller's thread.
			if (isCached(context, url)) {
				onVideoCacheListener.onVideoCached(url);
			} else {
				new VideoDownloadTask(context, url, onVideoCacheListener)
						.executeOnExecutor(executor, new String[0]);
			}
		} catch (Exception e) {
			// The listener is null-checked only here; the download path assumes it is non-null.
			if (onVideoCacheListener != null) {
				onVideoCacheListener.onVideoCacheFailed(url);
			}
			DebugLog.logException(e);
		}
	}

	/**
	 * At most three downloads run at once; further tasks wait in the pool's queue.
	 */
	private static Executor executor = Executors
			.newFixedThreadPool(3);

	private static class VideoDownloadTask extends
			AsyncTask<String, String, Boolean> {

		private String url;
		private VideoCacheListener listener;
		
		private Context context;

		VideoDownloadTask(Context context, String url,
				VideoCacheListener listener) {
			this.context = context;
			this.url = url;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				File cacheFile = getCacheFile(context, url);
				return download(url, cacheFile);
			} catch (Exception e) {
				DebugLog.logException(e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				// onPostExecute runs on the main thread, so listeners may touch views.
				if (success) {
					listener.onVideoCached(url);
				} else {
					listener.onVideoCacheFailed(url);
				}
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}

	/**
	 * Checks existence only, not age or size.
	 */
	public static boolean isCached(Context context, String url) {
		File cacheFile = getCacheFile(context, url);
		return cacheFile != null && cacheFile.exists();
	}

	private static Boolean download(String srcPath, File destFile)
			throws Exception {
		FileOutputStream fos = null;
		DataInputStream dis = null;
		File tmpFile = null;
		try {
			URL url = new URL(
					URI.create(srcPath).toASCIIString());
			URLConnection ucon = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				InputStream is = AdFalconNetworkBridge.urlConnectionGetInputStream(ucon);
			destFile.deleteOnExit();
				// The temp file sits in the same folder as the target, so a half-written download
				// never carries the final name that isCached looks for.
				tmpFile = File.createTempFile(destFile.getName(), ".tmp",
						destFile.getParentFile());
				fos = AdFalconFilesBridge.fileOutputStreamCtor(tmpFile);


			dis = new DataInputStream(is);
			byte[] buffer = new byte[1024];
			int length;
			int total = 0;
			while (true) {
				// Copies in 1 KB chunks until read returns -1; a zero-length read just loops
				// again.
				length = dis.read(buffer);
				if (length > 0) {
					fos.write(buffer, 0, length);
					total += length;
					fos.flush();
				}
				if (length == -1)
					break;
			}
			// too small to be a usable video: drop the file
			if (total < 1024) {
				// A body under 1,024 bytes, for example 800, is discarded and reported as a
				// failure.
				try {

					fos.close();
					fos = null;
					tmpFile.delete();
					fos = null;
				} catch (Exception e) {

					DebugLog.logException(e);
				}
				return false;
			}

			fos.close();
			fos = null;
			// If the rename fails, the temp file is removed and the listener is told the caching
			// failed.
			if (!tmpFile.renameTo(destFile)) {
				tmpFile.delete();
				return false;
			}
			return true;
		} catch (Exception e) {
			// On any error the partial temp file is closed and deleted.
			try {
				fos.close();
				fos = null;
				tmpFile.delete();
			} catch (Exception e1) {
				DebugLog.logException(e1);
			}
			DebugLog.logException(e);
			return false;
		} finally {
			try {

				// fos is set to null after each deliberate close, so these lines only close what
				// is still open.
				if (dis != null) {
					dis.close();
				}

				if (fos != null) {
					fos.close();
				}

			} catch (Exception e) {

				DebugLog.logException(e);
			}
		}

	}

	/**
	 * Uses an AdFalcon subfolder of the app's cache directory.
	 */
	private static File getCacheDirectory(Context context) {
		try {
			File directory = new File(context.getCacheDir() + File.separator
					+ "AdFalcon");
			if (!directory.exists()) {

				// try to create the directory up to 5 times
				int count = 1;
				boolean doseCreatHappen = directory.mkdir();
				// Allows five mkdir attempts in total, counting the first.
				while (!doseCreatHappen && count < 5) {
					doseCreatHappen = directory.mkdir();
					count++;
				}

				if (!doseCreatHappen) {

					// Falls back to the app's internal files directory when the folder cannot be
					// made.
					return context.getFilesDir();
				}
			}

			return directory;
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		// Reached only after an exception; getExternalCacheDir can itself return null.
		return context.getExternalCacheDir();

	}

}
