/*
 * Rewrites the year and week columns of every transaction. All rows are loaded first. Each row
 * then gets its year from the date timestamp in the local calendar, and its week from
 * UpdateWeeksHelper.calculateLongWeek using the stored day and the user's first weekday
 * preference. Every row is updated, whether or not its values change.
 */
package com.raldavex.moneywise_free.patch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.transaction.LongWeek;
import com.raldavex.moneywise_free.util.UpdateWeeksHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class PatchDBRelease27 {
	public static void updateWeekNumbersToYYYYWW(SQLiteDatabase db, Context ctx) {
		Set<LightTransaction> unupdatedTransactions = new HashSet<LightTransaction>();
		Cursor c = db.rawQuery("SELECT _ID, year, week, day, date FROM transactions", null);
		while (c.moveToNext()) {
			long id = c.getLong(0);
			int year = c.getInt(1);
			int week = c.getInt(2);
			int day = c.getInt(3);
			long date = c.getLong(4);
			unupdatedTransactions.add(new LightTransaction(id, year, week, day, date));
		}
		c.close();
		// Read once and applied to all rows, so week numbers follow the preference as it stands
		// when the migration runs.
		int firstWeekDay = Preferences.getFirstWeekDay(ctx);
		Set<LightTransaction> updatedTransactions = getTransactionsToUpdate(unupdatedTransactions, firstWeekDay);
		for (LightTransaction t : updatedTransactions) {
			String sql = "UPDATE transactions SET year="+t.year+", week="+t.weekNumber+" WHERE _ID="+t.id;
			db.execSQL(sql);
		}
	}

	private static Set<LightTransaction> getTransactionsToUpdate(Set<LightTransaction> unupdatedTransactions, int firstWeekDay) {
		Set<LightTransaction> updated = new HashSet<LightTransaction>();
		// The input objects are changed in place, and the returned set holds those same objects.
		for (LightTransaction u : unupdatedTransactions) {
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTimeInMillis(u.date);
			LongWeek w = UpdateWeeksHelper.calculateLongWeek(u.date, u.day, firstWeekDay);
			u.year = dateCal.get(Calendar.YEAR);
			u.weekNumber = w.getLongWeekAsInt();
			updated.add(u);
		}
		return updated;
	}

	/**
	 * Has no equals or hashCode override, so the sets compare rows by identity and keep every one.
	 */
	private static class LightTransaction {
		private long id;
		private int year;
		private int weekNumber;
		private int day;
		private long date;

		private LightTransaction(long id, int year, int weekNumber, int day, long date) {
			this.id = id;
			this.year = year;
			this.weekNumber = weekNumber;
			this.day = day;
			this.date = date;
		}
	}
}
