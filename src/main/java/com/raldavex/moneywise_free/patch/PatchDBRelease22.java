/*
 * Deletes the output of recurring transactions judged broken by a count. Each recurring_id with
 * more than 30 transactions after year 2011 is marked broken, and all its transactions after 2011
 * are gathered. Their tag mappings and the transactions themselves are then deleted. Any exception
 * is logged and swallowed, so a failure does not reach the caller.
 */
package com.raldavex.moneywise_free.patch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.util.Util;

import java.util.HashSet;

public class PatchDBRelease22 {
	public static void deleteMassiveTransactionsBugFix(SQLiteDatabase db) {
		try {
			// get the list of broken recurring transactions
			HashSet<Integer> brokenRecurringIds = new HashSet<Integer>();
			Cursor c = db.rawQuery("select recurring_id, count(*) as cnt from transactions where recurring_id>0 and year>2011 group by recurring_id having cnt>30", null);
			while (c.moveToNext()) {
				brokenRecurringIds.add(c.getInt(0));
			}
			c.close();

			// find all transactions generated from broken recurring transactions
			HashSet<Integer> resultIds = new HashSet<Integer>();
			for (Integer id : brokenRecurringIds) {
				Cursor c2 = db.rawQuery("select _id from transactions where recurring_id="+id + " and year>2011;", null);
				while (c2.moveToNext()) {
					resultIds.add(c2.getInt(0));
				}
				c2.close();
			}

			// delete transactions and their tags
			String toDeleteCSV = Util.toCSV(resultIds);
			// Both deletes use the same id list, so tag rows are removed only for the transactions
			// deleted next.
			db.execSQL("delete from tag_mapper where expense_id in ("+toDeleteCSV+")");
			db.execSQL("delete from transactions where _id in ("+toDeleteCSV+")");
			Log.i(MoneyWise.TAG, "Deleting "+resultIds.size()+" broken recurring transactions.");
		} catch (Exception e) {
			Log.e(MoneyWise.TAG, "Error in deleteMassiveTransactionsBugFix(): " + e.getMessage(), e);
		}
	}
}
