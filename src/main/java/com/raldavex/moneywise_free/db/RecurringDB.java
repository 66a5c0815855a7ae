/*
 * Stores recurrence schedules in recurring_transactions and links transactions to them through
 * transactions.recurring_id. Adding a schedule inserts its row and then stamps the new id on the
 * source transaction, or on both legs of a transfer. Reads build RecurringDO from the same six
 * columns in a fixed order. Loading a missing id resets references to -1, while deleting a
 * schedule sets them to null before removing the row. The last-transaction lookups read ids from
 * transactions and load full records with getRecord from DataBase.
 */
package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise_free.recurring.RecurringDO;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecurringDB extends DataBase {
	
	public RecurringDB(Context context) {
		super(context);
	}

	/**
	 * period_count and period together give the interval, next_date holds epoch milliseconds, and
	 * the two flags are 0/1.
	 */
	public static void createRecurringTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE recurring_transactions (");
		sql.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append("period_count INTEGER, ");	// e.g. every 2 months  
		sql.append("period INTEGER, ");			// e.g. every 2 months
		sql.append("next_date LONG, ");
		sql.append("mark_new_as_cleared INTEGER NOT NULL DEFAULT 0, ");
		sql.append("add_new_ahead_of_time INTEGER NOT NULL DEFAULT 0");
		sql.append(");");
		db.execSQL(sql.toString());		
	}


	/**
	 * Load an existing recurring transaction from the DB.
	 */
	public RecurringDO getRecurringTransaction(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("recurring_transactions", new String[] {
				"_ID", "period_count", "period", "next_date", 
				"mark_new_as_cleared", "add_new_ahead_of_time" },
				"_ID=" + id, null, null, null, null);
		RecurringDO rdo = null;

		// Positions map to id, period count, period, next date and the two flags; each flag is
		// true only when it holds 1.
		if (cursor.moveToFirst()) {
			rdo = new RecurringDO(cursor.getInt(0), cursor.getInt(1), 
					cursor.getInt(2), new Date(cursor.getLong(3)),
					cursor.getInt(4) == 1, cursor.getInt(5) == 1);
		}
		cursor.close();
		
		// A read of an id with no schedule also writes, detaching any transactions that still
		// point at that id.
		if (null == rdo) {
			// recurring transaction is missing, but may still be referenced by some transaction(s).
			purgeTransactionsReferencingMissingRecurringId(db, id);
		}
		
		return rdo;
	}

	
	private void purgeTransactionsReferencingMissingRecurringId(SQLiteDatabase db, int recurringId) {
		String sql = "UPDATE transactions SET recurring_id=-1 " +
				"WHERE recurring_id=" + recurringId;
		db.execSQL(sql);
	}

	/**
	 * Soonest next_date first.
	 */
	public List<RecurringDO> getAllRecurringTransactions() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("recurring_transactions", new String[] {
				"_ID", "period_count", "period", "next_date", 
				"mark_new_as_cleared", "add_new_ahead_of_time" }, null, null, null, null,
				"next_date ASC");
		RecurringDO rdo = null;
		List<RecurringDO> list = new ArrayList<RecurringDO>();
		while (cursor.moveToNext()) {
			rdo = new RecurringDO(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), new Date(cursor.getLong(3)),
					cursor.getInt(4) == 1, cursor.getInt(5) == 1);
			list.add(rdo);
		}
		cursor.close();
		return list;
	}


	/**
	 * Overwrites the link on one transaction; an unknown transactionId changes nothing.
	 */
	private void updateRecordSetRecurring(SQLiteDatabase db,
			long transactionId, int recurringId) {
		String sql = "UPDATE transactions"
				+ " SET recurring_id=" + recurringId + " WHERE _ID="
				+ transactionId;
		db.execSQL(sql);
	}

	
	public int addRecurringTransaction(long transactionId, long periodCount,
			int period, Date nextDate, boolean markNewAsCleared, boolean addMonthAhead) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("period_count", periodCount);
		values.put("period", period);
		values.put("next_date", nextDate.getTime());
		values.put("mark_new_as_cleared", markNewAsCleared ? 1 : 0);
		values.put("add_new_ahead_of_time", addMonthAhead ? 1 : 0);
		// insertOrThrow throws on failure instead of returning -1, so no invalid id is stamped on
		// the transaction.
		int recurringId = (int) db.insertOrThrow("recurring_transactions", null, values);

		// Must follow the insert, because the id exists only after the schedule row is written.
		updateRecordSetRecurring(db, transactionId, recurringId);
		return recurringId;
	}

	/**
	 * Both legs share one recurring id, which is how getLastRecurringTransactionsInATransfer finds
	 * two rows for the transfer.
	 */
	public int addTransferAsRecurringTransaction(long fromTransactionId,
			long toTransactionId, int periodCount,
			int period, Date nextDate, boolean markNewAsCleared, boolean addMonthAhead) {

		int recurringId = addRecurringTransaction(fromTransactionId, periodCount,
				period, nextDate, markNewAsCleared, addMonthAhead);

		SQLiteDatabase db = this.getWritableDatabase();
		updateRecordSetRecurring(db, toTransactionId, recurringId);
		return recurringId;
	}

	/**
	 * Overwrites every schedule column of the row whose id is rdo.getId().
	 */
	public void updateRecurringTransaction(RecurringDO rdo) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("period_count", rdo.getPeriodCount());
		values.put("period", rdo.getPeriod());
		values.put("next_date", rdo.getNextDate().getTime());
		values.put("mark_new_as_cleared", rdo.markNewAsCleared() ? 1 : 0);
		values.put("add_new_ahead_of_time", rdo.addNewAMonthAheadOfTime() ? 1 : 0);
		db.update("recurring_transactions", values, "_ID="
				+ rdo.getId(), null);
	}

	/**
	 * Return last transaction created out of recurring transaction.
	 */
	public TransactionDO getLastRecurringTransaction(int recurringId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Restricted to entry_type TRANSACTION and ordered by date, so the newest plain entry
		// wins; null when none exist.
		String where = " WHERE recurring_id=" + recurringId + " AND entry_type="
				+ EntryTypeEnum.TRANSACTION.getInt();
		String query = "SELECT _ID FROM transactions"
				+ where + " ORDER BY date DESC LIMIT 1";
		Cursor cursor = db.rawQuery(query, null);

		TransactionDO tdo = null;

		if (cursor.moveToFirst()) {
			long id = cursor.getLong(0);
			tdo = super.getRecord(id);
		}

		cursor.close();
		return tdo;
	}

	/**
	 * Return last transactions created out of recurring transfer.
	 */
	public Pair<TransactionDO, TransactionDO> getLastRecurringTransactionsInATransfer(
			int recurringId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// No entry_type filter here, so both legs of a transfer qualify; the second query excludes
		// the first id to get the next newest row.
		String where = " WHERE recurring_id=" + recurringId;
		String query = "SELECT _ID FROM transactions"
				+ where + " ORDER BY date DESC LIMIT 1";
		Cursor cursor = db.rawQuery(query, null);

		TransactionDO tdo1 = null;

		if (cursor.moveToFirst()) {
			long id = cursor.getInt(0);
			tdo1 = super.getRecord(id);
		}

		cursor.close();
		// With no first row, the second query is unchanged and also finds nothing, so both pair
		// elements are null.
		if (tdo1 != null) {
			where += " AND _ID!=" + tdo1.getId();
		}

		query = "SELECT _ID FROM transactions" + where
				+ " ORDER BY date DESC LIMIT 1";
		cursor = db.rawQuery(query, null);

		TransactionDO tdo2 = null;
		if (cursor.moveToFirst()) {
			long id = cursor.getInt(0);
			tdo2 = super.getRecord(id);
		}
		cursor.close();

		Pair<TransactionDO, TransactionDO> pair = new Pair<TransactionDO, TransactionDO>(
				tdo1, tdo2);
		return pair;
	}

	public void deleteRecurringTransaction(int id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Remove reference from all transactions to this recurring transaction
		String sql = "UPDATE transactions"
				+ " SET recurring_id=null WHERE recurring_id=" + id;
		// References are cleared first so no transaction points at the schedule row once it is
		// removed.
		db.execSQL(sql);

		// Remove recurring transaction
		db.delete("recurring_transactions", "_ID=" + id, null);
	}

}
