/*
 * Runs the paid transfer and recurring-transaction flows through the UI on top of the inherited
 * AppTest helpers, and checks the results with SQL through count() and query(). startPaid() marks
 * the pro package as purchased before start(). click() taps a view, idles and returns the newest
 * dialog, so a test can chain from a button to the dialog it opens. Account 1 is Cash, and a
 * transfer is checked as two transaction rows that share a transfer_id and whose amounts cancel.
 * The last test instead takes the database back to an older schema and checks the upgrade on the
 * next start.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.AccountDB;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.transfer.TransferDO;
import com.raldavex.moneywise_free.transfer.TransferManager;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;

/** J17 transfers and J20 recurring transactions, both paid. */
public class TransferRecurringJobsTest extends AppTest {

    private void startPaid() {
        // Set before start(), so the purchase is already known when the activity is built.
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        start();
    }

    private static Dialog click(View view) {
        view.performClick();
        idle();
        // Returns the newest dialog even when the click opened none, in which case the caller gets
        // back a dialog that was already showing.
        return latestDialog();
    }

    @Test
    public void transferBetweenTwoAccountsAndEditItFromTheList() {
        startPaid();
        app.switchTab(4);
        Dialog add = click(app.findViewById(R.id.add_account_btn));
        ((EditText) add.findViewById(R.id.account_name)).setText("Bank");
        click(add.findViewById(R.id.save_btn));
        // Bank's id is read from the table rather than assumed.
        int bank = (int) count("SELECT _id FROM accounts WHERE name = 'Bank'");

        Dialog transfer = click(app.findViewById(R.id.transfer_between_accounts_btn));
        ((Spinner) transfer.findViewById(R.id.from_account)).setSelection(2); // Cash (the list is sorted: Choose, Bank, Cash)
        ((Spinner) transfer.findViewById(R.id.to_account)).setSelection(1); // Bank
        ((TextView) transfer.findViewById(R.id.amount)).setText("50");
        // The transfer writes two rows with one shared transfer_id: -50 on Cash and +50 on Bank,
        // and both balances move by the same 50.
        click(transfer.findViewById(R.id.ok));
        assertEquals(2, count("SELECT COUNT(*) FROM transactions WHERE transfer_id IS NOT NULL"));
        assertEquals(1, count("SELECT COUNT(DISTINCT transfer_id) FROM transactions WHERE transfer_id IS NOT NULL"));
        assertEquals(-50, count("SELECT amount FROM transactions WHERE account_id = 1"));
        assertEquals(50, count("SELECT amount FROM transactions WHERE account_id = " + bank));
        assertEquals(-50, count("SELECT balance FROM accounts WHERE _id = 1"));
        assertEquals(50, count("SELECT balance FROM accounts WHERE _id = " + bank));

        // Opens the details of the Cash leg by its transaction id.
        AccountJobsTest.tapListRow(app, count("SELECT _id FROM transactions WHERE account_id = 1"));
        Dialog details = latestDialog();
        assertEquals("Bank", ((TextView) details.findViewById(R.id.transfer_account_value)).getText().toString());
        // The negative button opens the edit dialog. Changing 50 to 80 updates both legs in place,
        // so there are still two rows, at -80 and +80.
        Dialog edit = click(((AlertDialog) details).getButton(DialogInterface.BUTTON_NEGATIVE));
        ((TextView) edit.findViewById(R.id.amount)).setText("80");
        click(edit.findViewById(R.id.ok));
        assertEquals(2, count("SELECT COUNT(*) FROM transactions WHERE transfer_id IS NOT NULL"));
        assertEquals(-80, count("SELECT amount FROM transactions WHERE account_id = 1"));
        assertEquals(80, count("SELECT amount FROM transactions WHERE account_id = " + bank));
        assertEquals(-80, count("SELECT balance FROM accounts WHERE _id = 1"));
        assertEquals(80, count("SELECT balance FROM accounts WHERE _id = " + bank));
    }

    @Test
    public void makeATransactionRecurringSeeTheRuleAndGetTheDueCopiesOnResume() {
        startPaid();
        long rent = AccountJobsTest.spend(app, 1, "Rent", -10f, new Date(System.currentTimeMillis() - 3 * 86400000L));

        AccountJobsTest.tapListRow(app, rent);
        Dialog details = latestDialog();
        // The recurring dialog opens on top of the details dialog, which stays open and shows the
        // rule once it is saved.
        Dialog recurring = click(details.findViewById(R.id.recurring_transaction));
        ((Spinner) recurring.findViewById(R.id.recurring_period)).setSelection(2); // days
        ((EditText) recurring.findViewById(R.id.recurring_period_count)).setText("1");
        ((AlertDialog) recurring).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((TextView) details.findViewById(R.id.recurring_transaction)).getText().toString().contains("1 days"));
        details.cancel();
        // Saving stores a single rule with period 2 and count 1 but creates no copy yet, so only
        // the original Rent row exists.
        assertEquals(1, count("SELECT COUNT(*) FROM recurring_transactions WHERE period = 2 AND period_count = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Rent'"));

        menu(R.id.menu_recurring_transactions);
        ListView rules = latestDialog().findViewById(R.id.recurring_transactions_list);
        // getView at position 0 builds the first rule row: text1A holds the description and text2
        // ends with the period.
        View row = rules.getAdapter().getView(0, null, rules);
        assertEquals("Rent", ((TextView) row.findViewById(R.id.text1A)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.text2)).getText().toString().endsWith("1 days"));
        latestDialog().dismiss();

        controller.pause().resume();
        idle();
        // Rent was three days old and the rule is daily, so the resume adds copies for two days
        // ago, yesterday and today: four rows and a balance of -40.
        assertEquals(4, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Rent'"));
        assertEquals(-40, count("SELECT balance FROM accounts WHERE _id = 1"));
    }

    @Test
    public void aRecurringTransferCopiesBothLegsAndDeletingATransferRemovesBothLegs() {
        startPaid();
        AccountDB accountDB = new AccountDB(app);
        // The account is written straight to the database, and AccountManager.refresh then reloads
        // the accounts before Bank's id is read.
        accountDB.addAccount(new AccountDO("Bank", 0f, new Date(0), "", true, true));
        accountDB.close();
        AccountManager.refresh(app);
        int bank = (int) count("SELECT _id FROM accounts WHERE name = 'Bank'");
        // The transfer is dated two days ago, so a daily rule later creates copies for yesterday
        // and today.
        new TransferManager(app).saveTransfer(new TransferDO(1, bank, 50f, "USD", new Date(System.currentTimeMillis() - 2 * 86400000L),
                CategoryKey.UNCATEGORIZED, "Savings", new HashSet<Integer>()));

        AccountJobsTest.tapListRow(app, count("SELECT _id FROM transactions WHERE account_id = 1"));
        Dialog details = latestDialog();
        // Only the period is set to days; the count stays as the dialog fills it in.
        Dialog recurring = click(details.findViewById(R.id.recurring_transaction));
        ((Spinner) recurring.findViewById(R.id.recurring_period)).setSelection(2); // days
        ((AlertDialog) recurring).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        details.cancel();
        controller.pause().resume();
        idle();
        // The original and two copies make three transfers and six legs, each pair summing to
        // zero, so the balances reach -150 and +150.
        assertEquals(6, count("SELECT COUNT(*) FROM transactions WHERE transfer_id IS NOT NULL"));
        assertEquals(3, count("SELECT COUNT(DISTINCT transfer_id) FROM transactions"));
        // Counts the transfers whose legs do not cancel; there must be none.
        assertEquals(0, count("SELECT COUNT(*) FROM (SELECT transfer_id FROM transactions GROUP BY transfer_id HAVING SUM(amount) <> 0)"));
        assertEquals(-150, count("SELECT balance FROM accounts WHERE _id = 1"));
        assertEquals(150, count("SELECT balance FROM accounts WHERE _id = " + bank));

        // ORDER BY date DESC puts the latest Bank leg first.
        AccountJobsTest.tapListRow(app, count("SELECT _id FROM transactions WHERE account_id = " + bank + " ORDER BY date DESC"));
        details = latestDialog();
        // The neutral button asks for confirmation. Confirming deletes both legs of that transfer,
        // leaving four legs and balances of -100 and +100.
        Dialog confirm = click(((AlertDialog) details).getButton(DialogInterface.BUTTON_NEUTRAL));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, count("SELECT COUNT(*) FROM transactions WHERE transfer_id IS NOT NULL"));
        assertEquals(-100, count("SELECT balance FROM accounts WHERE _id = 1"));
        assertEquals(100, count("SELECT balance FROM accounts WHERE _id = " + bank));
    }

    @Test
    public void upgradingFromRelease25KeepsTheNextDateOfARuleWithNoTransactionsYet() {
        start();
        // The activity is destroyed so the database can be reworked before the next start opens it
        // again.
        controller.pause().stop().destroy();
        long nextMonth = System.currentTimeMillis() + 30 * 86400000L;
        SQLiteDatabase db = new DataBase(app).getWritableDatabase();
        // The rule is given only a count, a period and a next date 30 days ahead, and no
        // transaction id.
        db.execSQL("INSERT INTO recurring_transactions (period_count, period, next_date) VALUES (1, 0, " + nextMonth + ")");
        // the database as release 25 left it
        for (String column : new String[] {"entry_type", "parent_id", "note", "date", "account_balance", "pending_account_balance", "modified_date", "sub_category"}) {
            db.execSQL("ALTER TABLE transactions DROP COLUMN " + column);
        }
        db.execSQL("ALTER TABLE accounts DROP COLUMN include_in_total");
        db.execSQL("ALTER TABLE budget DROP COLUMN include_in_total");
        db.execSQL("DROP TABLE sub_categories");
        // Version 25 makes the next open of DataBase run the upgrade from that version.
        db.setVersion(25);
        db.close();

        start();
        // Compared as text, the upgrade must leave next_date exactly as it was inserted.
        assertEquals(String.valueOf(nextMonth), query("SELECT next_date FROM recurring_transactions"));
    }
}
