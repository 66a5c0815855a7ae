/*
 * Exercises budgets two ways: through the Budget tab's UI, and directly through BudgetDB and
 * BudgetManager for the dates and totals of each period. The first test seeds transactions with
 * GraphJobsTest.save, then adds a filtered monthly budget through its settings and filter dialogs.
 * It opens the budget's row in the overview dialog, edits it, pages to the previous month, deletes
 * it, and finally fills the free app's four-budget limit. The second test stores a filter and a
 * budget for each case and reduces each to a string of start, end, spent and left for a fixed
 * Wednesday in May 2024. The click helpers idle the main looper after each click so dialogs and
 * lists are up to date before they are read.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.budget.BudgetDO;
import com.raldavex.moneywise_free.budget.BudgetItem;
import com.raldavex.moneywise_free.budget.BudgetListAdapter;
import com.raldavex.moneywise_free.budget.BudgetManager;
import com.raldavex.moneywise_free.budget.BudgetPeriodEnum;
import com.raldavex.moneywise_free.budget.BudgetView;
import com.raldavex.moneywise_free.currency.ExchangeRate;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.BudgetDB;
import com.raldavex.moneywise_free.db.ExchangeRateDB;
import com.raldavex.moneywise_free.db.FilterDB;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** J15: the Budget tab adds, lists, shows, edits and deletes a budget; the free app stops at four budgets; the periods and amounts of each kind of budget. */
public class BudgetJobsTest extends AppTest {

    @Test
    public void addListOverviewEditDeleteBudgetAndFreeLimit() {
        start();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
        GraphJobsTest.save(this, new GregorianCalendar(year, month, today.get(Calendar.DAY_OF_MONTH), 12, 0), "Food", -30, true);
        GraphJobsTest.save(this, new GregorianCalendar(year, month, today.get(Calendar.DAY_OF_MONTH), 12, 0), "Salary", 100, false);
        // In January month - 1 is -1; GregorianCalendar is lenient by default and rolls that into
        // December of the year before.
        GraphJobsTest.save(this, new GregorianCalendar(year, month - 1, 5, 12, 0), "Food", -40, true);
        app.switchTab(3);

        // view months
        click(R.id.budget_view_period);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // Item 1 of the period dialog switches to a month view, labelled with the month name and
        // year.
        assertEquals(DateUtil.getMonthName(app, month) + " " + year, text(app.findViewById(R.id.budget_view_period)));

        // add a monthly budget of 100 for the expenses described "food"
        click(R.id.add_budget_btn);
        Dialog settings = latestDialog();
        ((EditText) settings.findViewById(R.id.budget_name)).setText("Food");
        ((EditText) settings.findViewById(R.id.amount)).setText("100");
        // The filter dialog below leaves income out and searches descriptions for 'food', so
        // today's -30 counts and the Salary does not.
        click(settings, R.id.no_filter_btn);
        Dialog filter = latestDialog();
        ((CheckBox) filter.findViewById(R.id.filter_income)).setChecked(false);
        ((EditText) filter.findViewById(R.id.text_search)).setText("food");
        click(filter, R.id.filter_btn);
        click(settings, R.id.save_btn);
        // The stored monthly budget has period 1.
        assertEquals("Food|100|1", query("SELECT name || '|' || amount || '|' || period FROM budget"));

        // listed with spent and left, and the totals
        ListView list = app.findViewById(R.id.budget_list);
        BudgetListAdapter adapter = (BudgetListAdapter) list.getAdapter();
        assertEquals(1, adapter.getAllItems().size());
        // Logged is the signed sum -30, and left is 100 + -30 = 70; the tab's totals show spent as
        // a positive 30.
        assertEquals(-30f, adapter.getAllItems().get(0).getLoggedAmount(), 0.001f);
        assertEquals(70f, adapter.getAllItems().get(0).calculateAmountLeft(), 0.001f);
        assertEquals("Spent: " + amount(30), text(app.findViewById(R.id.total_spent)));
        assertEquals("Left: " + amount(70), text(app.findViewById(R.id.total_left)));

        // the overview: period, amounts and the transactions
        BudgetView row = (BudgetView) adapter.getView(0, null, list);
        // The row is built through the adapter and clicked to open the overview dialog.
        row.performClick();
        idle();
        Dialog overview = latestDialog();
        Calendar first = new GregorianCalendar(year, month, 1);
        // The end date is the last day of the current month, for example the 30th in April.
        Calendar last = new GregorianCalendar(year, month, today.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals("Monthly", text(overview.findViewById(R.id.budget_type)));
        assertEquals(Preferences.dateFormat(app).format(first.getTime()), text(overview.findViewById(R.id.start_date)));
        assertEquals(Preferences.dateFormat(app).format(last.getTime()), text(overview.findViewById(R.id.end_date)));
        assertEquals(amount(30), text(overview.findViewById(R.id.logged_amount)));
        assertEquals(amount(70), text(overview.findViewById(R.id.amount_left)));
        TableLayout transactions = overview.findViewById(R.id.transactions_included);
        // Only this month's Food expense passes the filter.
        assertEquals(1, transactions.getChildCount());
        assertEquals("Food", text(transactions.getChildAt(0).findViewById(R.id.transaction)));

        // edit: 50 a month
        click(overview, R.id.edit_budget_btn);
        Dialog edit = latestDialog();
        assertEquals("Food", text(edit.findViewById(R.id.budget_name)));
        ((EditText) edit.findViewById(R.id.amount)).setText("50");
        click(edit, R.id.save_btn);
        assertEquals("50", query("SELECT amount FROM budget"));
        // Saving the edit refreshes both the open overview and the tab: 50 - 30 = 20.
        assertEquals(amount(20), text(overview.findViewById(R.id.amount_left)));
        assertEquals("Left: " + amount(20), text(app.findViewById(R.id.total_left)));

        // the previous month holds the older expense
        click(R.id.graph_previous);
        // Paging back shows last month's -40 expense against the 50 budget: spent 40, left 10.
        assertEquals("Spent: " + amount(40), text(app.findViewById(R.id.total_spent)));
        assertEquals("Left: " + amount(10), text(app.findViewById(R.id.total_left)));

        // delete
        click(overview, R.id.delete_btn);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting asks for confirmation; afterwards both the table and the adapter are empty.
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM budget"));
        assertEquals(0, ((BudgetListAdapter) list.getAdapter()).getAllItems().size());

        // the free app takes four budgets; the fifth shows the limitation dialog
        for (int i = 1; i <= 4; i++) {
            click(R.id.add_budget_btn);
            settings = latestDialog();
            ((EditText) settings.findViewById(R.id.budget_name)).setText("B" + i);
            click(settings, R.id.save_btn);
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // save anyway
            idle();
        }
        // Four budgets are saved; the fifth add opens the limitation message instead of the
        // settings dialog.
        assertEquals(4, count("SELECT COUNT(*) FROM budget"));
        click(R.id.add_budget_btn);
        assertTrue(text(latestDialog().findViewById(R.id.message)).contains("at most 4 budgets"));
    }

    /** Clicks a view of the Budget tab (the Graph tab has views with the same ids). */
    @Test
    public void eachBudgetPeriodAndKindGivesItsDatesSpentAndLeft() {
        start();
        GraphJobsTest.save(this, new GregorianCalendar(2024, Calendar.APRIL, 26, 12, 0), "Food", -50, true);
        GraphJobsTest.save(this, new GregorianCalendar(2024, Calendar.MAY, 10, 12, 0), "Salary", 100, false);
        GraphJobsTest.save(this, new GregorianCalendar(2024, Calendar.MAY, 14, 12, 0), "Food", -30, true);
        // A currency other than the preferred one, used by the yearly budget below.
        String foreign = Preferences.getCurrency(app).getCurrencyCode().equals("EUR") ? "GBP" : "EUR";
        ExchangeRateDB rates = new ExchangeRateDB(app);
        // Stores a rate of 2 between the foreign currency and the home currency; getAll reloads
        // the rate cache.
        rates.saveOrUpdate(new ExchangeRate(1, foreign, 2f, Preferences.getCurrency(app).getCurrencyCode(), new Date(0)));
        rates.close();
        ExchangeRateManager.getAll(app);
        Calendar wednesday = new GregorianCalendar(2024, Calendar.MAY, 15, 12, 0); // in week 20 (weeks from Sunday)
        // Weeks start on Sunday; the weekly and biweekly dates below depend on it.
        assertEquals(Calendar.SUNDAY, Preferences.getFirstWeekDay(app));

        // period, expenses or income only, amount, currency: start, end, spent, left
        assertEquals("2024-05-12 00:00:00.000 2024-05-18 23:59:59.999 -30.0 70.0",
                budget(BudgetPeriodEnum.WEEKLY, 1, null, false, 100, "", wednesday));
        // The weekly case above runs from Sunday 12 to Saturday 18 May, with only the 14 May -30
        // inside. Biweekly with odd start weeks begins in week 19, on Sunday 5 May, for 14 days;
        // Salary is income and 26 April falls outside.
        assertEquals("2024-05-05 00:00:00.000 2024-05-18 23:59:59.999 -30.0 70.0",
                budget(BudgetPeriodEnum.BIWEEKLY, 1, true, false, 100, "", wednesday));
        // Even start weeks move the pair to weeks 20 and 21, 12 to 25 May.
        assertEquals("2024-05-12 00:00:00.000 2024-05-25 23:59:59.999 -30.0 70.0",
                budget(BudgetPeriodEnum.BIWEEKLY, 1, false, false, 100, "", wednesday));
        // Months shifted to start on day 25 give 25 April to 24 May, which holds both expenses:
        // -50 + -30 = -80, leaving 20.
        assertEquals("2024-04-25 00:00:00.000 2024-05-24 23:59:59.999 -80.0 20.0",
                budget(BudgetPeriodEnum.MONTHLY, 25, null, false, 100, "", wednesday));
        // In the foreign currency at rate 2, the year's -80 of expenses counts as -40, leaving 60
        // of 100.
        assertEquals("2024-01-01 00:00:00.000 2024-12-31 23:59:59.999 -40.0 60.0",
                budget(BudgetPeriodEnum.YEARLY, 1, null, false, 100, foreign, wednesday));
        // A never-ending income budget has no dates; it logs the 100 salary, and left is 100 - 150
        // = -50.
        assertEquals("null null 100.0 -50.0",
                budget(BudgetPeriodEnum.NEVER_ENDING, 1, null, true, 150, "", wednesday));
    }

    private String budget(BudgetPeriodEnum period, int shiftMonthStart, Boolean oddStartWeek, boolean income, float amount, String currency, Calendar date) {
        Filter filter = new Filter();
        // The filter takes either income or expenses, never both, as set by the income argument.
        filter.income = income;
        filter.expenses = !income;
        FilterDB filters = new FilterDB(app);
        int filterId = filters.saveFilter(filter);
        filters.close();
        BudgetDB budgets = new BudgetDB(app);
        // Stored with the given period, month-start day, odd or even start week (null where
        // unused), currency and the new filter.
        budgets.addBudget(new BudgetDO(-1, "B", amount, currency, filterId, period, shiftMonthStart, oddStartWeek, null, null, true));
        budgets.close();
        BudgetManager manager = new BudgetManager(app);
        // The new budget has the highest id, and its item is computed for the given date.
        BudgetItem item = manager.getBudgetItem((int) count("SELECT MAX(_ID) FROM budget"), date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Date start = manager.calculateStartDate(item, date), end = manager.calculateEndDate(item, date);
        // A null start or end prints as "null", as it does for the never-ending budget.
        return (start == null ? "null" : format.format(start)) + " " + (end == null ? "null" : format.format(end))
                + " " + item.getLoggedAmount() + " " + item.calculateAmountLeft();
    }

    private void click(int id) {
        // Looks the view up in BudgetFragment's own view rather than the activity's, then idles
        // the main looper so the click's effects show.
        BudgetFragment.instance.getView().findViewById(id).performClick();
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private String amount(float value) {
        // Formats with the preferred currency, the same way as the texts the tab and the overview
        // show.
        return CurrencyUtil.formatAmount(app, value, Preferences.getCurrency(app));
    }
}
