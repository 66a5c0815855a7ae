package com.raldavex.moneywise_free.transaction;

import android.content.Context;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.recurring.RecurringManager;
import com.raldavex.moneywise_free.util.Pair;

import java.util.Date;
import java.util.Set;

public class TransactionManager {

  /**
   * The main transaction saving method.
   */
  public static long saveTransaction(Context context, TransactionDO transaction,
      Set<Integer> tagIds) {
    // convert amount to default currency
    float amountInDefaultCurrency = ExchangeRateManager.convertToDefaultCurrency(context,
        transaction.getAmount(), transaction.getCurrencyCode());
    // Must be set before the running balance step, which uses this converted amount.
    transaction.setAmountInDefaultCurrency(amountInDefaultCurrency);
    // set created date to the current date
    transaction.setCreatedDate(new Date());
    // first we must update running balance
    DataBase db = new DataBase(context);
    // Runs before addRecord so that the stored row already holds its running balances, and so that
    // the shift of later entries cannot touch the new row, which is not yet in the database.
    updateRunningBalanceAfterNewTransaction(db, transaction, amountInDefaultCurrency);
    long id = db.addRecord(transaction);
    // save tag mappings:
    for (int tagId : tagIds) {
      // Mappings use the id returned by addRecord.
      db.addTagMapping(id, tagId);
    }
    db.close();
    AccountManager.updateBalance(context, transaction.getAccountId());
    return id;
  }

  /**
   * @param transaction The new transaction. Its running balance is based on the previous
   *        transaction, and all following transactions are shifted by its amount.
   * @param amountInDefaultCurrency The transaction amount in the default currency.
   */
  private static void updateRunningBalanceAfterNewTransaction(DataBase db, TransactionDO transaction,
      float amountInDefaultCurrency) {
    // get the previous transaction
    TransactionDO previousTransaction = db.findPreviousTransaction(transaction);
    // then update this one's running values
    float delta = transaction.isCleared() ? amountInDefaultCurrency : 0;
    // The cleared total moves only for a cleared entry; the pending total always moves. E.g.
    // previous 100 cleared and 150 pending: an uncleared -20 gets 100 and 130, and later entries
    // shift by 0 and -20.
    float previousRunningBalance = previousTransaction == null ? 0
        : previousTransaction.getAccountBalance();
    transaction.setAccountBalance(previousRunningBalance + delta);
    float previousPendingRunningBalance = previousTransaction == null ? 0
        : previousTransaction.getPendingAccountBalance();
    transaction.setPendingAccountBalance(previousPendingRunningBalance + amountInDefaultCurrency);
    // don't forget to update all future transactions:
    db.recalculateRunningBalancesAfterDate(transaction.getAccountId(), transaction.getDate(), delta,
        amountInDefaultCurrency);
  }

  public static void updateTransaction(Context context, TransactionDO transaction,
      Set<Integer> tagIds, TransactionDO originalTransaction) {
    // Throws before anything is written if the id is below 1.
    assertHasTransactionId(transaction);
    // convert amount to default currency
    transaction.setAmountInDefaultCurrency(ExchangeRateManager.convertToDefaultCurrency(context,
        transaction.getAmount(), transaction.getCurrencyCode()));
    // created date: keep original if it exists
    transaction.setCreatedDate(originalTransaction.getCreatedDate());
    DataBase db = new DataBase(context);
    // Runs before updateRecord so the new balances are stored with the row.
    updateRunningBalanceAfterUpdate(db, transaction, originalTransaction);
    // then store the updated transaction
    db.updateRecord(transaction);
    // delete old tag mappings:
    db.deleteTagMappings(transaction.getId());
    // save tag mappings:
    for (int tagId : tagIds) {
      // The old mappings were removed first, so the tag set is replaced, not merged.
      db.addTagMapping(transaction.getId(), tagId);
    }
    db.close();
    // A recurring transaction also, so need to update it as well:
    if (transaction.isRecurringTransaction()) {
      RecurringManager recurringManager = new RecurringManager(context);
      recurringManager.updateRecurringTransaction(transaction.getRecurringId());
      recurringManager.checkForRecurringTransactions();
    }
    // Update account balances for current and original (if account was changed):
    int originalAccountId = originalTransaction.getAccountId();
    int newAccountId = transaction.getAccountId();
    AccountManager.updateBalance(context, newAccountId);
    // An entry moved to another account changes both accounts' balances. The > 0 check skips an
    // original that has no account.
    if (originalAccountId > 0 && originalAccountId != newAccountId) {
      AccountManager.updateBalance(context, originalAccountId);
    }
  }

  /**
   * Two shifts: first remove the original at its own account and date, then add the updated entry
   * at its account and date. This also covers a changed account or date. E.g. cleared 50 changed
   * to uncleared 30: shifts of -50/-50, then 0/+30.
   */
  private static void updateRunningBalanceAfterUpdate(DataBase db, TransactionDO transaction,
      TransactionDO originalTransaction) {
    /*
     * So, the amount or cleared status of the transaction is changed. We need to recalculate the
     * running balance for all following transactions starting from the original
     * transactionDate to reverse the original transaction amount and status then do the same for
     * the new transactionDate for the updated amount etc.
     */
    // 1. How much the transaction amount changed by:
    float originalAmount = 0, originalPendingAmount = 0;
    if (originalTransaction.isCleared()) {
      originalAmount = originalTransaction.getAmountInDefaultCurrency();
    }
    originalPendingAmount = originalTransaction.getAmountInDefaultCurrency();
    db.recalculateRunningBalancesAfterDate(originalTransaction.getAccountId(),
        originalTransaction.getDate(), originalAmount * -1f, originalPendingAmount * -1f);

    // And now for the latest updated details:
    float amount = 0, pendingAmount = 0;
    if (transaction.isCleared()) {
      amount = transaction.getAmountInDefaultCurrency();
    }
    pendingAmount = transaction.getAmountInDefaultCurrency();
    db.recalculateRunningBalancesAfterDate(transaction.getAccountId(), transaction.getDate(),
        amount, pendingAmount);

    // Also update running balance for this transaction:
    TransactionDO previousTransaction = db.findPreviousTransaction(transaction);
    // After both shifts, this entry's own balances are rebuilt from the entry before it.
    float previousRunningBalance = 0, previousPendingRunningBalance = 0;
    if (previousTransaction != null) {
      previousRunningBalance = previousTransaction.getAccountBalance();
      previousPendingRunningBalance = previousTransaction.getPendingAccountBalance();
    }
    transaction.setAccountBalance(previousRunningBalance + amount);
    transaction.setPendingAccountBalance(previousPendingRunningBalance + pendingAmount);
  }

  /**
   * @param transaction The transaction with its new cleared status.
   * @param amount The delta to return when a cleared transaction stays cleared.
   * @param originalStatus The cleared status before the change.
   * @return The amount by which the running balance changes.
   */
  private static float calculateDeltaAccountBalance(TransactionDO transaction, float amount,
      boolean originalStatus) {
    // Cleared to cleared returns amount. Cleared to not cleared returns minus the current amount.
    // Not cleared to cleared returns plus the current amount. Otherwise it returns 0.
    float delta = amount;
    if (originalStatus) {
      // previously cleared:
      if (!transaction.isCleared()) {
        // no longer cleared, reverse the old amount to zero:
        delta = -1 * transaction.getAmountInDefaultCurrency();
      }
    } else {
      // previously not cleared:
      if (transaction.isCleared()) {
        // changed to cleared, need to add the full current amount
        delta = transaction.getAmountInDefaultCurrency();
      } else {
        // still not cleared, leave as zero
        delta = 0;
      }
    }
    return delta;
  }

  public static void deleteTransaction(Context context, TransactionDO transaction) {
    assertHasTransactionId(transaction);
    DataBase db = new DataBase(context);
    db.delete(transaction.getId());
    // Runs after the delete and uses the in-memory copy, which must still hold the stored amount,
    // date and balances.
    updateRunningBalanceAfterDelete(db, transaction);
    db.close();
    new RecurringManager(context).updateRecurringTransaction(transaction.getRecurringId());
    AccountManager.updateBalance(context, transaction.getAccountId());
  }

  private static void updateRunningBalanceAfterDelete(DataBase db, TransactionDO deletedTransaction) {
    TransactionDO previousTransaction = db.findPreviousTransaction(deletedTransaction);
    float delta = 0, deltaPending = 0;
    // Removes the jump this entry made. E.g. previous 100 and set 250: later entries shift by
    // -150.
    if (deletedTransaction.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
      //
      // Set account balance transaction. We need to remove the jump it made from the previous
      // running balances and leave the running balances as they were before this transaction.
      //
      float previousAccountBalance = previousTransaction == null ? 0
          : previousTransaction.getAccountBalance();
      float previousPendingAccountBalance = previousTransaction == null ? 0
          : previousTransaction.getPendingAccountBalance();
      delta = previousAccountBalance - deletedTransaction.getAccountBalance();
      deltaPending = previousPendingAccountBalance - deletedTransaction.getPendingAccountBalance();
    } else {
      // Normal transaction. The delta is the deleted transaction amount.
      deltaPending = -1 * deletedTransaction.getAmountInDefaultCurrency();
      // Only cleared entries contributed to the cleared total.
      delta = deletedTransaction.isCleared() ? deltaPending : 0;
    }
    // update all future transactions running balance:
    db.recalculateRunningBalancesAfterDate(deletedTransaction.getAccountId(),
        deletedTransaction.getDate(), delta, deltaPending);
  }

  /**
   * Used by update and delete methods.
   */
  private static void assertHasTransactionId(TransactionDO transaction) {
    // Rejects 0, the default id of a new TransactionDO, and negatives.
    if (transaction.getId() < 1) {
      throw new RuntimeException("Can't update: missing transaction ID!");
    }
  }

  // ------------------------------------------------------------------------------
  //
  // "Set Account Balance" transactions:
  //
  // ------------------------------------------------------------------------------

  /**
   * When "Set Account Balance" transaction date is saved.
   */
  public static void createOrUpdateSetBalanceTransaction(Context context, int accountId,
      float newBalance, Date date) {
    // Set-balance entries are stored in the default currency from preferences.
    String currencyCode = Preferences.getCurrency(context).getCurrencyCode();
    TransactionDO transaction = new TransactionDO(context, date, accountId, currencyCode,
        EntryTypeEnum.SET_ACCOUNT_BALANCE, newBalance);
    DataBase db = new DataBase(context);
    // Don't save this transaction if it's first in the account list and the specified
    // amount is 0 since we assume the money is 0 at the beginning of a bank account.
    TransactionDO previousTransaction = db.findPreviousTransaction(transaction);
    // With no earlier entry, a zero balance changes nothing, so no entry is written.
    if (previousTransaction == null && newBalance == 0) {
      db.close();
      return;
    }
    // Find if this is an update:
    Pair<Long, Float> previousSetAccountBalanceTransaction = db.findSetAccountBalanceForDate(
        accountId, date);
    // An existing set-balance entry for this account and date is overwritten rather than a second
    // one added.
    if (previousSetAccountBalanceTransaction == null) {
      transaction.setCreatedDate(new Date());
      db.addRecord(transaction);
    } else {
      // just set the id, the other values will be updated in DB
      transaction.setId(previousSetAccountBalanceTransaction.getFirst());
      db.updateRecord(transaction);
    }
    // Find previous balance if present to know by how much we need to recalculate:
    float deltaBalance, deltaPendingBalance;
    if (previousSetAccountBalanceTransaction != null) {
      // Both totals shift by the change in the set value: 100 to 120 shifts both by +20.
      deltaBalance = newBalance - previousSetAccountBalanceTransaction.getSecond();
      deltaPendingBalance = deltaBalance;
    } else {
      float previousBalance = previousTransaction == null ? 0 : previousTransaction
          .getAccountBalance();
      float previousPendingBalance = previousTransaction == null ? 0 : previousTransaction
          .getPendingAccountBalance();
      // The shifts can differ because the entry resets both totals to one value: previous 80 and
      // 95, set to 100, gives +20 and +5.
      deltaBalance = newBalance - previousBalance;
      deltaPendingBalance = newBalance - previousPendingBalance;
    }
    // Now, update all future running balances by difference between previous and the new value:
    db.recalculateRunningBalancesAfterDate(accountId, date, deltaBalance, deltaPendingBalance);
    db.close();
    AccountManager.updateBalance(context, accountId);
  }

  public void deleteSetBalanceTransaction(Context context, TransactionDO transaction) {
    DataBase db = new DataBase(context);
    TransactionDO previousTransaction = db.findPreviousTransaction(transaction);
    // The cleared-balance difference is used for both totals; the shift runs before the row is
    // deleted.
    float amountToReverse = (previousTransaction == null ? 0 : previousTransaction.getAccountBalance())
        - transaction.getAccountBalance();
    db.recalculateRunningBalancesAfterDate(transaction.getAccountId(), transaction.getDate(),
        amountToReverse, amountToReverse);
    db.delete(transaction.getId());
    db.close();
    AccountManager.updateBalance(context, transaction.getAccountId());
  }

  // ------------------------------------------------------------------------------
  //
  // Clear/Reconcile transactions:
  //
  // ------------------------------------------------------------------------------

  public static void setClearingStatus(Context context, TransactionDO transaction, boolean isCleared) {
    // Read before the change, since the delta depends on both the old and new status.
    boolean originalStatus = transaction.isCleared();
    transaction.setCleared(isCleared);
    // now calculate by how much to increase all future running balances
    float deltaBalance = calculateDeltaAccountBalance(transaction, 0, originalStatus);
    transaction.setAccountBalance(transaction.getAccountBalance() + deltaBalance);
    // The pending total includes entries whatever their cleared status, so it does not change.
    transaction.setPendingAccountBalance(transaction.getPendingAccountBalance() + 0);
    DataBase db = new DataBase(context);
    db.updateRecord(transaction);
    // Also increase all future transactions running balances:
    db.recalculateRunningBalancesAfterDate(transaction.getAccountId(), transaction.getDate(),
        deltaBalance, 0);
    db.close();
    AccountManager.updateBalance(context, transaction.getAccountId());
  }

}
