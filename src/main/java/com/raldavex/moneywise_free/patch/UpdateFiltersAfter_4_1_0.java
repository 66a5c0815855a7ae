/*
 * Removes references to deleted accounts, categories and tags from saved filters. All existing ids
 * of the three tables are loaded first. Each filter row's three CSV columns are then parsed, and
 * any id missing from its table is stripped. Updates are queued while the cursor is open and run
 * only after it closes. An exception is logged and swallowed, and any updates already run stay in
 * place.
 */
package com.raldavex.moneywise_free.patch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateFiltersAfter_4_1_0 {

	public static void updateAllFiltersToRemoveDeletedAccountsCategoriesOrTags(SQLiteDatabase db) {
		try {
			Collection<Integer> allAccounts = getIdsFromSQLHelper(db, "SELECT DISTINCT _ID FROM accounts");
			Collection<Integer> allCategories = getIdsFromSQLHelper(db, "SELECT DISTINCT _ID FROM categories");
			Collection<Integer> allTags = getIdsFromSQLHelper(db, "SELECT DISTINCT _ID FROM tags");

			Cursor c = db.rawQuery("select _ID, accounts, categories, tags from filter", null);
			List<String> sqlToRun = new ArrayList<String>();
			while (c.moveToNext()) {
				int _id = c.getInt(0);
				Set<Integer> accounts = Util.parseCSV(c.getString(1));
				Set<Integer> categories = Util.parseCSV(c.getString(2));
				Set<Integer> tags = Util.parseCSV(c.getString(3));

				Set<Integer> deletedAccounts = new HashSet<Integer>();
				for (Integer accountId : accounts) {
					if (!allAccounts.contains(accountId))
						deletedAccounts.add(accountId);
				}
				// A column is rewritten only when it held at least one missing id, so filters that
				// need no change produce no SQL.
				if (!deletedAccounts.isEmpty()) {
					final String updateSql = "UPDATE filter SET accounts='" + deleteIdsReturnCSV(accounts, deletedAccounts) + "' WHERE _ID=" + _id + "; ";
					sqlToRun.add(updateSql);
				}

				Set<Integer> deletedCategories = new HashSet<Integer>();
				for (Integer catId : categories) {
					if (!allCategories.contains(catId))
						deletedCategories.add(catId);
				}
				if (!deletedCategories.isEmpty()) {
					final String updateSql = "UPDATE filter SET categories='" + deleteIdsReturnCSV(categories, deletedCategories) + "' WHERE _ID=" + _id + "; ";
					sqlToRun.add(updateSql);
				}

				Set<Integer> deletedTags = new HashSet<Integer>();
				for (Integer tagId : tags) {
					if (!allTags.contains(tagId))
						deletedTags.add(tagId);
				}
				if (!deletedTags.isEmpty()) {
					final String updateSql = "UPDATE filter SET tags='" + deleteIdsReturnCSV(tags, deletedTags) + "' WHERE _ID=" + _id + "; ";
					sqlToRun.add(updateSql);
				}
			}
			c.close();

			// If an exception occurs while reading filters, none of the queued updates run.
			for (String sql : sqlToRun) {
				db.execSQL(sql);
			}
		} catch (Exception e) {
			Log.e(MoneyWise.TAG, "Error in updateAllFiltersToRemoveDeletedAccountsCategoriesOrTags(): " + e.getMessage(), e);
		}
	}

	/**
	 * Collects the first column of every row as ints; lookups against the returned list scan it.
	 */
	private static Collection<Integer> getIdsFromSQLHelper(SQLiteDatabase db, String sql) {
		Collection<Integer> ids = new ArrayList<Integer>();
		final Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			ids.add(c.getInt(0));
		}
		c.close();
		return ids;
	}

	/**
	 * Changes the caller's set: for {1, 2, 5} with 5 deleted, the set shrinks to {1, 2} and its
	 * CSV is returned.
	 */
	private static String deleteIdsReturnCSV(Set<Integer> ids, Set<Integer> deletedIds) {
		ids.removeAll(deletedIds);
		return Util.toCSV(ids);
	}
}
