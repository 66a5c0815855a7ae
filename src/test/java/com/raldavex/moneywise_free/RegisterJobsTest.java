/*
 * Drives the Register tab's editor. Each test fills the date, account, description, category,
 * amount, tags, split parts, calculator or currency through the fragment's views, presses save,
 * and then checks rows in transactions, tag_mapper and accounts with query and count, or the toast
 * and field error shown when saving is refused. The static helpers find, text, type, save and
 * rowText are also used by ListJobsTest; they resolve ids inside RegisterFragment's view, and
 * several of them call idle so that dialogs and lists settle before the next step. Dialogs opened
 * by a click are reached with latestDialog, so each step that opens one comes right before the
 * code that uses it.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.currency.ExchangeRate;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.AccountDB;
import com.raldavex.moneywise_free.db.ExchangeRateDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/** J3-J8: entering transactions in the Register tab. */
public class RegisterJobsTest extends AppTest {

    @Test
    public void entersAnExpenseAndAnIncomeAndRefusesAnEmptyAmount() {
        AccountDB accountDB = new AccountDB(RuntimeEnvironment.getApplication());
        // A second account, Wallet, is stored before start, and AccountManager is refreshed so the
        // editor lists it. The query later expects account_id 2 for the expense.
        accountDB.addAccount(new AccountDO("Wallet", 0, new Date(0), "", false, true));
        accountDB.close();
        AccountManager.refresh(RuntimeEnvironment.getApplication());
        start();

        click(R.id.edit_date);
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        // Month 2 is March, and the query expects month 2 as well.
        datePicker.getDatePicker().updateDate(2024, 2, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AdapterView<?>) find(R.id.accounts)).setSelection(1);
        idle();
        text(R.id.edit_description, "Weekly shop");
        pickCategory(4);
        text(R.id.edit_amount, "12.50");
        click(R.id.tags);
        TableLayout tagTable = latestDialog().findViewById(R.id.tag_selection_table);
        // Taps the first row of the tag table; the query expects tag_id 1 for it.
        tagTable.getChildAt(0).performClick();
        latestDialog().findViewById(R.id.ok_btn).performClick();
        click(R.id.cleared_chb);
        click(R.id.enter_note);
        text(R.id.note, "milk");
        save();

        ((AdapterView<?>) find(R.id.accounts)).setSelection(0);
        idle();
        // Switches to income. The query shows amount 100 positive, is_expense 0, category -1 and
        // an empty description.
        click(R.id.expense_income_btn);
        text(R.id.edit_amount, "100");
        save();

        assertEquals("Weekly shop|1|-12.5|1|1|2024|2|milk|2|1", query("SELECT expense || '|' || category || '|' || amount || '|' || is_expense"
                + " || '|' || cleared || '|' || year || '|' || month || '|' || note || '|' || account_id"
                + " || '|' || (SELECT tag_id FROM tag_mapper WHERE expense_id = t._id) FROM transactions t WHERE expense = 'Weekly shop'"));
        assertEquals("100|0|-1|1", query("SELECT amount || '|' || is_expense || '|' || category || '|' || account_id FROM transactions WHERE expense = ''"));
        // Balances ordered by _id: the first account got the 100 income, and Wallet the -12.5
        // expense.
        assertEquals("100|-12.5", query("SELECT group_concat(balance, '|') FROM (SELECT balance FROM accounts ORDER BY _id)"));
        app.switchTab(1);
        ListView list = ListFragment.instance.getView().findViewById(R.id.transactions_list);
        assertEquals(2, list.getCount());
        assertEquals("Weekly shop", rowText(list, 1, R.id.top_text_field));

        // The amount was emptied by the last save. Saving again adds no row, marks the field with
        // an error and shows a toast.
        save();
        assertEquals(2, count("SELECT COUNT(*) FROM transactions"));
        assertEquals(app.getString(R.string.error), ((EditText) find(R.id.edit_amount)).getError());
        assertEquals(app.getString(R.string.editor_error_amount), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splitsAnExpenseOverTwoCategoriesOnlyWhenThePartsAddUp() {
        // Splits 50 into two parts; 30 + 15 = 45 does not match, so nothing is saved.
        splitInto("50", R.id.split_2_btn);
        pickCategory(R.id.split1_category, 3);
        type(R.id.split1_amount, "30");
        pickCategory(R.id.split2_category, 4);
        type(R.id.split2_amount, "15");
        save();

        assertEquals(0, count("SELECT COUNT(*) FROM transactions"));
        assertEquals(app.getString(R.string.split_categories_doesnt_add_up), ShadowToast.getTextOfLatestToast());

        // 30 + 20 = 50 matches. The parent is stored with category -2, and the parts are stored as
        // negative child rows with parent_id set.
        type(R.id.split2_amount, "20");
        save();

        assertEquals("-2|-50", query("SELECT category || '|' || amount FROM transactions WHERE parent_id IS NULL"));
        assertEquals("1:-30,2:-20", query("SELECT group_concat(category || ':' || amount) FROM (SELECT category, amount FROM transactions"
                + " WHERE parent_id = (SELECT _id FROM transactions WHERE category = -2) ORDER BY category)"));
    }

    @Test
    public void calculatorPutsItsResultInTheAmountField() {
        start();
        click(R.id.calculator);
        // The keys evaluate to 12 × 3 = 36, then + 6.5 = 42.5, shown with two decimals.
        press(R.id.calc_1, R.id.calc_2, R.id.calc_times, R.id.calc_3, R.id.calc_plus, R.id.calc_6, R.id.calc_point, R.id.calc_5, R.id.calc_ok);

        assertEquals("42.50", ((TextView) find(R.id.edit_amount)).getText().toString());
    }

    @Test
    public void splitAcceptsCentsThatAddUpAndWantsAtLeastTwoParts() {
        splitInto("30.35", R.id.split_3_btn);
        // A single filled part is refused even though it equals the total.
        type(R.id.split1_amount, "30.35");
        save();

        assertEquals(0, count("SELECT COUNT(*) FROM transactions"));
        assertEquals(app.getString(R.string.at_least_two_split_categories), ShadowToast.getTextOfLatestToast());

        type(R.id.split1_amount, "10.10");
        type(R.id.split2_amount, "20.20");
        // 10.10 + 20.20 + 0.05 = 30.35 exactly, so three child rows are saved.
        type(R.id.split3_amount, "0.05");
        save();

        assertEquals(3, count("SELECT COUNT(*) FROM transactions WHERE parent_id = (SELECT _id FROM transactions WHERE category = -2)"));
    }

    @Test
    public void calculatorStartsFromTheAmountAndEmptiesItForZero() {
        start();
        text(R.id.edit_amount, "10");
        click(R.id.calculator);
        // The calculator opens showing the current amount.
        assertEquals("10", ((TextView) latestDialog().findViewById(R.id.calc_display)).getText().toString());
        // 10 / 4 = 2.5; the expected 0.50 shows that + followed by - acts as subtraction: 2.5 - 2.
        press(R.id.calc_divide, R.id.calc_4, R.id.calc_equals, R.id.calc_plus, R.id.calc_minus, R.id.calc_2, R.id.calc_ok);
        assertEquals("0.50", ((TextView) find(R.id.edit_amount)).getText().toString());

        click(R.id.calculator);
        // The amount is now 0.50; dividing it by 0 leaves the amount field empty.
        press(R.id.calc_divide, R.id.calc_0, R.id.calc_ok);
        assertEquals("", ((TextView) find(R.id.edit_amount)).getText().toString());
    }

    @Test
    public void savesAnotherCurrencyWithItsAmountInTheDefaultCurrency() {
        // commit writes the preference synchronously, so the currency button is enabled when start
        // creates the editor.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("editor_currency_btn_enabled", true).commit();
        ExchangeRateDB rates = new ExchangeRateDB(RuntimeEnvironment.getApplication());
        // One EUR equals 1.25 USD. getAll then loads the rate for the editor to use.
        rates.saveOrUpdate(new ExchangeRate(1, "EUR", 1.25f, "USD", new Date(0)));
        rates.close();
        ExchangeRateManager.getAll(RuntimeEnvironment.getApplication());
        start();

        click(R.id.change_currency_btn);
        ListView currencies = ((AlertDialog) latestDialog()).getListView();
        int eur = Arrays.asList(app.getResources().getStringArray(R.array.currencies)).indexOf("EUR");
        // The position is EUR's index in the currencies array, which is also used as the item id.
        currencies.performItemClick(currencies.getAdapter().getView(eur, null, currencies), eur, eur);
        text(R.id.edit_amount, "10");
        save();

        // The expense -10 EUR is stored as -10 × 1.25 = -12.5 in the default currency.
        assertEquals("EUR|-10|-12.5", query("SELECT currency || '|' || amount || '|' || amount_default_currency FROM transactions"));
    }

    @Test
    public void completesDescriptionsPlainAndRich() {
        TransactionDO coffee = new TransactionDO(RuntimeEnvironment.getApplication(), new Date(), new CategoryKey(1), "Coffee", -3f, "USD", true,
                (int) count("SELECT _id FROM accounts"), true, EntryTypeEnum.TRANSACTION, "");
        // Coffee is saved with tag 2, which the rich completion is later expected to bring back.
        TransactionManager.saveTransaction(RuntimeEnvironment.getApplication(), coffee, new HashSet<>(Arrays.asList(2)));
        start();

        AutoCompleteTextView description = (AutoCompleteTextView) find(R.id.edit_description);
        // Plain completion offers the description only and leaves the category spinner at position
        // 0.
        assertEquals("Coffee", description.getAdapter().getItem(0));
        complete(description);
        assertEquals("Coffee", description.getText().toString());
        assertEquals(0, ((AdapterView<?>) find(R.id.category_spinner)).getSelectedItemPosition());

        // Rich auto-completion switched on in Settings.
        menu(R.id.menu_settings);
        // The main activity is paused and stopped before Settings is built from the intent it
        // started, then restarted so the editor picks up the changed setting.
        controller.pause().stop();
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, shadowOf(app).getNextStartedActivity()).setup();
        ListView prefs = settings.get().getListView();
        for (int i = 0; i < prefs.getCount(); i++) {
            // Scans the preference rows for the key rich_auto_completion and clicks that row to
            // switch it.
            if (prefs.getItemAtPosition(i) instanceof Preference && "rich_auto_completion".equals(((Preference) prefs.getItemAtPosition(i)).getKey())) {
                shadowOf(prefs).performItemClick(i);
            }
        }
        settings.pause().stop().destroy();
        controller.restart().resume();
        idle();
        // Rich suggestions append the category in brackets. Committing one sets category 1 and tag
        // 2, as the final query checks.
        assertEquals("Coffee  [Food]", description.getAdapter().getItem(0));
        complete(description);
        text(R.id.edit_amount, "4");
        save();
        assertEquals("Coffee|1|2", query("SELECT expense || '|' || category || '|' || m.tag_id FROM transactions t JOIN tag_mapper m ON m.expense_id = t._id"
                + " WHERE amount = -4"));
    }

    @Test
    public void locksTheDateAndSetsTheTimeFromTheDatesContextMenu() {
        start();
        click(R.id.edit_date);
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        datePicker.getDatePicker().updateDate(2024, 2, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dateMenu(R.id.menu_set_time);
        TimePickerDialog timePicker = (TimePickerDialog) latestDialog();
        timePicker.updateTime(7, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date is locked after the time is set, so both saves below keep the same date and
        // time.
        dateMenu(R.id.menu_lock_date);
        String date = ((TextView) find(R.id.edit_date)).getText().toString();

        text(R.id.edit_amount, "1");
        save();
        text(R.id.edit_amount, "2");
        save();

        assertEquals(date, ((TextView) find(R.id.edit_date)).getText().toString());
        Calendar saved = Calendar.getInstance();
        for (String amount : new String[] {"-1", "-2"}) {
            saved.setTimeInMillis(count("SELECT date FROM transactions WHERE amount = " + amount));
            // Month 2 is 0-based March; hour and minute are printed unpadded.
            assertEquals("2024-2-15 7:45", saved.get(Calendar.YEAR) + "-" + saved.get(Calendar.MONTH) + "-" + saved.get(Calendar.DAY_OF_MONTH)
                    + " " + saved.get(Calendar.HOUR_OF_DAY) + ":" + saved.get(Calendar.MINUTE));
        }
    }

    // Helpers driving the Register tab's views.

    static View find(int id) {
        // Returns null if the id is not in the Register fragment's view.
        return RegisterFragment.instance.getView().findViewById(id);
    }

    private static void click(int id) {
        find(id).performClick();
        idle();
    }

    static void save() {
        click(R.id.editSave);
        // Runs the main-looper tasks due within the next second, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types into a field and closes the keyboard with its Done key. */
    static void type(int id, String text) {
        // The Done action lets listeners that react to it run; text alone only sets the
        // characters.
        text(id, text);
        ((TextView) find(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static void text(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** The text of a view in a row of a list, as the list draws it. */
    static String rowText(ListView list, int position, int viewId) {
        // Builds a fresh row view, so the text is the adapter's output for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Long-presses the date and picks an item of its context menu. */
    private void dateMenu(int itemId) {
        find(R.id.edit_date).performLongClick();
        idle();
        // The context menu is shown as a platform AlertDialog, not the androidx one used
        // elsewhere.
        ListView items = ((android.app.AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches menu items by id rather than by position.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        idle();
    }

    /** Picks the first suggestion of the description field. */
    private void complete(AutoCompleteTextView description) {
        // Typing "Co" filters the suggestions, and idle lets that finish before the dropdown
        // opens.
        description.setText("Co");
        idle();
        description.showDropDown();
        idle();
        // Commits the completion at position 0, the first suggestion.
        description.onCommitCompletion(new CompletionInfo(0, 0, null));
        idle();
    }

    /** Starts the app, types the total and splits it with that button of the split dialog. */
    private void splitInto(String total, int button) {
        start();
        type(R.id.edit_amount, total);
        // Picking position 1 of the category list opens the split dialog; button then chooses how
        // many parts it has.
        pickCategory(1);
        latestDialog().findViewById(button).performClick();
        idle();
    }

    /** Presses keys of the calculator on top. */
    private static void press(int... keys) {
        Dialog calculator = latestDialog();
        for (int key : keys) {
            // Keys are pressed without idling between them.
            calculator.findViewById(key).performClick();
        }
    }

    private static void pickCategory(int position) {
        pickCategory(R.id.category_spinner, position);
    }

    /** Opens a category picker and picks the item at that position of its list. */
    private static void pickCategory(int spinnerId, int position) {
        click(spinnerId);
        ListView list = latestDialog().findViewById(R.id.category_selection_list);
        // Uses the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
