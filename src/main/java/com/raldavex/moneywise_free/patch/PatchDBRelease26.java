/*
 * Three migrations over transaction dates. updateNextDateForAllRecurringTransactions sets each
 * recurring entry's next_date from its latest generated transaction, via
 * RecurringDO.calculateNextDate. updateAllTransactionsSetDate fills the date column from the year,
 * zero-based month and day columns, adding the current time of day.
 * updateAllTransactionUpdateDayColumn then overwrites day with a weekday number. It must therefore
 * run after the date rebuild, which reads day as the day of the month.
 */
package com.raldavex.moneywise_free.patch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.recurring.RecurringDO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PatchDBRelease26 {
	/**
	 * Parses dates in the device's default time zone.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static void updateNextDateForAllRecurringTransactions(SQLiteDatabase db) {
		List<MiniRecurringDO> recurringIds = new ArrayList<MiniRecurringDO>();
		Cursor c = db.rawQuery("SELECT _id, period_count, period FROM recurring_transactions", null);
		while (c.moveToNext()) {
			recurringIds.add(new MiniRecurringDO(c.getLong(0), c.getInt(1), c.getInt(2)));
		}
		c.close();
		
		for (MiniRecurringDO mr : recurringIds) {
			Date lastTransactionDate = getDateForLastRecurringTransaction(db, mr.id);
			// Recurring entries with no generated transactions keep their current next_date.
			if (lastTransactionDate == null)
				continue;
			
			Date nextDate = RecurringDO.calculateNextDate(lastTransactionDate, mr.periodCount, mr.period);
			String sql = "UPDATE recurring_transactions SET next_date=" +
					nextDate.getTime() +
					" WHERE _id=" + mr.id;
			Log.d(MoneyWise.TAG, "Setting next_date=" + nextDate + " for recurring " + mr);
			db.execSQL(sql);
		}
	}

	private static Date getDateForLastRecurringTransaction(SQLiteDatabase db, long recurringId) {
		String sql = "SELECT MAX(date) FROM transactions WHERE recurring_id=" + recurringId;
		Cursor c = db.rawQuery(sql, null);
		// MAX over zero rows yields one NULL row, so the isNull check, not moveToFirst, is what
		// catches the empty case.
		if(c.moveToFirst() && !c.isNull(0)){
			long lastRecurringTransactionTime = c.getLong(0);
			c.close();
			return new Date(lastRecurringTransactionTime);
		}
		c.close();
		return null;
	}

	private static class MiniRecurringDO {
		private long id;
		private int periodCount;
		private int period;

		MiniRecurringDO(long id, int periodCount, int period) {
			this.id = id;
			this.periodCount = periodCount;
			this.period = period;
		}
	}

	public static void updateAllTransactionsSetDate(SQLiteDatabase db) {
		// Month is stored zero-based, so it is incremented, and both month and day are
		// zero-padded: year 2012, month 0, day 5 become '2012-01-05'.
		String yearMonthDayConcat = "strftime('%Y-%m-%d', year||'-'||substr('00'||(month+1),-2,2)||'-'||substr('00'||day,-2,2))";
		String sql = "SELECT distinct "+yearMonthDayConcat+" FROM transactions";
		Cursor c = db.rawQuery(sql, null);
		List<String> uniqueDateStrings = new ArrayList<String>();
		while (c.moveToNext()) {
			uniqueDateStrings.add(c.getString(0));
		}
		c.close();

		try {
			// Builds one timestamp per distinct date, so every transaction on that day gets the
			// same date value; the current clock is read again on each pass.
			for (String dateStr : uniqueDateStrings) {
				Calendar newYearMonthDayDate = Calendar.getInstance();
				newYearMonthDayDate.setTime(DATE_FORMAT.parse(dateStr));

				Calendar currentTime = Calendar.getInstance();
				newYearMonthDayDate.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
				newYearMonthDayDate.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
				newYearMonthDayDate.set(Calendar.SECOND, currentTime.get(Calendar.SECOND));
				newYearMonthDayDate.set(Calendar.MILLISECOND, currentTime.get(Calendar.MILLISECOND));

				long newTime = newYearMonthDayDate.getTimeInMillis();
				// Rows are matched by the original year, zero-based month and day; for example,
				// '2012-01-05' gives year=2012 AND month=0 AND day=05.
				sql = "UPDATE transactions SET date="+newTime+" WHERE year="+getYearFromDate(dateStr)+" AND month="+getMonthFromDate(dateStr)+" AND day="+getDayFromDate(dateStr);
				db.execSQL(sql);
			}
		} catch (ParseException pe) {
			Log.e(MoneyWise.TAG, "Error converting date during upgrade", pe);
			throw new RuntimeException(pe.getMessage(), pe);
		}
	}

	private static String getYearFromDate(String dateStr) {
		return dateStr.substring(0, 4);
	}
	private static String getMonthFromDate(String dateStr) {
		int month = Integer.parseInt(dateStr.substring(5, 7)); // Jan = 1
		int zeroBasedMonth = month - 1; // Jan = 0; Dec = 11;
		return String.valueOf(zeroBasedMonth);
	}
	private static String getDayFromDate(String dateStr) {
		return dateStr.substring(8, 10);
	}

	public static void updateAllTransactionUpdateDayColumn(SQLiteDatabase db) {
		// strftime('%w') gives 0 for Sunday to 6 for Saturday, so day becomes 1 to 7; 2012-01-05,
		// a Thursday, gives 4+1 = 5.
		String sql = "update transactions set day=strftime('%w', strftime('%Y-%m-%d', year||'-'||substr('00'||(month+1),-2,2)||'-'||substr('00'||day,-2,2)))+1";
		db.execSQL(sql);
	}
}
