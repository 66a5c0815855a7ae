/*
 * Runs the paid batch operations from the options menu against transactions seeded with
 * TransactionManager, and checks the database after each run. The batch helper opens the dialog,
 * picks an operation's radio button, lets a lambda set that operation's value, runs it and
 * confirms the follow-up AlertDialog; select finds a spinner item by its trimmed text. The first
 * test narrows the List tab's filter to expenses, so every run must leave the income row alone.
 * The second shows the free app's limitation instead of a run, and the third unchecks a row in the
 * transaction list dialog.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.AccountDB;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.Consumer;

/** J22: batch operations from the options menu on the filtered transactions (paid). */
public class BatchJobsTest extends AppTest {

    /**
     * Counts expenses; the caller appends the condition after AND, so EXPENSES + "1" counts every
     * expense.
     */
    private static final String EXPENSES = "SELECT COUNT(*) FROM transactions WHERE is_expense = 1 AND ";
    /**
     * Joins name=balance pairs in account id order, giving for example "Cash=0,Savings=-23".
     */
    private static final String BALANCES = "SELECT group_concat(name || '=' || balance) FROM (SELECT * FROM accounts ORDER BY _id)";

    @Test
    public void batchOperationsChangeOnlyTheFilteredTransactions() {
        // Grants the pro package so the run button performs the operation.
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        start();
        AccountDB accounts = new AccountDB(app);
        accounts.addAccount(new AccountDO("Savings", 0f, new Date(0), "", false, true));
        accounts.close();
        // Reloads the account cache so the new Savings account shows up in the account spinner.
        AccountManager.refresh(app);
        int savings = (int) count("SELECT _id FROM accounts WHERE name = 'Savings'");
        int food = (int) count("SELECT _id FROM categories WHERE name = 'Food'");
        save("Lunch", -8f, true);
        save("Taxi", -15f, true);
        save("Salary", 900f, false);

        // Filter the List tab to expenses only.
        app.switchTab(1);
        ListFragment.instance.getView().findViewById(R.id.filter_btn).performClick();
        Dialog filter = latestDialog();
        // Clicking filter_income toggles the income box off, so the filter applied to the batch
        // keeps expenses only.
        filter.findViewById(R.id.filter_income).performClick();
        filter.findViewById(R.id.filter_btn).performClick();
        idle();

        batch(R.id.set_clearing_status_radio, d -> d.findViewById(R.id.cleared_chb).performClick());
        assertEquals(2, count(EXPENSES + "cleared = 1"));
        batch(R.id.set_category_radio, d -> select(d, R.id.category_spinner, "Food"));
        assertEquals(2, count(EXPENSES + "category = " + food));
        batch(R.id.set_currency_radio, d -> select(d, R.id.currency_spinner, "EUR"));
        assertEquals(2, count(EXPENSES + "currency = 'EUR'"));
        batch(R.id.move_to_account_radio, d -> select(d, R.id.account_spinner, "Savings"));
        assertEquals(2, count(EXPENSES + "account_id = " + savings));
        // Savings now carries both moved expenses: -8 + -15 = -23.
        assertEquals("Cash=0,Savings=-23", query(BALANCES));
        // A split expense (30 = Food 20 + Health 10) goes with its parts.
        TransactionDO split = new TransactionDO(app, new Date(), CategoryKey.SPLIT_CATEGORY, "Shop", -30f, "USD", true, savings, true,
                EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, split, new HashSet<Integer>());
        SplitCategoryDB splits = new SplitCategoryDB(app);
        splits.saveOrUpdateSplitCategories(split, Arrays.asList(new SplitCategoryDO(new CategoryKey(food), -20),
                new SplitCategoryDO(new CategoryKey((int) count("SELECT _id FROM categories WHERE name = 'Health'")), -10)));
        splits.close();
        // Delete takes no value; afterwards no expense is left and both balances read 0, with the
        // split's -30 gone too.
        batch(R.id.delete_radio, d -> { });
        assertEquals(0, count(EXPENSES + "1"));
        assertEquals("Cash=0,Savings=0", query(BALANCES));

        // Salary, the only transaction outside Savings, kept its original values: not cleared,
        // category -1, currency USD.
        assertEquals("Salary|0|-1|USD", query("SELECT expense || '|' || cleared || '|' || category || '|' || currency"
                + " FROM transactions WHERE account_id <> " + savings));
    }

    @Test
    public void inTheFreeAppTheRunButtonShowsTheLimitation() {
        start();
        save("Lunch", -8f, true);
        menu(R.id.menu_batch_operations);
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.delete_radio).performClick();
        // Without the pro package, the run button opens a dialog whose message names Batch
        // operations, and the delete never happens.
        dialog.findViewById(R.id.run_operation_btn).performClick();
        idle();
        TextView message = latestDialog().findViewById(R.id.message);
        assertTrue(message.getText().toString().contains(app.getString(R.string.batch_operations_title)));
        assertEquals(1, count("SELECT COUNT(*) FROM transactions"));
    }

    @Test
    public void onlyTheTransactionsLeftCheckedInTheListAreChanged() {
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        start();
        save("Lunch", -8f, true);
        save("Taxi", -15f, true);
        batch(R.id.set_clearing_status_radio, d -> {
            d.findViewById(R.id.open_transaction_list_dialog).performClick();
            Dialog list = latestDialog();
            ListView rows = list.findViewById(R.id.batch_transactions);
            // Row 0 of the list adapter is Taxi, the later of the two saves; clicking it unchecks
            // it, so only Lunch stays selected.
            View taxi = rows.getAdapter().getView(0, null, rows);
            assertEquals("Taxi", ((TextView) taxi.findViewById(R.id.transaction)).getText().toString());
            taxi.performClick();
            list.findViewById(R.id.ok_btn).performClick();
            // The info line reports both listed rows and the single one still checked.
            assertEquals("2 transactions listed (no filter), 1 selected.", ((TextView) d.findViewById(R.id.batch_info)).getText());
            d.findViewById(R.id.cleared_chb).performClick();
        });
        assertEquals("Lunch", query("SELECT group_concat(expense) FROM transactions WHERE cleared = 1"));
    }

    /** Opens Batch operations from the menu, picks the operation and its value, runs it and confirms. */
    private void batch(int operation, Consumer<Dialog> value) {
        menu(R.id.menu_batch_operations);
        Dialog dialog = latestDialog();
        dialog.findViewById(operation).performClick();
        value.accept(dialog);
        // Running shows a confirmation AlertDialog; its positive button starts the operation.
        dialog.findViewById(R.id.run_operation_btn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after confirming so the operation's posted work finishes before the assertions.
        idle();
    }

    private static void select(Dialog dialog, int spinnerId, String item) {
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares trimmed item text; if no item matches, the AssertionError below fails the
            // test at once.
            if (item.equals(spinner.getItemAtPosition(i).toString().trim())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private void save(String description, float amount, boolean expense) {
        int account = (int) count("SELECT _id FROM accounts ORDER BY _id");
        // Every row starts uncategorized in USD, so each batch change to category or currency
        // shows in the assertions.
        TransactionDO t = new TransactionDO(app, new Date(), CategoryKey.UNCATEGORIZED, description, amount, "USD",
                expense, account, false, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
    }
}
