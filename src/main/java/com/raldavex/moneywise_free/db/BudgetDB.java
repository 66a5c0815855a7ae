/*
 * Stores budgets in the SQLite budget table and converts rows to and from BudgetDO.
 * createContentValues and marshal are the two directions of that mapping: a missing currency is
 * written as an empty string, and missing validity dates as 0, which marshal reads back as null.
 * getAllBudgets narrows the list to budgets valid at a given date unless a preference forces all
 * of them to show. updateDuringRelease24 moves each budget's older inline selection columns into a
 * new filter row and points the budget's filter_id at it.
 */
package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.budget.BudgetDO;
import com.raldavex.moneywise_free.budget.BudgetPeriodEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgetDB extends DataBase {
	// field name constants
	private static final String[] COLUMNS = { "_ID", "name", "amount", "currency", "period", "shift_month_start", "filter_id", "odd_start_week",
			"valid_from_date", "valid_to_date", "include_in_total" };

	public BudgetDB(Context ctx) {
		super(ctx);
	}

	/**
	 * Creates the table with both filter_id and the older selection columns; several column names
	 * come from constants rather than literals.
	 */
	public static void createBudgetTable(SQLiteDatabase sqliteDB) {
		StringBuilder createTable = new StringBuilder();

		createTable.append("CREATE TABLE budget (").append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append("name TEXT, ").append("amount NUMERIC, ").append("currency TEXT, ").append("categoriesCSV TEXT, ")
				.append("tagsCSV TEXT, ").append(BUDGET_ACCOUNT_ID).append(" INTEGER NOT NULL DEFAULT -1, ").append("include_pending INTEGER NOT NULL DEFAULT 0, ")
				.append("transactions_to_include INTEGER NOT NULL DEFAULT 1, ").append("period INTEGER NOT NULL DEFAULT 1, ")
				.append("shift_month_start INTEGER NOT NULL DEFAULT 1, ").append(BUDGET_FILTER_ID).append(" INTEGER NOT NULL DEFAULT 1, ")
				.append("odd_start_week INTEGER, ").append(BUDGET_VALID_FROM_DATE).append(" INTEGER NOT NULL DEFAULT 0, ").append(BUDGET_VALID_TO_DATE).append(" INTEGER NOT NULL DEFAULT 0, ")
				.append("include_in_total INTEGER NOT NULL DEFAULT 1);");

		sqliteDB.execSQL(createTable.toString());
	}

	/**
	 * The generated row id is not read back into bdo.
	 */
	public void addBudget(BudgetDO bdo) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = createContentValues(bdo);
		db.insertOrThrow("budget", null, cv);
	}

	/**
	 * Overwrites every mapped column on the row whose _ID is bdo.getBudgetId(); if no row matches,
	 * nothing changes.
	 */
	public void updateBudget(BudgetDO bdo) {
		SQLiteDatabase db = getWritableDatabase();

		String whereClause = "_ID=" + bdo.getBudgetId();
		ContentValues cv = createContentValues(bdo);
		db.update("budget", cv, whereClause, null);
	}

	private static ContentValues createContentValues(BudgetDO bdo) {
		ContentValues cv = new ContentValues();
		cv.put("name", bdo.getName());
		cv.put("amount", bdo.getAmount());
		// A null currency code is stored as an empty string, and marshal returns that string
		// unchanged.
		cv.put("currency", bdo.getCurrencyCode()==null ? "" : bdo.getCurrencyCode());
		cv.put("period", bdo.getPeriod().getDBKey());
		cv.put("shift_month_start", bdo.getShiftMonthStart());
		cv.put("filter_id", bdo.getFilterId());
		cv.put("odd_start_week", bdo.isOddStartWeek() ? 1 : 0);
		// 0 marks an open bound, and marshal reads it back as null.
		cv.put("valid_from_date", bdo.getValidFromDate() == null ? 0 : bdo.getValidFromDate().getTime());
		cv.put("valid_to_date", bdo.getValidToDate() == null ? 0 : bdo.getValidToDate().getTime());
		cv.put("include_in_total", bdo.isIncludeInBudgetTotal() ? 1 : 0);
		return cv;
	}

	/**
	 * Reads by fixed index, so the cursor must have been queried with COLUMNS.
	 */
	private static BudgetDO marshal(Cursor c) {
		BudgetDO bdo = null;

		// read data from cursor

		int budgetId = c.getInt(0);
		String name = c.getString(1);
		float amount = c.getFloat(2);
		String currency = c.getString(3);
		int filterId = c.getInt(6);
		BudgetPeriodEnum period = BudgetPeriodEnum.getFromDatabaseKey(c.getInt(4));
		int shiftMonthStart = c.getInt(5);
		// Three-valued: null when the column is NULL or empty text, otherwise true only for 1;
		// rows written by createContentValues always hold 0 or 1.
		Boolean oddStartWeek = c.getString(7) == null || c.getString(7).length() == 0 ? null : c.getInt(7) == 1;
		Date validFromDate = c.getLong(8) == 0 ? null : new Date(c.getLong(8));
		Date validToDate = c.getLong(9) == 0 ? null : new Date(c.getLong(9));
		boolean includeInTotal = c.getInt(10) == 1;

		// create object instance
		bdo = new BudgetDO(budgetId, name, amount, currency, filterId, period, shiftMonthStart, oddStartWeek, validFromDate, validToDate, includeInTotal);
		return bdo;
	}

	public BudgetDO getBudget(int budgetId) {
		SQLiteDatabase db = getReadableDatabase();
		BudgetDO bdo = null;

		String whereClause = "_ID=" + budgetId;
		Cursor c = db.query("budget", COLUMNS, whereClause, null, null, null, null);
		if (c.moveToFirst()) {
			bdo = marshal(c);
		}
		c.close();

		return bdo;
	}

	public List<BudgetDO> getAllBudgets(Date fromDate) {
		SQLiteDatabase db = getReadableDatabase();

		// With the preference on, there is no WHERE clause and fromDate is not read. Otherwise a
		// budget qualifies when its start is open or not after fromDate and its end is open or
		// after it. Example: a budget valid from 100 to 200 matches fromDate 100 and 199 but not
		// 200.
		String whereClause = Preferences.isForceVisibleBudgetsEnabled(ctx) ? null : "(valid_from_date=0 OR valid_from_date<=" + fromDate.getTime()
				+ ") AND (valid_to_date=0 OR valid_to_date>" + fromDate.getTime() + ")";
		Cursor c = db.query("budget", COLUMNS, whereClause, null, null, null, "name ASC");

		List<BudgetDO> list = new ArrayList<BudgetDO>();
		BudgetDO bdo = null;
		while (c.moveToNext()) {
			bdo = marshal(c);
			list.add(bdo);
		}
		c.close();
		return list;
	}

	public void deleteBudget(int budgetId) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "_ID=" + budgetId;
		db.delete("budget", whereClause, null);
	}

	/**
	 * Runs in two passes: it reads every budget into a map keyed by the budget's _ID and closes
	 * the cursor, and only then inserts the filters and rewrites filter_id.
	 */
	public static void updateDuringRelease24(SQLiteDatabase sqliteDB, int oldVersion) {
		try {
			String[] oldColumns = new String[] { "_ID", "categoriesCSV", "tagsCSV", "account_id", "include_pending", "transactions_to_include" };
			Map<Integer, ContentValues> filters = new HashMap<Integer, ContentValues>();

			// migrate all existing budgets to filter table
			Cursor cursor = sqliteDB.query("budget", oldColumns, null, null, null, null, null);
			while (cursor.moveToNext()) {
				int filterId = cursor.getInt(0);
				String catIdsCSV = cursor.getString(1);
				String tagIdsCSV = cursor.getString(2);
				int oldAccountId = cursor.getInt(3);
				int includePending = cursor.getInt(4);
				int transsToInclude = cursor.getInt(5);

				ContentValues cv = new ContentValues();
				cv.put("name", "");
				cv.put("upd_date", System.currentTimeMillis());
				// An old account id of -1 becomes an empty accounts string; any other id is stored
				// as its decimal text, for example 4 becomes "4".
				cv.put("accounts", oldAccountId == -1 ? "" : String.valueOf(oldAccountId));
				cv.put("categories", catIdsCSV);
				cv.put("tags", tagIdsCSV);
				// Example: transactions_to_include 3 sets both income and expenses to 1, while 1
				// sets only expenses.
				cv.put("income", transsToInclude == 2 || transsToInclude == 3 ? 1 : 0); // 1=expenses, 2=income, 3=both
				cv.put("expenses", transsToInclude == 1 || transsToInclude == 3 ? 1 : 0); // 1=expenses, 2=income, 3=both
				cv.put("cleared", 1);
				cv.put("pending", includePending);
				cv.put("text_search", "");
				cv.put("start_date", -1);
				cv.put("end_date", -1);

				filters.put(filterId, cv);
			}
			cursor.close();

			// now insert all filters and update budget.filterId with new Ids
			for (int filterId : filters.keySet()) {
				// The map key is the budget's own _ID, so the UPDATE below points each budget at
				// the filter row built from its own columns.
				int newFilterId = (int) sqliteDB.insert("filter", null, filters.get(filterId));

				// now update filter_id in budget from "oldId" to "newId"
				String sqlStmt = "UPDATE budget SET filter_id=" + newFilterId + " WHERE _ID=" + filterId;
				sqliteDB.execSQL(sqlStmt);
			}
		} catch (Exception e) {
			// Any exception is logged and the method returns normally, so statements that already
			// ran stay applied.
			Log.e(MoneyWise.TAG, "Error in updateDuringRelease24(): " + e.getMessage(), e);
		}
	}
}
