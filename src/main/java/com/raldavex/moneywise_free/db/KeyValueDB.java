package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Class used to save and retrieve key-value information, e.g. the last
 * updated version.
 */
public class KeyValueDB extends DataBase {

	public static final String LAST_UPDATED_VERSION_KEY = "last_updated_version";
	
	public KeyValueDB(Context context) {
		super(context);
	}

	public String getKeyValue(String key) {

		SQLiteDatabase db = this.getReadableDatabase();
		// LIKE matches ASCII letters case-insensitively and treats % and _ in the key as
		// wildcards.
		String query = "SELECT value FROM key_value"
				+ " WHERE key LIKE ?";
		Cursor cursor = db.rawQuery(query, new String[] { key });

		String result = null;

		// If several rows match, the last one read wins. Returns null when none match.
		while (cursor.moveToNext()) {
			result = cursor.getString(0);
		}

		cursor.close();

		return result;
	}

	/**
	 * Create or update a key-value pair.
	 */
	public void addOrUpdateKeyValue(String key, String value) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);

		// This may update several matching rows. It inserts only when none matched, and
		// insertOrThrow throws if the insert fails.
		int updated = db.update("key_value", values, "key LIKE ?",
				new String[] { key });
		if (updated < 1) {
			// nothing was updated, need to insert new value
			db.insertOrThrow("key_value", null, values);
		}
	}

	public void deleteKeyValue(String key) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("key_value", "key LIKE ?", new String[] { key });
	}

}
