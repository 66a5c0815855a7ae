/*
 * Creates the copies of recurring transactions that have fallen due. checkForRecurringTransactions
 * loads every recurring and, for each one that is due, repeatedly clones its latest transaction,
 * or both halves of a transfer under a new transfer id, dated one period later. After each clone
 * it advances and saves nextDate, and it stops when the recurring is no longer due or after 21
 * copies. updateRecurringTransaction re-syncs nextDate from the last transaction, or deletes a
 * recurring that has none.
 */
package com.raldavex.moneywise_free.recurring;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.RecurringDB;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.db.TransferDB;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.DateUtil;
import com.raldavex.moneywise_free.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecurringManager {

    private Context ctx;

    public RecurringManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns true if at least one copy was saved for any recurring.
     */
    public boolean checkForRecurringTransactions() {
        boolean recurringTransactionAdded = false;
        RecurringDB db = new RecurringDB(ctx);
        List<RecurringDO> recurringTransactions = db.getAllRecurringTransactions();
        db.close();
        for (RecurringDO recurring : recurringTransactions) {
            if (!hasMoreRecurringsToAdd(recurring)) {
                continue;
            }

            if (processRecurringTransaction(recurring)) {
                recurringTransactionAdded = true;
            }
        }

        return recurringTransactionAdded;
    }

    private boolean hasMoreRecurringsToAdd(RecurringDO recurring) {
        final Date date;
        // With the ahead-of-time flag, anything due within the next month counts as due already.
        if (recurring.addNewAMonthAheadOfTime()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, 1);
            date = cal.getTime();
        } else {
            date = new Date();
        }

        // nextDate is cut to the start of its day, so a copy due at 18:00 today is already due at
        // 09:00.
        return DateUtil.setTimeToBeginningOfDay(recurring.getNextDate()).before(date);
    }

    private boolean processRecurringTransaction(RecurringDO recurring) {
        RecurringDB db = new RecurringDB(ctx);
        boolean recurringTransactionAdded = false;
        int loop = 0;
        boolean allRecurringTransactionsAdded = false;

        while (!allRecurringTransactionsAdded) {
            // The last transaction is read again on each pass, so each pass starts from whatever
            // is now the latest transaction.
            TransactionDO tdo = db.getLastRecurringTransaction(recurring.getId());
            // With no transactions left, the recurring is deleted and the loop ends without adding
            // anything on this pass.
            if (tdo == null) {
                db.deleteRecurringTransaction(recurring.getId());
                break;
            }

            Pair<TransactionDO, TransactionDO> recurringTransfers = null;
            if (tdo.isTransfer()) {
                recurringTransfers = db.getLastRecurringTransactionsInATransfer(recurring.getId());
            }

            // The due date is derived from the transaction's date; incrementNextDate below keeps
            // the stored nextDate stepping alongside it.
            final Date nextDueDate = recurring.calculateNextDueDate(tdo);
            Set<Integer> tagIds = getTagIds(db, tdo.getId());
            // The connection is closed before cloning, which opens its own connections, and is
            // reopened afterwards.
            db.close();

            if (recurringTransfers == null) {
                cloneRegularTransaction(recurring, tdo, nextDueDate, tagIds);
            } else {
                cloneTransfer(recurring, recurringTransfers, nextDueDate, tagIds);
            }

            recurringTransactionAdded = true;

            db = new RecurringDB(ctx);
            recurring.incrementNextDate();
            db.updateRecurringTransaction(recurring);
            // The loop continues while the advanced nextDate is still due.
            allRecurringTransactionsAdded = !hasMoreRecurringsToAdd(recurring);
            loop++;
            // loop exceeds 20 only after the 21st copy, so one call adds at most 21 copies per
            // recurring; any still due wait for a later call.
            if (loop > 20) {
                final String tooMany = "Trying to add too many recurring transactions. Aborting..";
                Log.w(MoneyWise.TAG, tooMany);
                Toast.makeText(ctx, tooMany, Toast.LENGTH_LONG).show();
                allRecurringTransactionsAdded = true;
            }
        }
        db.close();

        return recurringTransactionAdded;
    }

    private void cloneRegularTransaction(RecurringDO recurring, TransactionDO tdo, Date nextDueDate, Set<Integer> tagIds) {
        TransactionDO clone = tdo.clone();
        clone.setId(-1L);
        clone.setDate(ctx, nextDueDate);
        // The cleared state of the copy comes from the recurring's flag, not from the original
        // transaction.
        clone.setCleared(recurring.markNewAsCleared());

        TransactionManager.saveTransaction(ctx, clone, tagIds);

        // After the clone is saved, the original's split-category lines are copied onto it.
        if (tdo.getCategoryId() == CategoryManager.SPLIT_CATEGORY_ID) {
            SplitCategoryDB scdb = new SplitCategoryDB(ctx);
            scdb.saveOrUpdateSplitCategories(clone, scdb.getSplitCategoriesForTransaction(tdo.getId()));
            scdb.close();
        }
    }

    private void cloneTransfer(RecurringDO recurring, Pair<TransactionDO, TransactionDO> recurringTransfers, Date nextDueDate, Set<Integer> tagIds) {
        TransferDB tdb = new TransferDB(ctx);
        // Both halves share a fresh transfer id, the same due date and the tag set read from the
        // last transaction.
        int transferId = tdb.generateTransferId();
        tdb.close();

        TransactionDO firstTransferClone = recurringTransfers.first.clone();
        firstTransferClone.setId(-1L);
        firstTransferClone.setDate(ctx, nextDueDate);
        firstTransferClone.setCleared(recurring.markNewAsCleared());
        firstTransferClone.setTransferId(transferId);

        TransactionManager.saveTransaction(ctx, firstTransferClone, tagIds);

        TransactionDO secondTransferClone = recurringTransfers.second.clone();
        secondTransferClone.setId(-1L);
        secondTransferClone.setDate(ctx, nextDueDate);
        secondTransferClone.setCleared(recurring.markNewAsCleared());
        secondTransferClone.setTransferId(transferId);

        TransactionManager.saveTransaction(ctx, secondTransferClone, tagIds);
    }

    /**
     * Turns the transaction's tags into a set of ids, so duplicate ids collapse into one.
     */
    private static Set<Integer> getTagIds(DataBase db, long transactionId) {
        List<Tag> tags = db.getTags(transactionId);
        Set<Integer> tagIds = new HashSet<Integer>();
        for (Tag tag : tags) {
            tagIds.add(tag.getId());
        }
        return tagIds;
    }

    /**
     * Recalculate the next date of a recurring transaction from its last transaction, or delete
     * the recurring if it has no transactions left.
     */
    public void updateRecurringTransaction(int recurringId) {
        RecurringDB db = new RecurringDB(ctx);
        RecurringDO recurringDO = db.getRecurringTransaction(recurringId);
        TransactionDO tdo = db.getLastRecurringTransaction(recurringId);
        if (tdo == null) {
            db.deleteRecurringTransaction(recurringId);
        } else if (recurringDO != null) {
            // nextDate becomes one period after the last transaction's date.
            recurringDO.recalculateNextDate(tdo.getDate());
            db.updateRecurringTransaction(recurringDO);
        }
        db.close();
    }

    /**
     * Update the date fields for all existing recurring transactions.
     */
    public void updateAllRecurringTransactions() {
        RecurringDB db = new RecurringDB(ctx);
        List<RecurringDO> recurringDOs = db.getAllRecurringTransactions();
        db.close();
        // Each recurring is updated through its own database connection.
        for (RecurringDO recurringDO : recurringDOs) {
            updateRecurringTransaction(recurringDO.getId());
        }
    }
}
