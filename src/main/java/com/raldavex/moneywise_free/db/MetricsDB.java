/*
 * Ranks category and tag names by how often they are used. Each SQL query groups rows by name and
 * sorts by count, and the Java loop stops after howMany names, so zero or a negative value gives
 * an empty list.
 */
package com.raldavex.moneywise_free.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MetricsDB extends DataBase {

	public MetricsDB(Context context) {
		super(context);
	}

	public List<String> topCategories(int howMany) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Categories with _ID ≤ 0 are excluded, and categories sharing a name are counted
		// together.
		String sql = "SELECT c.name FROM transactions t, categories c WHERE t.category=c._ID AND c._ID > 0 GROUP BY c.name ORDER BY count(*) DESC";
		Cursor c = db.rawQuery(sql, null);
		ArrayList<String> result = new ArrayList<String>();
		int i = 0;
		while (c.moveToNext() && i < howMany) {
			i++;
			String name = c.getString(0);
			result.add(name);
		}

		c.close();
		return result;
	}

	/**
	 * Return top used tags.
	 */
	public List<String> topTags(int howMany) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts tag_mapper rows per tag name, so a tag with no mappings never appears.
		String sql = "SELECT t.name FROM tags t, tag_mapper m WHERE t._ID=m.tag_id GROUP BY t.name ORDER BY count(*) DESC";
		Cursor c = db.rawQuery(sql, null);
		ArrayList<String> tags = new ArrayList<String>();
		int i = 0;
		while (c.moveToNext() && i < howMany) {
			i++;
			String name = c.getString(0);
			tags.add(name);
		}
		c.close();
		return tags;
	}

}
