/*
 * Reads and writes the accounts table in SQLite and keeps its stored balance fields in step with
 * the transactions table. Rows are turned into AccountDO objects by column position, so COLUMNS
 * and accountFromCursor must list fields in the same order. The balance fields are not summed
 * here: the update methods copy the balance stored on the newest qualifying transaction into the
 * account row. That transaction is picked by date, then by _ID, both descending. deleteAccount
 * clears references held by transfers, recurring entries, tags and budgets before it removes the
 * account's transactions and the account itself.
 */
package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class AccountDB extends DataBase {
	// field name constants
	private static final String[] COLUMNS = { "_ID", "name", "ingoing_balance", "ingoing_balance_date", "balance", "comment", "balance_pending", "default_cleared",
			"include_in_total" };

	/**
	 * Picks the single newest transaction; when two share a date, the one with the higher _ID
	 * wins.
	 */
	private static final String ORDER_BY_LIMIT_1 = " ORDER BY date DESC, _ID DESC LIMIT 1";

	public AccountDB(Context ctx) {
		super(ctx);
	}

	/**
	 * Takes the SQLiteDatabase as a parameter rather than opening one, and needs ctx only for the
	 * default account name resource.
	 */
	public static void createAccountsTable(Context ctx, SQLiteDatabase sqliteDB) {
		sqliteDB.execSQL("CREATE TABLE accounts (" + "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " + "name TEXT, " + "ingoing_balance NUMERIC, "
				+ "ingoing_balance_date INTEGER, " + "balance NUMERIC NOT NULL DEFAULT 0, " + "comment TEXT, "
				+ "balance_pending NUMERIC NOT NULL DEFAULT 0, " + "default_cleared INTEGER NOT NULL DEFAULT 1, "
				+ "include_in_total INTEGER NOT NULL DEFAULT 1);");

		// finally insert initial (default) account
		insertInitialAccount(ctx, sqliteDB);
	}

	/**
	 * Forces _ID to 1 so the default account has a known id; insertOrThrow raises an SQLException
	 * if the insert fails, for example when that id already exists.
	 */
	public static void insertInitialAccount(Context ctx, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("_ID", 1);
		cv.put("name", ctx.getString(R.string.default_account_name));
		cv.put("ingoing_balance", 0f);
		// The ingoing balance starts at the fixed date from createFirstIngoingBalanceDate, not at
		// the current time.
		cv.put("ingoing_balance_date", createFirstIngoingBalanceDate());
		cv.put("balance", 0f);
		cv.put("balance_pending", 0f);

		db.insertOrThrow("accounts", null, cv); // ID will be 1
	}

	/**
	 * Parses the fixed start date in the device's default time zone and returns epoch
	 * milliseconds; on a parse failure it logs and returns 0. It is also the fallback date when an
	 * account has no balance-setting transaction.
	 */
	private static long createFirstIngoingBalanceDate() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse("2011-01-01").getTime();
		} catch (ParseException e) {
			Log.e(MoneyWise.TAG, "Error parsing initial balance date.", e);
			return 0;
		}
	}

	/**
	 * Inserts a new row and writes the generated row id back into ado, cast from long to int; the
	 * ingoing balance date must be non-null because getTime is called on it, and booleans are
	 * stored as 1 or 0.
	 */
	public void addAccount(AccountDO ado) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("name", ado.getName());
		cv.put("ingoing_balance", ado.getIngoingBalance());
		cv.put("ingoing_balance_date", ado.getIngoingBalanceDate().getTime());
		cv.put("balance", ado.getBalance());
		cv.put("comment", ado.getComment());
		cv.put("balance_pending", ado.getPendingBalance());
		cv.put("default_cleared", ado.isDefaultCleared() ? 1 : 0);
		cv.put("include_in_total", ado.includeInTotalBalance() ? 1 : 0);

		int newId = (int) db.insertOrThrow("accounts", null, cv);
		ado.setId(newId);
	}

	/**
	 * Rewrites every column except _ID on the row matching ado.getId(); if no row has that id,
	 * nothing changes and no error is raised.
	 */
	public void updateAccount(AccountDO ado) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("name", ado.getName());
		cv.put("ingoing_balance", ado.getIngoingBalance());
		cv.put("ingoing_balance_date", ado.getIngoingBalanceDate().getTime());
		cv.put("balance", ado.getBalance());
		cv.put("comment", ado.getComment());
		cv.put("balance_pending", ado.getPendingBalance());
		cv.put("default_cleared", ado.isDefaultCleared() ? 1 : 0);
		cv.put("include_in_total", ado.includeInTotalBalance() ? 1 : 0);

		db.update("accounts", cv, "_ID=" + ado.getId(), null);
	}

	/**
	 * Returns every account sorted by name, or an empty list if the table has none; the cursor is
	 * closed before returning.
	 */
	public List<AccountDO> getAllAccounts() {
		SQLiteDatabase db = getReadableDatabase();
		List<AccountDO> list = new ArrayList<AccountDO>();

		Cursor c = db.query("accounts", COLUMNS, null, null, null, null, "name ASC");
		while (c.moveToNext()) {
			list.add(accountFromCursor(c));
		}
		c.close();
		return list;
	}

	/**
	 * Returns null when no account has the given id.
	 */
	public AccountDO getAccount(int accountId) {
		SQLiteDatabase db = getReadableDatabase();
		AccountDO ado = null;

		String whereClause = "_ID=" + accountId;
		Cursor c = db.query("accounts", COLUMNS, whereClause, null, null, null, null);
		if (c.moveToFirst()) {
			ado = accountFromCursor(c);
		}
		c.close();
		return ado;
	}

	/**
	 * Maps the current cursor row in COLUMNS order; both flags are true only when the stored value
	 * is exactly 1, and the date is rebuilt from stored epoch milliseconds.
	 */
	private AccountDO accountFromCursor(Cursor c) {
		int id = c.getInt(0);
		String name = c.getString(1);
		float ingoingBalance = c.getFloat(2);
		Date d = new Date(c.getLong(3));
		float balance = c.getFloat(4);
		String comment = c.getString(5);
		float pendingBalance = c.getFloat(6);
		boolean defaultCleared = c.getInt(7) == 1;
		boolean includeInTotal = c.getInt(8) == 1;

		return new AccountDO(id, name, ingoingBalance, d, balance, comment, pendingBalance, defaultCleared, includeInTotal);
	}

	/**
	 * Deletes given account with all of its transactions.
	 */
	public void deleteAccount(int accountId) {
		// Every subquery below selects from this account's transactions, so these statements must
		// run before those transactions are deleted further down.
		SQLiteDatabase db = getWritableDatabase();

		// find transactions where the transfer_id references to expenses to delete and set it to null
		String selectTransIds = "SELECT transfer_id FROM transactions WHERE account_id=" + accountId;
		// Clears transfer_id on every transaction whose transfer_id equals one held by this
		// account's transactions, including matching rows in other accounts.
		String sql = "UPDATE transactions SET transfer_id=null WHERE transfer_id IN (" + selectTransIds + ")";
		db.execSQL(sql);

		// delete recurring_transactions and remove the recurring_id from expenses we are going to delete anyway
		String selectRecTransIds = "SELECT DISTINCT recurring_id FROM transactions WHERE account_id=" + accountId + " AND recurring_id IS NOT NULL";
		// delete recurring_transactions
		sql = "DELETE FROM recurring_transactions WHERE _ID IN (" + selectRecTransIds + ")";
		// The recurring rows must be deleted before recurring_id is cleared, because the UPDATE
		// below nulls the very ids this subquery reads and would leave nothing to delete.
		db.execSQL(sql);
		// set expenses recurring_id to null
		sql = "UPDATE transactions SET recurring_id=null WHERE recurring_id IN (" + selectRecTransIds + ")";
		// This also clears recurring_id on other accounts' transactions that shared one of the
		// deleted recurring entries.
		db.execSQL(sql);

		// finally delete tag_mapper entries for all transactions to delete
		String selectExpenseIds = "SELECT _ID FROM transactions WHERE account_id=" + accountId;
		sql = "DELETE FROM tag_mapper WHERE expense_id IN (" + selectExpenseIds + ")";
		db.execSQL(sql);

		// set account_id=-1 for budgets which are linked to the account to delete
		db.execSQL("UPDATE budget SET account_id=-1 WHERE account_id=" + accountId);

		// delete transactions assigned to given account
		db.delete("transactions", "account_id=" + accountId, null);

		// delete account itself
		db.delete("accounts", "_ID=" + accountId, null);
	}

	/**
	 * Returns 0 if the query yields no row; COUNT(*) itself gives 0 for an account without
	 * transactions.
	 */
	public int getNumberOfTransactionsForAccount(int accountId) {
		SQLiteDatabase db = getReadableDatabase();
		int rv = 0;

		Cursor c = db.rawQuery("SELECT COUNT(*) FROM transactions WHERE account_id=" + accountId, null);
		if (c.moveToFirst()) {
			rv = c.getInt(0);
		}
		c.close();
		return rv;
	}

	/**
	 * Returns the date of the account's newest transaction, or null if it has none.
	 */
	public Date getLastTransactionDate(int accountId) {
		SQLiteDatabase db = getReadableDatabase();
		Date d = null;

		String sql = "SELECT date FROM transactions WHERE account_id=" + accountId + ORDER_BY_LIMIT_1;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			d = new Date(c.getLong(0));
		}
		c.close();

		return d;
	}

	/**
	 * Resets the account's ingoing balance and date to those of its newest SET_ACCOUNT_BALANCE
	 * transaction; with none, they fall back to 0 and the fixed start date. Example: setters of
	 * 100 and, on a later date, 250 leave ingoing_balance at 250 with that later date.
	 */
	public void updateIngoingBalanceWithLatestBalanceSetter(int accountId) {
		SQLiteDatabase db = getReadableDatabase();

		long ingoingBalanceDate = createFirstIngoingBalanceDate();
		float ingoingBalance = 0f;
		// Unlike the other queries here, the account id and entry type are passed as bound
		// arguments.
		Cursor c = db.rawQuery(
				"SELECT date, account_balance FROM transactions WHERE account_id=? AND entry_type=? " + ORDER_BY_LIMIT_1,
				new String[] { String.valueOf(accountId), String.valueOf(EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt()) });
		if (c.moveToFirst()) {
			ingoingBalanceDate = c.getLong(0);
			ingoingBalance = c.getFloat(1);
		}
		c.close();

		db.execSQL("UPDATE accounts SET ingoing_balance=" + ingoingBalance + ", ingoing_balance_date=" + ingoingBalanceDate + " WHERE _ID="
				+ accountId);
	}

	/**
	 * For each account, one query finds the id of its newest transaction dated no later than now.
	 * Accounts with no such transaction add nothing, and the HashSet keeps each id once.
	 */
	public Collection<Long> findMostRecentNonFutureTransactionsForAllAccounts() {
		Collection<Integer> accountIds = AccountManager.getAllAccountIds(ctx);
		SQLiteDatabase db = getReadableDatabase();
		Collection<Long> transIds = new HashSet<Long>();

		for (int accountId : accountIds) {
			// SPLIT_CATEGORY rows are excluded, so they are never picked as the newest
			// transaction.
			String whereClause = " WHERE account_id=" + accountId + " AND date<=" + System.currentTimeMillis() + " AND entry_type<>"
					+ EntryTypeEnum.SPLIT_CATEGORY.getInt();
			Cursor cursor = db.rawQuery("SELECT _ID FROM transactions" + whereClause + ORDER_BY_LIMIT_1, null);
			if (cursor.moveToFirst()) {
				transIds.add(cursor.getLong(0));
			}
			cursor.close();
		}
		return transIds;
	}

	/**
	 * Sets the balance of given accountId to latest account balance of its transactions which are <= {@link System#currentTimeMillis()}.
	 */
	public void updateAccountBalance(int accountId) {
		// Future-dated transactions are ignored; with no qualifying row the stored balance is set
		// to 0.
		SQLiteDatabase db = getWritableDatabase();

		// determine the current balance
		float balance = 0f;
		// The LIMIT rides inside the orderBy argument, which SQLiteDatabase.query places after
		// ORDER BY, giving the same ordering as ORDER_BY_LIMIT_1.
		Cursor c = db.query("transactions", new String[] { "account_balance" }, "date<=" + System.currentTimeMillis() + " AND account_id=" + accountId
				+ " AND entry_type<>" + EntryTypeEnum.SPLIT_CATEGORY.getInt(), null, null, null, "date DESC, _ID DESC LIMIT 1"); // get account_balance from latest transaction
		if (c.moveToFirst()) {
			balance = c.getFloat(0);
		}
		c.close();
		db.execSQL("UPDATE accounts SET balance=" + balance + " WHERE _ID=" + accountId); // finally update accounts table
	}

	/**
	 * Sets the balance_pending of given accountId to latest pending account balance of its transactions which are <= end of current month.
	 */
	public void updateEndOfMonthBalance(int accountId) {
		SQLiteDatabase db = getWritableDatabase();

		// determine end of current month
		Calendar cal = Calendar.getInstance();
		// Example: on the 15th of March, adding a month gives 15 April, setting day 1 gives 1
		// April, and stepping back a day gives 31 March at 23:59:59. On 31 January the month step
		// lands at the end of February, which still leads to 31 January.
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);

		// determine the pending balance
		float balance = 0f;
		// Same selection as updateAccountBalance, but it reads pending_account_balance and takes
		// transactions up to the end of this month; with none, balance_pending becomes 0.
		Cursor c = db.query("transactions", new String[] { "pending_account_balance" }, "date<=" + cal.getTimeInMillis() + " AND account_id=" + accountId
				+ " AND entry_type<>" + EntryTypeEnum.SPLIT_CATEGORY.getInt(), null, null, null, "date DESC, _ID DESC LIMIT 1"); // get pending_account_balance from latest transaction
		if (c.moveToFirst()) {
			balance = c.getFloat(0);
		}
		c.close();
		db.execSQL("UPDATE accounts SET balance_pending=" + balance + " WHERE _ID=" + accountId); // finally update accounts table
	}
}
