/*
 * Saves Filter objects in the filter table, one row per filter, storing lists as CSV text,
 * booleans as 0/1 and missing dates as -1. createContentValues writes a row and marshal reads it
 * back by column position, so the schema, COLUMNS and both methods must stay in step. Creating the
 * table also inserts a row built from a blank Filter under FilterManager.ANONYMOUS_FILTER_ID.
 * Updates and deletes address rows by numeric id concatenated into the where clause.
 */
package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterDB extends DataBase {

	/**
	 * marshal reads these by index, so inserting or reordering a name shifts every field it reads
	 * after that point.
	 */
	private static final String[] COLUMNS = new String[] { "_ID", "name",
			"upd_date", "accounts", "categories", "tags", "income", "expenses",
			"cleared", "pending", "text_search", "start_date", "end_date",
			"exclude_categories", "exclude_tags" };

	public FilterDB(Context context) {
		super(context);
	}

	/**
	 * income, expenses, cleared and pending are NOT NULL, and createContentValues always supplies
	 * them as 0 or 1.
	 */
	public static void createFilterTable(SQLiteDatabase db) {

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE filter (");
		sql.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("name TEXT, ");
		sql.append("upd_date INTEGER, ");
		sql.append("accounts TEXT, ");
		sql.append("categories TEXT, ");
		sql.append("tags TEXT, ");
		sql.append("income INTEGER NOT NULL, ");
		sql.append("expenses INTEGER NOT NULL, ");
		sql.append("cleared INTEGER NOT NULL, ");
		sql.append("pending INTEGER NOT NULL, ");
		sql.append("text_search TEXT, ");
		sql.append("start_date INTEGER, ");
		sql.append("end_date INTEGER, ");
		sql.append("exclude_categories INTEGER NOT NULL DEFAULT 0, ");
		sql.append("exclude_tags INTEGER NOT NULL DEFAULT 0);");
		db.execSQL(sql.toString());

		// Passing null builds the values from a new Filter, so the reserved row holds Filter's
		// default field values under a fixed id.
		ContentValues values = createContentValues(null);
		values.put("_ID", FilterManager.ANONYMOUS_FILTER_ID);
		db.insert("filter", null, values);

	}

	/**
	 * Booleans are true only for exactly 1, and a stored -1 date becomes null, mirroring
	 * createContentValues.
	 */
	private Filter marshal(Cursor c) {

		Filter filter = new Filter();
		filter.id = c.getLong(0);
		filter.name = c.getString(1);
		filter.accounts = Util.parseCSV(c.getString(3));
		filter.categories = CategoryKey.parseCategoryCSV(c.getString(4));
		filter.tags = Util.parseCSV(c.getString(5));
		filter.income = c.getInt(6) == 1;
		filter.expenses = c.getInt(7) == 1;
		filter.cleared = c.getInt(8) == 1;
		filter.pending = c.getInt(9) == 1;
		filter.textsearch = c.getString(10);
		long start = c.getLong(11);
		filter.startDate = start == -1 ? null : new Date(c.getLong(11));
		filter.endDate = c.getLong(12) == -1 ? null : new Date(c.getLong(12));
		filter.excludeCategories = c.getInt(13) == 1;
		filter.excludeTags = c.getInt(14) == 1;

		return filter;
	}

	/**
	 * upd_date is set to the current time on every insert and update. Example: a filter with no
	 * end date stores end_date -1, which marshal turns back into null.
	 */
	private static ContentValues createContentValues(Filter filter) {

		if (null == filter) {
			filter = new Filter();
		}

		ContentValues values = new ContentValues();
		values.put("name", filter.name);
		values.put("upd_date", System.currentTimeMillis());
		values.put("accounts", Util.toCSV(filter.accounts));
		values.put("categories",
				CategoryKey.toCategoryCSV(filter.categories));
		values.put("tags", Util.toCSV(filter.tags));
		values.put("income", filter.income ? 1 : 0);
		values.put("expenses", filter.expenses ? 1 : 0);
		values.put("cleared", filter.cleared ? 1 : 0);
		values.put("pending", filter.pending ? 1 : 0);
		values.put("text_search", filter.textsearch);
		values.put("start_date",
				filter.startDate == null ? -1L : filter.startDate
						.getTime());
		values.put("end_date",
				filter.endDate == null ? -1L : filter.endDate
						.getTime());
		values.put("exclude_categories", filter.excludeCategories ? 1 : 0);
		values.put("exclude_tags", filter.excludeTags ? 1 : 0);
		return values;
	}

	/** Save a new filter to the database and return its ID. */
	public int saveFilter(Filter filter) {
		SQLiteDatabase db = this.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id as a long, or -1 on failure; it is narrowed
		// to int here.
		int id = (int) db.insert("filter", null, createContentValues(filter));
		return id;
	}

	/** Update existing filter based on id */
	public void updateFilter(long filterId, Filter filter) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "_ID=" + filterId;
		// Every column is overwritten, upd_date included; if no row has this id nothing changes.
		db.update("filter", createContentValues(filter), where, null);
	}

	/** Delete an existing filter from the database. */
	public void deleteFilter(long filterId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "_ID=" + filterId;
		db.delete("filter", where, null);
	}

	/**
	 * Returns null when no row has the id.
	 */
	public Filter getFilter(int filterId) {
		Filter filter = null;
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "_ID=" + filterId;
		Cursor c = db.query("filter", COLUMNS, where, null, null, null,
				null);
		if (c.moveToFirst()) {
			filter = marshal(c);
		}
		c.close();
		return filter;
	}

	/**
	 * Ordered by name; the reserved row created with the table is included as well.
	 */
	public List<Filter> getAllFilters() {
		List<Filter> filters = new ArrayList<Filter>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query("filter", COLUMNS, null, null, null, null,
				"name");
		while (c.moveToNext()) {
			filters.add(marshal(c));
		}
		c.close();
		return filters;
	}

}
