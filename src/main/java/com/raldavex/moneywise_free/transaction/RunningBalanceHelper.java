package com.raldavex.moneywise_free.transaction;

import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class helps manipulate the running balance stored for each transaction so it's as fast as
 * possible to retrieve. For example, when saving a new transaction, the running balance
 * automatically calculated for it, but when updating an existing transaction, the running balance
 * for that transaction and all following it needs to be recalculated.
 */
public class RunningBalanceHelper {

  /**
   * After updating exchange rates, recalculation running balances is necessary for transactions in
   * the updated currency.
   */
  public static void exchangeRateUpdated(Context context, String currencyCode, Date startDate) {
    // Each account is recalculated from the date the lookup returned for it, not from startDate as
    // passed in.
    DataBase db = new DataBase(context);
    Map<Integer, Date> accountMap =
        db.findTheEarliestTransactionInSelectedCurrencyForEachAccount(currencyCode, startDate);
    for (int accountId : accountMap.keySet()) {
      recalculateRunningBalanceForAccountFromStartDate(db, accountId, accountMap.get(accountId));
    }
    db.close();
  }

  /**
   * Recalculates the running balances of all accounts from their first transaction.
   */
  public static void recalculateAllAccounts(Context context) {
    DataBase db = new DataBase(context);
    // Passes null as the start date for every account. All calls share this one db, which is
    // closed once after the loop.
    for (int accountId : AccountManager.getAllAccountIds(context)) {
      recalculateRunningBalanceForAccountFromStartDate(db, accountId, null);
    }
    db.close();
  }

  /**
   * After updating or deleting transactions, recalculation of running balance is necessary for all
   * accounts involved in the transactions.
   */
  public static void recalculateBasedOnModifiedTransactions(Context context,
      Set<Long> transactionIds) {
    DataBase db = new DataBase(context);
    // Entries are reread from db, so the changed or deleted rows must already be written before
    // this runs.
    Map<Integer, Date> startDates = db.findTheEarliestTransactionDateForEachAccount(transactionIds);
    for (int accountId : startDates.keySet()) {
      recalculateRunningBalanceForAccountFromStartDate(db, accountId, startDates.get(accountId));
    }
    db.close();
  }

  /**
   * After updating or deleting transactions, recalculation of running balance is necessary for all
   * accounts involved in the transactions.
   */
  public static void recalculateBasedOnModifiedTransactions(Context context,
      Set<Long> transactionIds, Map<Integer, Date> extraStartDates) {
    DataBase db = new DataBase(context);
    Map<Integer, Date> startDates = db.findTheEarliestTransactionDateForEachAccount(transactionIds);
    // An account found in either source is recalculated from the earlier of its two dates.
    Map<Integer, Date> mergedStartDates =
        mergeTwoSetsOfStartDates(extraStartDates, startDates);
    for (int accountId : mergedStartDates.keySet()) {
      recalculateRunningBalanceForAccountFromStartDate(db, accountId,
          mergedStartDates.get(accountId));
    }
    db.close();
  }

  /**
   * Merges two sets of start dates gathered from different sources for the same accounts. Takes
   * earliest date from each source.
   */
  private static Map<Integer, Date> mergeTwoSetsOfStartDates(Map<Integer, Date> startDates1,
      Map<Integer, Date> startDates2) {
    // Keeps, per account, the earlier of the two dates; an account present in only one map keeps
    // that date. E.g. {1: day 5} and {1: day 2, 2: day 9} give {1: day 2, 2: day 9}.
    Map<Integer, Date> mergedStartDates = new HashMap<Integer, Date>();
    // first map accounts to their earliest start date
    for (int accountId : startDates1.keySet()) {
      Date currentStartDate = mergedStartDates.get(accountId);
      if (currentStartDate == null || currentStartDate.after(startDates1.get(accountId))) {
        mergedStartDates.put(accountId, startDates1.get(accountId));
      }
    }
    // then check the other set, earliest date takes precedence
    for (int accountId : startDates2.keySet()) {
      Date currentStartDate = mergedStartDates.get(accountId);
      if (currentStartDate == null || currentStartDate.after(startDates2.get(accountId))) {
        mergedStartDates.put(accountId, startDates2.get(accountId));
      }
    }
    return mergedStartDates;
  }

  /**
   * Shortcut for finding the earliest transaction date of each account among the given transactions.
   */
  public static Map<Integer, Date> findEarliestTransactionDateForEachAccount(Context context,
      Set<Long> transactionIds) {
    DataBase db = new DataBase(context);
    Map<Integer, Date> startDates = db.findTheEarliestTransactionDateForEachAccount(transactionIds);
    db.close();
    return startDates;
  }

  /**
   * This will recalculate the running balance for all transactions after and including the given
   * start date
   */
  public static void recalculateRunningBalanceForAccountFromStartDate(DataBase db, int accountId,
      Date startDate) {
    // Walks the account's entries in the order returned, seeding the totals from the entry just
    // before the first one.
    Log.i(MoneyWise.TAG, "Recalculating running balance for account " + accountId + " from "
        + DateUtil.simpleDateFormat(startDate));
    // Recalculate running balance for all transactions after and including startDate
    Set<TransactionDO> updatedTransactions = new HashSet<TransactionDO>();
    List<TransactionDO> transactions =
        db.findAllTransactionsForAccountAfterDate(accountId, startDate);
    // Nothing at or after startDate: no seed lookup and no write.
    if (transactions.isEmpty()) {
      return;
    }
    // get the previous transaction from the one earliest date
    double prevAccountBalance = 0, prevPendingAccountBalance = 0;
    TransactionDO previousTransaction = db.findPreviousTransaction(transactions.get(0));
    if (previousTransaction != null) {
      prevAccountBalance = previousTransaction.getAccountBalance();
      prevPendingAccountBalance = previousTransaction.getPendingAccountBalance();
    }
    // recalculate from there
    for (TransactionDO t : transactions) {

      // Set-balance entries are not recomputed. Their stored values become the new running totals,
      // and they are left out of the write.
      if (t.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
        prevAccountBalance = t.getAccountBalance();
        prevPendingAccountBalance = t.getPendingAccountBalance();
      } else {
        // The pending total includes every entry; the cleared total includes only cleared ones.
        // E.g. from 100/100, an uncleared -30 gives 100/70.
        prevPendingAccountBalance += t.getAmountInDefaultCurrency();
        if (t.isCleared()) {
          prevAccountBalance += t.getAmountInDefaultCurrency();
        }
        // Sums are kept in double across the loop and rounded to float only when stored, so
        // rounding does not build up from entry to entry.
        t.setAccountBalance((float) prevAccountBalance);
        t.setPendingAccountBalance((float) prevPendingAccountBalance);
        updatedTransactions.add(t);
      }
    }
    // One batch write for all changed entries, made only after the loop.
    db.updateRecordsPartially(updatedTransactions, true, false);
  }

}
