package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.list.ListEntryDetailedRow;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashSet;

/** J16 accounts and J13 balance set-points, from the Accounts tab. */
public class AccountJobsTest extends AppTest {

    private Dialog click(int id) {
        app.findViewById(id).performClick();
        idle();
        return latestDialog();
    }

    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
        return latestDialog();
    }

    private Dialog openAccount(String name) {
        ListView list = app.findViewById(R.id.balance_account_list);
        list.performItemClick(null, AccountManager.getAccountNames(app).indexOf(name), -1);
        idle();
        return latestDialog();
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Enters a plain transaction, as the Register tab does. */
    static long spend(MoneyWise app, int accountId, String description, float amount, Date date) {
        return TransactionManager.saveTransaction(app, new TransactionDO(app, date, new CategoryKey(1, -1), description, amount,
                Preferences.getCurrency(app).getCurrencyCode(), amount < 0, accountId, true, EntryTypeEnum.TRANSACTION, ""), new HashSet<Integer>());
    }

    @Test
    public void addEditRecalculateShowAndDeleteAnAccount() {
        start();
        app.switchTab(4);

        Dialog add = click(R.id.add_account_btn);
        ((EditText) add.findViewById(R.id.account_name)).setText("Savings");
        ((EditText) add.findViewById(R.id.initial_balance)).setText("100");
        click(add, R.id.save_btn);
        assertEquals("100|1", query("SELECT balance || '|' || default_cleared FROM accounts WHERE name = 'Savings'"));
        int savings = (int) count("SELECT _id FROM accounts WHERE name = 'Savings'");
        spend(app, savings, "Lunch", -30f, new Date());
        spend(app, 1, "Bus", -2f, new Date());

        // A third account is beyond the free app's limit.
        Dialog limitation = click(R.id.add_account_btn);
        assertEquals(app.getString(R.string.limitations_accounts).replace("NUMBER", "2"),
                ((TextView) limitation.findViewById(R.id.message)).getText().toString());
        limitation.dismiss();

        Dialog edit = openAccount("Savings");
        ((EditText) edit.findViewById(R.id.account_name)).setText("Savings account");
        click(edit, R.id.save_btn);
        assertEquals("Savings account", query("SELECT name FROM accounts WHERE _id = " + savings));

        new DataBase(app).getWritableDatabase().execSQL("UPDATE transactions SET account_balance = 0 WHERE expense = 'Lunch'");
        edit = openAccount("Savings account");
        click(edit, R.id.recalculate_account_balance);
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertEquals(70, count("SELECT balance FROM accounts WHERE _id = " + savings));

        click(edit, R.id.show_transactions);
        assertEquals(1, ((TabHost) app.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(FilterManager.getActiveFilter(app).accounts.contains(savings));
        ListView transactions = app.findViewById(R.id.transactions_list);
        assertEquals(3, transactions.getAdapter().getCount()); // the filter header, the set balance row and Lunch

        app.switchTab(4);
        edit = openAccount("Savings account");
        confirm(click(edit, R.id.delete_btn));
        assertEquals(0, count("SELECT COUNT(*) FROM accounts WHERE _id = " + savings));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE account_id = " + savings));
        assertEquals(1, count("SELECT COUNT(*) FROM transactions"));
    }

    /** Taps the List tab's row of the given transaction. */
    static void tapListRow(MoneyWise app, long transactionId) {
        app.switchTab(1);
        ListView list = app.findViewById(R.id.transactions_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ListEntryDetailedRow && ((ListEntryDetailedRow) row).getTransactionDO().getId() == transactionId) {
                list.performItemClick(null, i, -1);
                idle();
                return;
            }
        }
        throw new AssertionError("no list row for transaction " + transactionId);
    }

    @Test
    public void setTheBalanceAtADateThenViewEditAndDeleteIt() {
        start();
        app.switchTab(4);
        long day = 86400000L;
        spend(app, 1, "Groceries", -10f, new Date(System.currentTimeMillis() - 10 * day));
        spend(app, 1, "Coffee", -5f, new Date(System.currentTimeMillis() - 2 * day));
        String fiveDaysAgo = Preferences.dateFormat(app).format(new Date(System.currentTimeMillis() - 5 * day));

        Dialog account = openAccount("Cash");
        Dialog setBalance = click(account, R.id.set_account_balance);
        ((EditText) setBalance.findViewById(R.id.ingoing_balance)).setText("200");
        ((TextView) setBalance.findViewById(R.id.ingoing_balance_date)).setText(fiveDaysAgo);
        click(setBalance, R.id.ok_btn);
        account.dismiss();
        assertEquals(200, count("SELECT account_balance FROM transactions WHERE entry_type = " + EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt()));
        assertEquals(195, count("SELECT account_balance FROM transactions WHERE expense = 'Coffee'"));
        assertEquals(195, count("SELECT balance FROM accounts WHERE _id = 1"));

        long setPoint = count("SELECT _id FROM transactions WHERE entry_type = " + EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt());
        tapListRow(app, setPoint);
        Dialog view = latestDialog();
        assertEquals(fiveDaysAgo, ((TextView) view.findViewById(R.id.details_date)).getText().toString());
        assertEquals(CurrencyUtil.formatAmount(app, 200f, Preferences.getCurrency(app)), ((TextView) view.findViewById(R.id.details_running_balance)).getText().toString());

        Dialog edit = click(view, R.id.edit_btn);
        editText(edit.getWindow().getDecorView()).setText("300");
        confirm(edit);
        assertEquals(295, count("SELECT account_balance FROM transactions WHERE expense = 'Coffee'"));
        assertEquals(295, count("SELECT balance FROM accounts WHERE _id = 1"));
        assertEquals(CurrencyUtil.formatAmount(app, 300f, Preferences.getCurrency(app)), ((TextView) view.findViewById(R.id.details_running_balance)).getText().toString());

        confirm(click(view, R.id.delete_btn));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE _id = " + setPoint));
        assertEquals(-15, count("SELECT account_balance FROM transactions WHERE expense = 'Coffee'"));
        assertEquals(-15, count("SELECT balance FROM accounts WHERE _id = 1"));
    }

    @Test
    public void theBalanceIsTheLastOfTheTransactionsThatShareTheLatestDate() {
        start();
        app.switchTab(4);
        Date sameTime = new Date(System.currentTimeMillis() - 86400000L);
        spend(app, 1, "Bread", -10f, sameTime);
        spend(app, 1, "Milk", -5f, sameTime);
        click(openAccount("Cash"), R.id.recalculate_account_balance);
        assertEquals("-15|-15", query("SELECT balance || '|' || balance_pending FROM accounts WHERE _id = 1"));
    }

    /** The first EditText in a view tree (the input of a plain AlertDialog). */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
