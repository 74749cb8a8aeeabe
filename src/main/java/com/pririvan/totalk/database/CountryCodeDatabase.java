/*
 * Gives access to a prebuilt country-code SQLite file shipped in assets. Each open first deletes a
 * leftover file named by OLD_DB_NAME. It then copies the asset into the app's files directory only
 * if no copy exists yet, and finally opens that copy.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.totalk.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 自定义SQLiteCountryCodeDatabase
 * 
 */
public class CountryCodeDatabase {
	private static final String OLD_DB_NAME = "none";
	private static final String DB_NAME = "country_code.db";
	private Context context;

	public CountryCodeDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Each call returns a new SQLiteDatabase that the caller owns. If the copy failed and the file
	 * is absent, opening without CREATE_IF_NECESSARY throws. NO_LOCALIZED_COLLATORS skips locale
	 * collator setup.
	 */
	public SQLiteDatabase openDatabase() {
		copyFromAssets();
		// 数据库路径
		String path = context.getFilesDir().getPath() + File.separator
				+ DB_NAME;
		return SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * 用InputStream将assets下面的database复制到/data/data
	 */
	private void copyFromAssets() {
		File dir = context.getFilesDir();
		File oldFile = new File(dir.getPath() + File.separator + OLD_DB_NAME);
		if (oldFile.exists()) {
			Logger.debug("delete old databases");
			oldFile.delete();
		}

		File file = new File(dir.getPath() + File.separator + DB_NAME);
		// Copies only when the file is missing, so a changed asset never replaces an existing
		// copy.
		if (!file.exists()) {
			if (!dir.exists())
				dir.mkdir();
			InputStream is;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				is = context.getAssets().open(DB_NAME);
				bis = new BufferedInputStream(is);

				FileOutputStream fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);

				// Streams the asset in 2048-byte chunks.
				byte[] b = new byte[2048];
				int i = 0;
				while ((i = bis.read(b)) != -1) {
					bos.write(b, 0, i);
				}
				bos.flush();
				bis.close();
				bos.close();
				fos.close();
				is.close();
				Logger.debug("init :" + file.toString() + " success!");
			} catch (Exception e) {
				Logger.debug("initCuontryCodeDB error", e);
				file.delete();
			} finally {
				try {
					if (bis != null)
						bis.close();
				} catch (Exception ignored) {
				}
				try {
					if (bos != null)
						bos.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
