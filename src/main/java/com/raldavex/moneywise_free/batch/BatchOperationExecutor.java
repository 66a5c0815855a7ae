/*
 * Applies one batch operation to a fixed set of transaction IDs, showing a progress dialog while
 * it works and a "done" dialog afterwards. execute picks the database update for the operation,
 * then runs the follow-up each operation needs: a running-balance recalculation, default-currency
 * amounts, or recurring transactions. After every operation it refreshes the account balances and
 * any active list or graph fragment. Each database helper opens its own DataBase and closes it
 * straight after its update.
 */
package com.raldavex.moneywise_free.batch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.GraphFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.recurring.RecurringManager;
import com.raldavex.moneywise_free.transaction.RunningBalanceHelper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class BatchOperationExecutor {
    private Context ctx;
    private Set<Long> transactionIDs;
    private BatchOperationEnum operation;
    /**
     * The runtime type has to match the cast in execute: Integer for MOVE_TO_ACCOUNT, CategoryKey
     * for SET_CATEGORY, Boolean for SET_CLEARING_STATUS and String for SET_CURRENCY, or a
     * ClassCastException is thrown. DELETE does not read it.
     */
    private Object value;

    public BatchOperationExecutor(Context ctx, Set<Long> transactionIDs, BatchOperationEnum operation, Object value) {
        this.ctx = ctx;
        this.transactionIDs = transactionIDs;
        this.operation = operation;
        this.value = value;
    }

    public void execute() {
        ProgressDialog processorDialog = ProgressDialog.show(ctx, "", ctx.getResources().getString(R.string.please_wait), true);

        switch (operation) {
            case DELETE:
                // The earliest date per account is read before the rows are deleted, because the
                // recalculation afterwards needs dates for transactions that will no longer exist.
                Map<Integer, Date> dates = RunningBalanceHelper.findEarliestTransactionDateForEachAccount(ctx, transactionIDs);
                delete();
                RunningBalanceHelper.recalculateBasedOnModifiedTransactions(ctx, transactionIDs, dates);
                break;

            case MOVE_TO_ACCOUNT:
                // Dates are taken while the transactions still belong to their original accounts,
                // so those accounts get recalculated as well as the target.
                Map<Integer, Date> originalAccountDates = RunningBalanceHelper.findEarliestTransactionDateForEachAccount(ctx, transactionIDs);
                move((Integer) value);
                RunningBalanceHelper.recalculateBasedOnModifiedTransactions(ctx, transactionIDs, originalAccountDates);
                break;

            case SET_CATEGORY:
                // Only a category change skips the running-balance recalculation.
                setCategory((CategoryKey) value);
                break;

            case SET_CLEARING_STATUS:
                setClearedState((Boolean) value);
                RunningBalanceHelper.recalculateBasedOnModifiedTransactions(ctx, transactionIDs);
                break;

            case SET_CURRENCY:
                setCurrency((String) value);
                // After the currency code is stored, the default-currency amounts are recomputed
                // before the balances are recalculated, since those balances are built on them.
                ExchangeRateManager.updateAmountInDefaultCurrencyForTransactions(ctx, transactionIDs, (String) value);
                RunningBalanceHelper.recalculateBasedOnModifiedTransactions(ctx, transactionIDs);
                break;

            default:
        }

        // This runs for every operation, including an unrecognised one that changed nothing.
        propagateChange();
        processorDialog.dismiss();

        showDoneDialog();
    }

    private void propagateChange() {
        AccountManager.updateBalanceForAllAccounts(ctx);
        // The fragments are reached through static instances, and each is refreshed only if it
        // currently has an active instance.
        if (ListFragment.hasActiveInstance()) {
            ListFragment.instance.updateTransactionsList();
        }
        if (GraphFragment.hasActiveInstance()) {
            GraphFragment.instance.updateGraph();
        }
    }

    private void showDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(R.string.done)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void delete() {
        DataBase myDb = new DataBase(ctx);
        myDb.batchDelete(transactionIDs);
        myDb.close();

        // Recurring transactions are updated after the delete, once the rows are gone.
        new RecurringManager(ctx).updateAllRecurringTransactions();
    }

    private void move(int accountId) {
        DataBase myDb = new DataBase(ctx);
        // Each helper passes its new value in one position of batchUpdater (account, currency,
        // category, cleared) and null in the other three.
        myDb.batchUpdater(transactionIDs, accountId, null, null,null);
        myDb.close();
    }

    private void setCurrency(String currencyCode) {
        DataBase myDb = new DataBase(ctx);
        myDb.batchUpdater(transactionIDs, null, currencyCode, null,null);
        myDb.close();
    }

    private void setCategory(CategoryKey key) {
        DataBase myDb = new DataBase(ctx);
        myDb.batchUpdater(transactionIDs, null, null, key, null);
        myDb.close();
    }

    private void setClearedState(boolean isCleared) {
        DataBase myDb = new DataBase(ctx);
        myDb.batchUpdater(transactionIDs, null, null, null, isCleared);
        myDb.close();
    }
}
