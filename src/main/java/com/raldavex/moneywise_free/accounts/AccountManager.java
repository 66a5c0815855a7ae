/*
 * Keeps a process-wide static cache of all accounts and of each account's last transaction date,
 * filled from AccountDB. Readers call refreshIfNecessary, which reloads everything when the list
 * is null or empty. updateBalance has the database recompute one account's balances and swaps the
 * fresh row into the cache, while refresh replaces the whole list. getAllAccounts and getAccount
 * hand out the cached objects themselves, so callers share the same instances.
 */
package com.raldavex.moneywise_free.accounts;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.db.AccountDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class AccountManager {

    private static List<AccountDO> accounts; // represents the account cache... don't access directly
    /**
     * Keyed by account id; a stored null means the account has no transactions.
     */
    private static SparseArray<Date> lastTransactionDate;

    public static void refresh(Context ctx) {
        if(ctx == null) {
            Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: AccountManager.refresh");
            return;
        }

        AccountDB db = new AccountDB(ctx);
        // The list is replaced, not merged, so accounts deleted in the database drop out of the
        // cache.
        accounts = db.getAllAccounts();

        // get last transaction data for all accounts
        for(AccountDO account : accounts) {
            refreshLastTransactionDate(db, account.getId());
        }

        db.close();
    }

    private static void refreshIfNecessary(Context ctx) {
        // An empty list also triggers a reload, so with no accounts every read goes back to the
        // database.
        if(accounts == null || accounts.isEmpty()) refresh(ctx);
    }

    private static void refreshLastTransactionDate(AccountDB db, int accountId) {
        if(lastTransactionDate == null) lastTransactionDate = new SparseArray<>();

        Date date = db.getLastTransactionDate(accountId);
        lastTransactionDate.put(accountId, date);
    }

    public static List<AccountDO> getAllAccounts(Context ctx) {
        refreshIfNecessary(ctx);
        return accounts;
    }

    public static Collection<Integer> getAllAccountIds(Context ctx) {
        refreshIfNecessary(ctx);

        Collection<Integer> ids = new HashSet<>();
        for(AccountDO account : accounts) ids.add(account.getId());
        return ids;
    }
    
    public static List<String> getAccountNames(Context ctx) {
    	refreshIfNecessary(ctx);

    	List<String> names = new ArrayList<>();
    	for(AccountDO account : accounts) names.add(account.getName());
    	return names;
    }

    public static AccountDO getAccountFromListIndex(Context ctx, int index) {
        refreshIfNecessary(ctx);

        // return the first account if the index is negative
        index = (index < 0) ? 0 : index;

        // Negative indexes are clamped to 0, e.g. -1 gives the first account; an index at or past
        // the size throws IndexOutOfBoundsException.
        return accounts.get(index);
    }

    public static int getIndexFromAccountId(int accountId) {
        int index = 0;
        for(AccountDO account : accounts) {
            if(account.getId() == accountId) return index;
            index++;
        }
        // Not found also returns 0, the same as the first account's index.
        return 0;
    }

    public static AccountDO getAccount(Context ctx, int id) {
        refreshIfNecessary(ctx);

        for(AccountDO account : accounts) {
            if(account.getId() == id) return account;
        }
        // Missing ids throw UnknownAccountException rather than returning null.
        throw new UnknownAccountException("No account with id=" + id + " found!");
    }

    public static boolean hasOnlyOneAccount(Context ctx) {
        refreshIfNecessary(ctx);
        return accounts.size() == 1;
    }

    public static void updateBalanceForAllAccounts(Context ctx) {
        for(AccountDO account : getAllAccounts(ctx)) updateBalance(ctx, account.getId());
    }

    public static void updateBalance(Context ctx, int accountId) {
        AccountDB db = new AccountDB(ctx);
        // Order matters: the balance and end-of-month balance are recomputed in the database
        // before the account row is re-read, so the cache gets the new figures.
        db.updateAccountBalance(accountId);
        db.updateEndOfMonthBalance(accountId);
        refreshLastTransactionDate(db, accountId);
        AccountDO account = db.getAccount(accountId);
        db.close();
        updateCache(ctx, account);
    }

    public static float getTotalBalance(Context ctx) {
        refreshIfNecessary(ctx);

        // Summed in double and cast once to float to limit rounding drift over many amounts;
        // accounts with includeInTotalBalance false are skipped.
        double totalBalance = 0;
        for(AccountDO account : accounts) if(account.includeInTotalBalance()) totalBalance += account.getBalance();
        return (float)totalBalance;
    }

    public static float getTotalPendingBalance(Context ctx) {
        refreshIfNecessary(ctx);

        double totalPendingBalance = 0;
        for(AccountDO account : accounts) if(account.includeInTotalBalance()) totalPendingBalance += account.getPendingBalance();
        return (float)totalPendingBalance;
    }

    public static void updateIngoingBalanceWithLatestBalanceSetter(Context ctx, int intAccountId) {
        AccountDB db = new AccountDB(ctx);
        db.updateIngoingBalanceWithLatestBalanceSetter(intAccountId);
        db.close();

        // Reloads the whole cache, so every cached account, not just this one, is replaced by a
        // new object.
        refresh(ctx);
    }

    private static void updateCache(Context ctx, AccountDO updatedAccount) {
        // With no cache yet, a full refresh loads everything; otherwise only an account already
        // cached is replaced, and an id not found in the list is not added.
        if(accounts == null) refresh(ctx);
        else {
            if(updatedAccount == null) return;
            for(int i = 0; i < accounts.size(); i++) {
                if(accounts.get(i).getId() == updatedAccount.getId()) {
                    accounts.set(i, updatedAccount); // update with latest values from db
                    return;
                }
            }
        }
    }

    /**
     * can return null, if the account has no transactions
     * @param accountId
     * @return last transaction date and time or null
     */
    public static Date getLastTransactionDate(int accountId) {
        return lastTransactionDate.get(accountId);
    }

}
