/*
 * Tests the List tab's filter dialog. Transactions are saved straight through TransactionManager,
 * then the dialog's controls are clicked, and listed() reads the descriptions the List tab shows.
 * The first test saves a named filter, clears it, picks it again by quick-select, checks that the
 * Graph tab uses it too, and deletes it. The second tries each kind of filter through filterBy,
 * which clears the previous filter first so cases do not stack. The third checks that a taken name
 * is refused and that the free app stops at three saved filters. Helpers such as pick and editText
 * find views by text or type, because those views have no known id.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.AccountDB;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.list.ListEntryDetailedRow;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/** J12: filters on the List tab, saved and picked again, used by the Graph tab too; each kind of filter. */
public class FilterJobsTest extends AppTest {

    @Test
    public void filterIsSavedPickedAgainClearedAndDeleted() {
        start();
        // A cleared expense, an income and a pending (not cleared) expense, so unticking income
        // and pending should leave only Coffee.
        save("Coffee", -3f, true, true);
        save("Salary", 100f, false, true);
        save("Cinema", -12f, true, false);
        app.switchTab(1);
        View list = ListFragment.instance.getView();

        // Only cleared expenses, saved as a new filter named "Paid".
        list.findViewById(R.id.filter_btn).performClick();
        Dialog filterDialog = latestDialog();
        filterDialog.findViewById(R.id.filter_income).performClick();
        filterDialog.findViewById(R.id.filter_pending).performClick();
        ((Spinner) filterDialog.findViewById(R.id.filter_spinner)).setSelection(1);
        idle();
        saveAs(filterDialog, "Paid");
        assertEquals("[Coffee]", listed().toString());
        // The saved row records the two unticked boxes as income = 0 and pending = 0.
        assertEquals(1, count("SELECT COUNT(*) FROM filter WHERE name = 'Paid' AND income = 0 AND pending = 0"));
        TextView graphSummary = GraphFragment.instance.getView().findViewById(R.id.filter_summary);
        // The Graph tab shows the active filter's name, set from the List tab.
        assertEquals("Paid", graphSummary.getText().toString());

        // Clear shows all rows again.
        list.findViewById(R.id.filter_btn).performClick();
        latestDialog().findViewById(R.id.clear_filter_btn).performClick();
        idle();
        assertEquals(3, listed().size());

        // Quick-select picks the saved filter again; the Graph tab shows it as well.
        list.findViewById(R.id.filter_quick_select_btn).performClick();
        AlertDialog quick = (AlertDialog) latestDialog();
        // Item 1 of the quick-select list is the saved filter "Paid".
        quick.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("[Coffee]", listed().toString());
        assertEquals("Paid", graphSummary.getText().toString());
        BarChart bars = GraphFragment.instance.getView().findViewById(R.id.bar_chart);
        IBarDataSet expenses = bars.getData().getDataSets().get(0);
        float graphed = 0;
        for (int i = 0; i < expenses.getEntryCount(); i++) {
            graphed += expenses.getEntryForIndex(i).getY();
        }
        // Summing the first bar data set gives 3, Coffee's amount alone, so the graph also applies
        // the filter.
        assertEquals(3f, graphed, 0.001f);

        // Delete the saved filter from the filter dialog.
        list.findViewById(R.id.filter_btn).performClick();
        filterDialog = latestDialog();
        filterDialog.findViewById(R.id.delete_filter).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM filter WHERE name = 'Paid'"));
    }

    @Test
    public void filterDialogNarrowsByAccountCategoryTagDatesAndText() {
        start();
        AccountDB accountDB = new AccountDB(app);
        // A second account; AccountManager.refresh makes it visible to the account picker.
        accountDB.addAccount(new AccountDO("Savings", 0f, new Date(0), "", false, true));
        accountDB.close();
        AccountManager.refresh(app);
        DataBase db = new DataBase(app);
        db.addTag("Work", Color.RED, Color.WHITE);
        db.close();
        // The first account is the one that already existed and Savings has the highest id.
        int main = (int) count("SELECT MIN(_id) FROM accounts");
        int savings = (int) count("SELECT MAX(_id) FROM accounts");
        int work = (int) count("SELECT _id FROM tags");
        Date today = new Date();
        Date fortyDaysAgo = new Date(today.getTime() - 40 * 86400000L);
        // Each pair of rows shares one attribute: Coffee and Taxi the tag, Coffee and Lunch the
        // Food category, Taxi and Lunch the Savings account. Only Rent is 40 days old and has a
        // note.
        save("Coffee", "Food", main, today, "", work);
        save("Taxi", "Transport", savings, today, "", work);
        save("Rent", "Housing", main, fortyDaysAgo, "monthly", -1);
        save("Lunch", "Food", savings, today, "", -1);
        app.switchTab(1);

        assertEquals("[Lunch, Taxi]", filterBy(d -> {
            d.findViewById(R.id.accounts_btn).performClick();
            pick(latestDialog(), R.id.account_list, "Savings");
        }).toString());
        assertEquals("[Coffee, Lunch]", filterBy(d -> {
            d.findViewById(R.id.categories_btn).performClick();
            pick(latestDialog(), R.id.category_selection_list, "Food");
        }).toString());
        assertEquals("[Coffee, Taxi]", filterBy(d -> {
            d.findViewById(R.id.tags_btn).performClick();
            Dialog tags = latestDialog();
            ((TableLayout) tags.findViewById(R.id.tag_selection_table)).getChildAt(0).performClick();
            tags.findViewById(R.id.ok_btn).performClick();
        }).toString());
        // A period from 41 to 40 days ago holds only Rent.
        assertEquals("[Rent]", filterBy(d -> {
            d.findViewById(R.id.time_period_chb).performClick();
            date(d, R.id.start_date, new Date(fortyDaysAgo.getTime() - 86400000L));
            date(d, R.id.end_date, fortyDaysAgo);
        }).toString());
        assertEquals("[Rent]", filterBy(d -> {
            ((EditText) d.findViewById(R.id.text_search)).setText("MONTH"); // typed as soft keyboards do: no key events
            assertTrue(d.findViewById(R.id.filter_btn).isEnabled());
        }).toString());
        // "foo" matches the Food category name case-insensitively, not a description, so both Food
        // rows appear.
        assertEquals("[Coffee, Lunch]", filterBy(d -> ((EditText) d.findViewById(R.id.text_search)).setText("foo")).toString());
    }

    @Test
    public void aTakenNameIsRefusedAndTheFreeAppKeepsThreeSavedFilters() {
        start();
        Filter a = new Filter();
        a.name = "A";
        // The same Filter object is saved twice under new names, giving two rows, A and B.
        FilterManager.saveFilter(app, a);
        a.name = "B";
        FilterManager.saveFilter(app, a);
        app.switchTab(1);
        ListFragment.instance.getView().findViewById(R.id.filter_btn).performClick();
        Dialog filterDialog = latestDialog();
        filterDialog.findViewById(R.id.filter_income).performClick();
        ((Spinner) filterDialog.findViewById(R.id.filter_spinner)).setSelection(1);
        idle();

        saveAs(filterDialog, "A");
        TextView refused = latestDialog().findViewById(android.R.id.message);
        // The name dialog is answered with an alert saying the name is taken; nothing is saved.
        assertEquals(app.getString(R.string.empty_or_existing_filter_name), refused.getText().toString());
        saveAs(filterDialog, "C");
        // The ordered subquery makes group_concat alphabetical; rows with no name are left out, so
        // only named filters are counted.
        assertEquals("A,B,C", query("SELECT group_concat(name) FROM (SELECT name FROM filter WHERE name IS NOT NULL ORDER BY name)"));

        ListFragment.instance.getView().findViewById(R.id.filter_btn).performClick();
        filterDialog = latestDialog();
        ((Spinner) filterDialog.findViewById(R.id.filter_spinner)).setSelection(1);
        idle();
        filterDialog.findViewById(R.id.filter_btn).performClick();
        TextView limitation = latestDialog().findViewById(R.id.message);
        // A fourth save is blocked because three named filters already exist.
        assertEquals("The free version allows at most 3 saved filters.", limitation.getText().toString());
    }

    private static void saveAs(Dialog filterDialog, String name) {
        filterDialog.findViewById(R.id.filter_btn).performClick();
        AlertDialog nameDialog = (AlertDialog) latestDialog();
        // The name field has no known id, so the first EditText under the dialog's decor view is
        // used.
        editText(nameDialog.getWindow().getDecorView()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clears the filter, then sets one in the List tab's filter dialog and returns the rows listed, sorted. */
    private List<String> filterBy(Consumer<Dialog> settings) {
        View list = ListFragment.instance.getView();
        list.findViewById(R.id.filter_btn).performClick();
        // Clearing first makes each case start with no filter. The dialog is then opened again,
        // since the clear closes it.
        latestDialog().findViewById(R.id.clear_filter_btn).performClick();
        list.findViewById(R.id.filter_btn).performClick();
        Dialog dialog = latestDialog();
        settings.accept(dialog);
        dialog.findViewById(R.id.filter_btn).performClick();
        idle();
        List<String> rows = listed();
        // Sorted so the comparison does not depend on the list's display order.
        Collections.sort(rows);
        return rows;
    }

    /** Checks the item in a multiple-choice picker and presses OK. */
    static void pick(Dialog picker, int listId, String item) {
        ListView list = picker.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares each item's toString with the text and taps every match, which checks it in
            // the multiple-choice list.
            if (list.getItemAtPosition(i).toString().equals(item)) {
                list.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.ok_btn).performClick();
    }

    private static void date(Dialog filterDialog, int fieldId, Date date) {
        filterDialog.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based, as updateDate expects, so the date passes through
        // unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void save(String description, String category, int account, Date date, String note, int tag) {
        // The category id is found by name; the key has no subcategory.
        CategoryKey key = new CategoryKey((int) count("SELECT _id FROM categories WHERE name = '" + category + "'"));
        TransactionDO t = new TransactionDO(app, date, key, description, -5f, "USD", true, account, true,
                EntryTypeEnum.TRANSACTION, note);
        // A negative tag stands for no tag, giving an empty set; otherwise the set holds that one
        // tag id.
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>(tag < 0 ? Arrays.<Integer>asList() : Arrays.asList(tag)));
    }

    private void save(String description, float amount, boolean expense, boolean cleared) {
        int account = (int) count("SELECT _id FROM accounts");
        TransactionDO t = new TransactionDO(app, new Date(), new CategoryKey(1, -1), description, amount, "USD",
                expense, account, cleared, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
        // Refreshes the List tab only when it exists, so saves made before switching tabs do not
        // touch a missing fragment.
        if (ListFragment.hasActiveInstance()) {
            ListFragment.instance.updateTransactionsList();
        }
    }

    /** The first text field in a dialog's views. */
    static EditText editText(View v) {
        // Searches depth-first and returns the first EditText found, or null when the tree has
        // none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Descriptions of the transaction rows the List tab shows. */
    private static List<String> listed() {
        ListView list = ListFragment.instance.transactionsList;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter also holds rows of other types, which are skipped; only transaction rows
            // give a description.
            if (list.getAdapter().getItem(i) instanceof ListEntryDetailedRow) {
                rows.add(((ListEntryDetailedRow) list.getAdapter().getItem(i)).getTransactionDO().getDescription());
            }
        }
        return rows;
    }
}
