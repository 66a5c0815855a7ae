/*
 * Tests the List tab. Each test seeds transactions directly with add (and with SplitCategoryDB for
 * split parents), opens tab 1 with openList, then taps rows, grouping entries and dialog buttons,
 * and checks rows and database contents through rowText, query and count. openList sets the list
 * field, which tap and the row checks read, so it must run first. Editing from the details dialog
 * is checked through RegisterJobsTest's find, text, type and save, which act on the Register
 * fragment's fields.
 */
package com.raldavex.moneywise_free;

import static com.raldavex.moneywise_free.RegisterJobsTest.find;
import static com.raldavex.moneywise_free.RegisterJobsTest.rowText;
import static com.raldavex.moneywise_free.RegisterJobsTest.save;
import static com.raldavex.moneywise_free.RegisterJobsTest.text;
import static com.raldavex.moneywise_free.RegisterJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;

/** J9-J11: the List tab, the details of a transaction, editing it. */
public class ListJobsTest extends AppTest {

    private ListView list;

    @Test
    public void editsATransactionFromTheList() {
        // Month 2 is March, since months are 0-based.
        long id = add("Lunch", -8, 2024, 2, 4);
        openList();

        AlertDialog details = tapRow(0);
        // The negative button works as edit here: afterwards the Register fields hold the
        // transaction, with description Lunch.
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Lunch", ((TextView) find(R.id.edit_description)).getText().toString());
        text(R.id.edit_amount, "12");
        text(R.id.edit_description, "Team lunch");
        save();

        // The unchanged _id shows the row was updated, not added anew. The typed 12 is stored as
        // -12 because the transaction stays an expense.
        assertEquals(id + "|Team lunch|-12|2024", query("SELECT _id || '|' || expense || '|' || amount || '|' || year FROM transactions"));
        assertEquals(-12, count("SELECT balance FROM accounts"));
        // After saving, the app is back on tab 1.
        assertEquals(1, ((TabHost) app.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals("Team lunch", rowText(list, 0, R.id.top_text_field));
    }

    @Test
    public void groupsTheListByDayWeekAndMonthAndExpandsAndCollapsesAGroup() {
        add("A", -10, 2024, 2, 4);
        add("B", -5, 2024, 2, 5);
        add("C", -15, 2024, 2, 20);
        add("D", 40, 2024, 3, 10);
        openList();
        // Ungrouped, each of the four transactions is one row.
        assertEquals(4, list.getCount());

        // By month there are two headers, April above March. March's sum is -10 - 5 - 15 = -30.
        group(3);
        assertEquals(2, list.getCount());
        assertEquals("2024 April", rowText(list, 0, R.id.header));
        assertEquals("2024 March", rowText(list, 1, R.id.header));
        assertEquals(sum(-30), rowText(list, 1, R.id.sum));
        // Expanding March inserts its three rows after its header, giving 2 + 3 = 5. Rows run
        // newest first, so C (the 20th) is at position 2.
        tap(1);
        assertEquals(5, list.getCount());
        assertEquals("C", rowText(list, 2, R.id.top_text_field));
        tap(1);
        assertEquals(2, list.getCount());

        // By week there are three headers: April, the week of March 20, and week 10, which holds
        // March 4 and 5 with -10 - 5 = -15.
        group(2);
        assertEquals(3, list.getCount());
        assertEquals("2024 Week 10", rowText(list, 2, R.id.header));
        assertEquals(sum(-15), rowText(list, 2, R.id.sum));
        // Expanding week 10 lists B (the 5th) before A (the 4th).
        tap(2);
        assertEquals("B", rowText(list, 3, R.id.top_text_field));
        assertEquals("A", rowText(list, 4, R.id.top_text_field));

        // By day there is one header per day. Position 2 is Tuesday March 5 with -5, and expanding
        // it adds one row.
        group(1);
        assertEquals(4, list.getCount());
        assertEquals("Tue " + Preferences.dateFormat(app).format(new GregorianCalendar(2024, 2, 5).getTime()), rowText(list, 2, R.id.header));
        assertEquals(sum(-5), rowText(list, 2, R.id.sum));
        tap(2);
        assertEquals(5, list.getCount());
        assertEquals("B", rowText(list, 3, R.id.top_text_field));
    }

    @Test
    public void detailsToggleClearedAndDeleteUpdatesTheBalance() {
        add("Taxi", -20, 2024, 2, 4);
        add("Bus", -2, 2024, 2, 5);
        openList();

        // Newest first, Taxi (the 4th) is at position 1, below Bus.
        AlertDialog details = tapRow(1);
        assertEquals("Taxi", ((TextView) details.findViewById(R.id.details_description)).getText().toString());
        CheckBox cleared = details.findViewById(R.id.details_cleared);
        // Clearing the cleared flag removes Taxi's -20 from the balance, leaving -2; checking it
        // again gives -22. The balance counts only cleared rows.
        cleared.performClick();
        // The query joins accounts with no condition, which yields one row only while there is a
        // single account.
        assertEquals("0|-2", query("SELECT t.cleared || '|' || a.balance FROM transactions t, accounts a WHERE t.expense = 'Taxi'"));
        cleared.performClick();
        assertEquals("1|-22", query("SELECT t.cleared || '|' || a.balance FROM transactions t, accounts a WHERE t.expense = 'Taxi'"));

        // The neutral button opens a confirmation, and its positive button deletes the
        // transaction.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Bus", query("SELECT group_concat(expense) FROM transactions"));
        assertEquals(-2, count("SELECT balance FROM accounts"));
        assertEquals(1, list.getCount());
        // The details dialog is closed after the delete.
        assertFalse(details.isShowing());
    }

    @Test
    public void editsASplitTransactionWithItsParts() {
        // The split parent is saved first; its parts are stored through SplitCategoryDB against
        // its id: -30 and -20, which add up to -50.
        TransactionDO parent = add(CategoryKey.SPLIT_CATEGORY, "Shop", -50, 2024, 2, 4);
        long id = parent.getId();
        SplitCategoryDB splits = new SplitCategoryDB(RuntimeEnvironment.getApplication());
        splits.saveOrUpdateSplitCategories(parent, Arrays.asList(new SplitCategoryDO(new CategoryKey(1), -30), new SplitCategoryDO(new CategoryKey(2), -20)));
        splits.close();
        openList();

        AlertDialog details = tapRow(0);
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Editing a split must not open another dialog, so the details dialog is still the latest
        // one.
        assertEquals("no split dialog", details, latestDialog());
        // The part is shown without its sign and with two decimals.
        assertEquals("20.00", ((TextView) find(R.id.split2_amount)).getText().toString());
        type(R.id.split2_amount, "25");
        // The new total 55 = 30 + 25 keeps the parts adding up; the parent keeps category -2.
        type(R.id.edit_amount, "55");
        save();

        assertEquals("-2|-55", query("SELECT category || '|' || amount FROM transactions WHERE _id = " + id));
        assertEquals("1:-30,2:-25", query("SELECT group_concat(category || ':' || amount) FROM (SELECT category, amount FROM transactions"
                + " WHERE parent_id = " + id + " ORDER BY category)"));
        assertEquals(-55, count("SELECT balance FROM accounts"));
    }

    @Test
    public void editsASplitTransactionWhosePartLostItsCategory() {
        TransactionDO parent = add(CategoryKey.SPLIT_CATEGORY, "Shop", -50, 2024, 2, 4);
        SplitCategoryDB splits = new SplitCategoryDB(RuntimeEnvironment.getApplication());
        // the second part's category is no longer among the categories
        splits.saveOrUpdateSplitCategories(parent, Arrays.asList(new SplitCategoryDO(new CategoryKey(1), -30), new SplitCategoryDO(new CategoryKey(99), -20)));
        splits.close();
        openList();

        tapRow(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("20.00", ((TextView) find(R.id.split2_amount)).getText().toString());
        // The part whose category is missing keeps its amount, but its picker falls back to
        // position 0.
        assertEquals(0, ((AdapterView<?>) find(R.id.split2_category)).getSelectedItemPosition());
    }

    private long add(String description, float amount, int year, int month, int day) {
        // Uses category 1 as the default.
        return add(new CategoryKey(1), description, amount, year, month, day).getId();
    }

    /** Saves a cleared transaction in the default account at midnight of that day (month 0-based). */
    private TransactionDO add(CategoryKey category, String description, float amount, int year, int month, int day) {
        Context ctx = RuntimeEnvironment.getApplication();
        // amount < 0 sets the expense flag. The account id is read from accounts, which assumes a
        // single account.
        TransactionDO tdo = new TransactionDO(ctx, new GregorianCalendar(year, month, day).getTime(), category, description, amount,
                "USD", amount < 0, (int) count("SELECT _id FROM accounts"), true, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(ctx, tdo, new HashSet<Integer>());
        return tdo;
    }

    private void openList() {
        start();
        app.switchTab(1);
        // The list is looked up in ListFragment's view after the switch, so it is the List tab's
        // own.
        list = ListFragment.instance.getView().findViewById(R.id.transactions_list);
    }

    /** Picks an entry of the grouping spinner: 0 none, 1 day, 2 week, 3 month. */
    private void group(int index) {
        ((AdapterView<?>) ListFragment.instance.getView().findViewById(R.id.grouping_spinner)).setSelection(index);
        idle();
    }

    private void tap(int position) {
        // getView with a null convertView builds a fresh row to pass as the clicked view; -1 is
        // the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, -1);
        idle();
    }

    private AlertDialog tapRow(int position) {
        tap(position);
        // The cast assumes the tap opened an AlertDialog, as tapping a transaction row does.
        return (AlertDialog) latestDialog();
    }

    private String sum(float amount) {
        // The string resource sum, a colon and a space, then the amount formatted in the app's
        // currency.
        return app.getString(R.string.sum) + ": " + CurrencyUtil.formatAmount(app, amount, Preferences.getCurrency(app));
    }
}
