/*
 * Loads the country_code table in the background, sorted by pinyin or by English name. While
 * loading it records the row position where each first letter begins, so a list can jump to a
 * section. The cursor is delivered through CursorLoaderBase, while the index map is filled on the
 * loader thread and read through getIndexMap.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.util.Logger;

import java.util.HashMap;

public class CountrySelectLoader extends CursorLoaderBase {
	private CountryCodeDatabase dbHelper;
	private HashMap<String, Integer> indexMap;
	private boolean usePinyin;

	public CountrySelectLoader(Context context, boolean usePinyin) {
		super(context);
		dbHelper = new CountryCodeDatabase(context);
		indexMap = new HashMap<String, Integer>();
		this.usePinyin = usePinyin;
	}

	@Override
	public Object loadInBackground() {
		return loadCountries();
	}

	/**
	 * Returns null on any failure; the database is left open because the returned cursor reads
	 * from it.
	 */
	public Cursor loadCountries() {
		try {
			SQLiteDatabase db = dbHelper.openDatabase();
			Cursor cursor = db.query("country_code", null, null, null, null,
					null, getSortOrder());
			buildIndexMap(cursor);
			return cursor;
		} catch (Exception e) {
			Logger.warn("CountrySelectLoader load error:" + e.getMessage());
		}
		return null;
	}

	private String getSortOrder() {
		return usePinyin ? "pinyin ASC"
				: "name_en ASC";
	}
	

	public HashMap<String, Integer> getIndexMap() {
		return indexMap;
	}

	/**
	 * Example: rows "Albania", "Algeria", "Brazil" give {A:0, B:2}. Starting lastInitial at " "
	 * makes the first row recorded. A letter that reappears after a different one overwrites its
	 * earlier position.
	 */
	private void buildIndexMap(Cursor c) {
		indexMap.clear();
		// 索引
		String lastInitial = " ";
		String currentInitial;
		String name;
		int rowCount = c.getCount();
		int nameCol = c.getColumnIndex(usePinyin ? "pinyin"
				: "name_en");
		for (int i = 0; i < rowCount; i++) {
			c.moveToPosition(i);
			name = c.getString(nameCol);
			currentInitial = PinyinUtils.getFirstLetter(name);
			if (!lastInitial.equals(currentInitial)) {
				indexMap.put(currentInitial, i);
			}
			lastInitial = currentInitial;
		}
	}
}
