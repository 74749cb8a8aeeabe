/*
 * Answers contact questions two ways: by phone-number lookups against the system contacts
 * provider, and by text searches over the app's own "contact" and "phone" tables. The second set
 * uses a readable database obtained through DatabaseManager. The context and database are static
 * and shared by the single instance, so getInstance must run before any other method, and
 * getDatabase reopens the connection whenever it finds it closed. Every search builds a LIKE
 * selection, returns a cursor sorted by initial and then qp, and leaves closing that cursor to the
 * caller.
 */
package com.pririvan.totalk.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.pririvan.totalk.util.Logger;

public class ContactsQuery {
	/**
	 * Set only by the constructor, so the context passed to the first getInstance call is the one
	 * every later call uses.
	 */
	private static Context context;
	private static SQLiteDatabase database;
	private static ContactsQuery instance;
	public static final String[] PROJECTION = new String[] {
			"_id", "contact_id",
			"display_name", "lookup_key",
			"photo_id", "number",
			"jp", "qp",
			"jp_num", "qp_num",
			"initial", "last_update_time" };

	private static final String SORT_ORDER = "initial , qp ASC";

	private ContactsQuery(Context context) {
		ContactsQuery.context = context.getApplicationContext();
	}

	public static synchronized ContactsQuery getInstance(Context context) {
		if (instance == null) {
			instance = new ContactsQuery(context);
		}
		return instance;
	}

	/**
	 * Lazily opens or reopens the connection; it is reached only through synchronized methods, so
	 * two threads cannot both replace the field at once.
	 */
	private SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getDatabaseHelper(context)
					.getReadableDatabase();
		}
		return database;
	}

	/**
	 * Returns the input itself when it is empty, when no contact matches, or when the lookup
	 * throws, so callers always get displayable text; for example, "10086" with no matching
	 * contact comes back as "10086".
	 */
	public String getDisplayName(String phoneNum) {
		if (TextUtils.isEmpty(phoneNum)) {
			return phoneNum;
		}

		String[] projection = new String[] { Phone.DISPLAY_NAME };
		Uri mLookUpUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNum));
		ContentResolver cr = context.getContentResolver();

		String name = null;
		Cursor cursor = null;
		try {
			cursor = cr.query(mLookUpUri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.error("getDisplayName error", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return !TextUtils.isEmpty(name) ? name : phoneNum;
	}
	
	/**
	 * Unlike getDisplayName this does not check for empty input, and it returns null when nothing
	 * matches or the query fails.
	 */
	public String getLookupKey(String phoneNum) {
		String[] projection = new String[] { 
				PhoneLookup.LOOKUP_KEY};
		Uri mLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNum));
		ContentResolver cr = context.getContentResolver();

		String lookupKey = null;
		Cursor cursor = null;
		try {
			cursor = cr.query(mLookupUri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				lookupKey = cursor.getString(0);
			} 
		} catch (Exception e) {
			Logger.error("getLookupKey error", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return lookupKey;
	}

	/**
	 * Returns every row of the contact table; the caller must close the cursor.
	 */
	public synchronized Cursor queryContacts() {
		return getDatabase().query("contact", PROJECTION, null,
				null, null, null, SORT_ORDER);
	}

	private synchronized Cursor queryPhones(String selection,
			String[] selectionArgs) {
		return getDatabase().query("phone", PROJECTION,
				selection, selectionArgs, null, null, SORT_ORDER);
	}

	/**
	 * Substring match: "li" becomes "%li%", so it matches anywhere in the name, and any % or _ in
	 * the input act as LIKE wildcards.
	 */
	public Cursor matchByName(String name) {
		String selection = "display_name like ?";
		return queryPhones(selection, new String[] { "%" + name + "%" });
	}

	public Cursor matchByNumber(String number) {
		String selection = "number like ?";
		return queryPhones(selection, new String[] { "%" + number + "%" });
	}

	/**
	 * Falls back to qp only when jp yields no rows, closing the empty first cursor so it does not
	 * leak.
	 */
	public Cursor matchByLetter(String letter) {
		// 首字母jp
		String selection = "jp like ?";
		Cursor cursor = queryPhones(selection, new String[] { "%" + letter + "%" });
		if (cursor != null && cursor.getCount() > 0) {
			return cursor;
		}
		// 全拼qp
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		selection = "qp like ?";
		return queryPhones(selection, new String[] { "%" + letter + "%" });
	}

	/**
	 * Concatenates four disjoint bands so better matches come first: exact jp_num, then jp_num
	 * starting with the input, then jp_num containing it elsewhere, then rows where only number
	 * contains it. For input "53", jp_num "53" falls in band one, "531" in band two and "753" in
	 * band three. Each band is sorted on its own, and closing the returned MergeCursor closes all
	 * four.
	 */
	public Cursor matchByNumberPriority(String number) {
		String selection;
		// 全匹配
		selection = "jp_num=?";
		Cursor cursor1 = queryPhones(selection, new String[] { number });

		// 第二优先级
		selection = "jp_num !=? and jp_num like ? ";
		Cursor cursor2 = queryPhones(selection, new String[] { number,
				number + "%" });

		// 第三优先级
		selection = "jp_num not like ? and jp_num like ?";
		Cursor cursor3 = queryPhones(selection, new String[] { number + "%",
				"%" + number + "%" });

		// 第四优先级
		selection = "number like ? and jp_num not like ? and qp_num not like ? ";
		Cursor cursor4 = queryPhones(selection, new String[] {
				"%" + number + "%", "%" + number + "%", "%" + number + "%" });

		Cursor[] cursors = new Cursor[] { cursor1, cursor2, cursor3, cursor4 };

		return new MergeCursor(cursors);
	}
}
