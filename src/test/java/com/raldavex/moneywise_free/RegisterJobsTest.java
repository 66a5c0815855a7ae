package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.db.AccountDB;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

/** J3-J8: entering transactions in the Register tab. */
public class RegisterJobsTest extends AppTest {

    @Test
    public void entersAnExpenseAndAnIncomeAndRefusesAnEmptyAmount() {
        AccountDB accountDB = new AccountDB(RuntimeEnvironment.getApplication());
        accountDB.addAccount(new AccountDO("Wallet", 0, new Date(0), "", false, true));
        accountDB.close();
        AccountManager.refresh(RuntimeEnvironment.getApplication());
        start();

        click(R.id.edit_date);
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        datePicker.getDatePicker().updateDate(2024, 2, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AdapterView<?>) find(R.id.accounts)).setSelection(1);
        idle();
        text(R.id.edit_description, "Weekly shop");
        pickCategory(4);
        text(R.id.edit_amount, "12.50");
        click(R.id.tags);
        TableLayout tagTable = latestDialog().findViewById(R.id.tag_selection_table);
        tagTable.getChildAt(0).performClick();
        latestDialog().findViewById(R.id.ok_btn).performClick();
        click(R.id.cleared_chb);
        click(R.id.enter_note);
        text(R.id.note, "milk");
        save();

        ((AdapterView<?>) find(R.id.accounts)).setSelection(0);
        idle();
        click(R.id.expense_income_btn);
        text(R.id.edit_amount, "100");
        save();

        assertEquals("Weekly shop|1|-12.5|1|1|2024|2|milk|2|1", query("SELECT expense || '|' || category || '|' || amount || '|' || is_expense"
                + " || '|' || cleared || '|' || year || '|' || month || '|' || note || '|' || account_id"
                + " || '|' || (SELECT tag_id FROM tag_mapper WHERE expense_id = t._id) FROM transactions t WHERE expense = 'Weekly shop'"));
        assertEquals("100|0|-1|1", query("SELECT amount || '|' || is_expense || '|' || category || '|' || account_id FROM transactions WHERE expense = ''"));
        assertEquals("100|-12.5", query("SELECT group_concat(balance, '|') FROM (SELECT balance FROM accounts ORDER BY _id)"));
        app.switchTab(1);
        ListView list = ListFragment.instance.getView().findViewById(R.id.transactions_list);
        assertEquals(2, list.getCount());
        assertEquals("Weekly shop", rowText(list, 1, R.id.top_text_field));

        save();
        assertEquals(2, count("SELECT COUNT(*) FROM transactions"));
        assertEquals(app.getString(R.string.error), ((EditText) find(R.id.edit_amount)).getError());
        assertEquals(app.getString(R.string.editor_error_amount), ShadowToast.getTextOfLatestToast());
    }

    // Helpers driving the Register tab's views.

    private View find(int id) {
        return RegisterFragment.instance.getView().findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    private void save() {
        click(R.id.editSave);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void text(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** The text of a view in a row of a list, as the list draws it. */
    static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Opens the category picker and picks the item at that position of its list. */
    private void pickCategory(int position) {
        click(R.id.category_spinner);
        ListView list = latestDialog().findViewById(R.id.category_selection_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
