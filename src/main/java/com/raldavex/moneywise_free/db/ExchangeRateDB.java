/*
 * Stores currency exchange rates and uses them to fill converted amounts in the transactions
 * table. After saveOrUpdate or a single-row delete, updateActiveFlag leaves only the newest row of
 * that currency pair with active=1. getAll returns only active rows, while the history queries
 * return every row. getExchangeRateAtDate searches both directions of a pair and inverts the
 * stored ratio when the row is reversed. recalculateTransactions and
 * resetAllAmountsInDefaultCurrency write amount_default_currency directly in transactions.
 */
package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise_free.currency.ExchangeRate;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExchangeRateDB extends DataBase {

	/**
	 * marshal reads by position, so this order fixes the indexes: 0 id, 1 from_amount, 2
	 * from_currency, 3 to_amount, 4 to_currency, 5 date; active is filtered on but never read
	 * back.
	 */
	private static final String[] COLUMNS = new String[] { "_ID", 
			"from_amount", "from_currency", "to_amount", "to_currency", "date" };

	public ExchangeRateDB(Context context) {
		super(context);
	}


	/**
	 * date holds epoch milliseconds as written by saveOrUpdate, and active is the 0/1 flag that
	 * getAll filters on.
	 */
	public static void createExchangeRatesTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE exchange_rates (");
		sql.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("from_currency TEXT NOT NULL, ");
		sql.append("from_amount INTEGER NOT NULL DEFAULT 1, ");
		sql.append("to_currency TEXT NOT NULL, ");
		sql.append("to_amount NUMERIC NOT NULL, ");
		sql.append("date INTEGER NOT NULL, ");
		sql.append("active INTEGER NOT NULL DEFAULT 1)");
		db.execSQL(sql.toString());
	}
	

	/**
	 * Returns one current rate per pair as maintained by updateActiveFlag, ordered by source
	 * currency only.
	 */
	public List<ExchangeRate> getAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query("exchange_rates", COLUMNS, "active=1", null,
				null, null, "from_currency");
		List<ExchangeRate> rates = new ArrayList<ExchangeRate>();
		while (c.moveToNext()) {
			rates.add(marshal(c));
		}
		c.close();
		return rates;
	}


	/**
	 * Includes inactive rows, newest first; rows stored in the reverse direction (to → from) are
	 * not returned.
	 */
	public List<ExchangeRate> getAllHistory(String fromCurrency,
			String toCurrency) {
		SQLiteDatabase db = this.getReadableDatabase();
		String where = "from_currency=? AND to_currency=?";
		Cursor c = db.query("exchange_rates", COLUMNS, where,
				new String[] { fromCurrency, toCurrency }, null,
				null, "date DESC");
		List<ExchangeRate> rates = new ArrayList<ExchangeRate>();
		while (c.moveToNext()) {
			rates.add(marshal(c));
		}
		c.close();
		return rates;
	}


	/**
	 * Every row, active or not, grouped by pair with the newest rate first inside each pair.
	 */
	public List<ExchangeRate> getAllHistory() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query("exchange_rates", COLUMNS, null, null, null,
				null, "from_currency, to_currency, date DESC");
		List<ExchangeRate> rates = new ArrayList<ExchangeRate>();
		while (c.moveToNext()) {
			rates.add(marshal(c));
		}
		c.close();
		return rates;
	}

	/**
	 * The date column is epoch milliseconds, turned back into a Date here.
	 */
	private static ExchangeRate marshal(Cursor c) {
		ExchangeRate rate = new ExchangeRate(c.getInt(0), c.getInt(1),
				c.getString(2), c.getFloat(3), c.getString(4), new Date(
						c.getLong(5)));
		return rate;
	}


	/**
	 * Order matters: same-day rows are removed first so a rate saved twice on one day replaces the
	 * earlier one, and the flag pass runs after the insert so it can see the new row. Because the
	 * flag pass picks the newest date, saving a rate dated day 5 when a day 10 row exists stores
	 * it but leaves the day 10 row active.
	 */
	public void saveOrUpdate(ExchangeRate rate) {
		SQLiteDatabase db = this.getWritableDatabase();
		deleteOldEntriesFromTheSameDay(db, rate);
		ContentValues values = new ContentValues();
		values.put("from_currency", rate.getFromCurrency());
		values.put("from_amount", rate.getFromAmount());
		values.put("to_currency", rate.getToCurrency());
		values.put("to_amount", rate.getToAmount());
		values.put("date", rate.getDate().getTime());
		values.put("active", 1);
		db.insert("exchange_rates", null, values);
		updateActiveFlag(db, rate.getFromCurrency(), rate.getToCurrency());
	}


	private void deleteOldEntriesFromTheSameDay(SQLiteDatabase db,
			ExchangeRate rate) {

		// Bounds run from 00:00:00 to 23:59:59 of the rate's day in the device's default time
		// zone; they are concatenated as numbers while the currency codes stay bound parameters.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(rate.getDate());

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long startDate = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		long endDate = calendar.getTimeInMillis();

		db.delete("exchange_rates", createWhere(
				rate.getFromCurrency(), rate.getToCurrency())
				+ " AND date BETWEEN " + startDate + " AND " + endDate,
				createWhereArgs(rate.getFromCurrency(), rate.getToCurrency()));
	}


	/**
	 * Finds the newest row of the pair, deactivates all others, then activates it. Example: ids 3
	 * (day 1) and 7 (day 5) give id 7, so row 3 gets active=0 and row 7 gets active=1.
	 */
	private static void updateActiveFlag(SQLiteDatabase db,
			String fromCurrency, String toCurrency) {
		String sql = "SELECT _ID FROM exchange_rates"
				+ " WHERE " + createWhere(fromCurrency, toCurrency)
				+ " ORDER BY date DESC";
		Cursor c = db.rawQuery(sql, createWhereArgs(fromCurrency, toCurrency));
		int id;
		if (c.moveToFirst()) {
			id = c.getInt(0);
		} else {
			// With no rows left, -1 matches no id, so both updates change nothing.
			id = -1;
		}
		c.close();

		String where = "_ID!=" + id + " AND "
				+ createWhere(fromCurrency, toCurrency);
		sql = "UPDATE exchange_rates"
				+ " SET active=0 WHERE " + where;
		db.execSQL(sql, createWhereArgs(fromCurrency, toCurrency));

		sql = "UPDATE exchange_rates"
				+ " SET active=1 WHERE _ID=" + id;
		db.execSQL(sql);
	}

	/**
	 * Only the placeholder text is built; the values come from createWhereArgs in from, to order,
	 * and both must be passed together.
	 */
	private static String createWhere(String fromCurrency, String toCurrency) {
		String where = "from_currency=? AND to_currency=?";
		return where;
	}

	private static String[] createWhereArgs(String fromCurrency,
			String toCurrency) {
		return new String[] { fromCurrency, toCurrency };
	}


	/**
	 * Removes every row for this direction; no flag pass is needed because nothing of the pair
	 * remains.
	 */
	public void delete(String fromCurrency, String toCurrency) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("exchange_rates", createWhere(fromCurrency,
				toCurrency), createWhereArgs(fromCurrency, toCurrency));
	}


	/**
	 * Re-running the flag pass promotes the next newest row if the deleted one was active.
	 */
	public void delete(int rateId, String fromCurrency, String toCurrency) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("exchange_rates", "_ID=" + rateId,
				null);
		updateActiveFlag(db, fromCurrency, toCurrency);
	}


	/**
	 * Counts active and inactive rows for this direction only; 0 when none exist.
	 */
	public int getNumberOfRecords(String fromCurrency, String toCurrency) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM exchange_rates"
				+ " WHERE " + createWhere(fromCurrency, toCurrency);
		Cursor c = db.rawQuery(sql, createWhereArgs(fromCurrency, toCurrency));
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}


	/**
	 * Null bounds widen to epoch 0 and DateUtil.getForeverDate(), and BETWEEN includes both ends.
	 * Example: rate 1.25 turns an amount of 80 into 100 in amount_default_currency.
	 */
	public void recalculateTransactions(String currency, Date startDate,
			Date endDate, float rate) {

		Date start = startDate;
		Date end = endDate;

		if (null == start) {
			start = new Date(0L);
		}
		if (null == end) {
			end = DateUtil.getForeverDate();
		}

		String set = "amount_default_currency=" + Float.toString(rate)	+ "*amount";
		String where = "currency=?";

		String sql = "UPDATE transactions SET " + set
				+ " WHERE " + where	+ " AND date BETWEEN " + start.getTime()
				+ " AND " + end.getTime();

		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql, new Object[] { currency });
	}


	/**
	 * Equivalent to applying a rate of 1 to every transaction in every currency.
	 */
	public void resetAllAmountsInDefaultCurrency() {
		SQLiteDatabase db = this.getWritableDatabase();
		db
				.execSQL("UPDATE transactions SET amount_default_currency=amount");
	}


	/**
	 * Retrieve the latest exchange rate at or before the given date, or the
	 * earliest one if there is none.
	 */
	public float getExchangeRateAtDate(String from, String to, Date date) {

		SQLiteDatabase db = this.getReadableDatabase();

		ExchangeRate rate = null;

		String whereSameDirection = createWhere(from, to);
		String whereOppositeDirection = createWhere(to, from);
		// Matches a stored pair in either direction; whereArgs lists from, to, to, from to fill
		// the two placeholder pairs in order.
		String where = "(" + whereSameDirection + ") OR (" + whereOppositeDirection + ")";
		String[] whereArgs = new String[] { from, to, to, from };
		String whereEarlierFirst = "(" + where + ") AND date<=" + date.getTime();
		Cursor c = db.query("exchange_rates", COLUMNS, whereEarlierFirst, whereArgs, null, null,
				"date desc");
		// With descending date order, the first row is the latest rate at or before the date.
		if (c.moveToFirst()) {
			rate = marshal(c);
		}
		c.close();

		if (null == rate) {
			// no rates earlier than 'date', let's get the one that is as close
			// as possible

			Cursor c2 = db.query("exchange_rates", COLUMNS, where, whereArgs, null, null, "date asc");
			if (c2.moveToFirst()) {
				rate = marshal(c2);
			}
			c2.close();
		}

		if (null == rate) {
			// no exchange rates for this currency - just use 1
			return 1.0F;
		}

		float rateValue;
		// A row stored as from → to gives to/from; a reversed row is inverted. Example: stored A 1
		// → B 0.9, asked B → A, gives 1 / 0.9 ≈ 1.11.
		if (from.equals(rate.getFromCurrency())) {
			rateValue = rate.getToAmount() / rate.getFromAmount();
		} else {
			rateValue = rate.getFromAmount() / rate.getToAmount();
		}

		return rateValue;
	}

}
