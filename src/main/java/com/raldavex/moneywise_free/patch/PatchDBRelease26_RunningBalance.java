/*
 * Recomputes the stored balances of every transaction, account by account. Transactions are read
 * oldest first. A running balance counts only cleared amounts, a pending balance counts all
 * amounts, and both are written back to each row. A SET_ACCOUNT_BALANCE row resets both totals to
 * its own stored values and is itself left unchanged.
 */
package com.raldavex.moneywise_free.patch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise_free.transaction.EntryTypeEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatchDBRelease26_RunningBalance {
	public static void setRunningBalanceForAllAccounts(SQLiteDatabase db) {
		Set<Integer> accountIds = getAccounts(db);
		for (Integer accountId : accountIds) {
			List<LightTransaction> transactions = findAllTransactionsForAccount(db, accountId);
			// Sums are kept in double and cast to float for each row. Example: a reset to 100,
			// then a cleared 20, gives 120 and 120; an uncleared -5 after that gives 120 running
			// and 115 pending.
			double runningBalance = 0;
			double pendingAccountBalance = 0;
			for (LightTransaction t : transactions) {
				if (t.entryType == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
					runningBalance = t.accountBalance;
					pendingAccountBalance = t.pendingAccountBalance;
				} else {
					pendingAccountBalance += t.amountInDefaultCurrency;
					if (t.isCleared) {
						runningBalance += t.amountInDefaultCurrency;
					}
					t.accountBalance = (float) runningBalance;
					t.pendingAccountBalance = (float) pendingAccountBalance;
					updateTransaction(db, t);
				}
			}
		}
	}

	private static void updateTransaction(SQLiteDatabase db, LightTransaction t) {
		String sql = "UPDATE transactions SET account_balance="+t.accountBalance+", pending_account_balance="+t.pendingAccountBalance;
		db.execSQL(sql+" WHERE _ID=" + t.id);
	}

	private static Set<Integer> getAccounts(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT _ID FROM accounts", null);
		Set<Integer> accounts = new HashSet<Integer>();
		while (c.moveToNext()) {
			accounts.add(c.getInt(0));
		}
		c.close();
		return accounts;
	}

	private static List<LightTransaction> findAllTransactionsForAccount(SQLiteDatabase db, int accountId) {
		List<LightTransaction> transactions = new ArrayList<LightTransaction>();
		// Date order is what makes each row's balance include every earlier transaction.
		String sql = "SELECT _ID, entry_type, account_balance, pending_account_balance, amount_default_currency, cleared FROM transactions WHERE account_id=" +
				accountId +
				" ORDER BY date ASC";		 // earliest to latest
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			transactions.add(new LightTransaction(c));
		}
		c.close();
		return transactions;
	}

	private static class LightTransaction {
		long id;
		EntryTypeEnum entryType;
		float accountBalance;
		float pendingAccountBalance;
		float amountInDefaultCurrency;
		boolean isCleared;

		private LightTransaction(Cursor c) {
			id = c.getLong(0);
			// Entry type comes from EntryTypeEnum.getEnumFromInt; only SET_ACCOUNT_BALANCE changes
			// how the row is handled.
			entryType = EntryTypeEnum.getEnumFromInt(c.getInt(1));
			accountBalance = c.getFloat(2);
			pendingAccountBalance = c.getFloat(3);
			amountInDefaultCurrency = c.getFloat(4);
			// Only the stored value 1 counts as cleared.
			isCleared = c.getInt(5) == 1;
		}
	}

}
