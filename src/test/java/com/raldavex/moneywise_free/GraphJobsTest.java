/*
 * Seeds five transactions through save, four in the current month and one in the month before,
 * then drives the Graph tab through its type spinner and its previous, next and period buttons,
 * and reads back what the bar and pie charts were given. The inner View helper holds the spinner
 * and period label. After each selection or click it calls idle, so chart data is read only once
 * the tab has redrawn. bars turns one bar data set into a "{x=y, ...}" string, which is compared
 * with literal strings or with the TreeMap built by months. Expected labels and bars are all
 * derived from Calendar.getInstance(), so the test follows the clock's current year and month.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TreeMap;

/** J14: the Graph tab hands the chart the sums of the transactions entered, for each graph type and period. */
public class GraphJobsTest extends AppTest {

    @Test
    public void eachGraphTypeChartsTheEnteredTransactionsAndPreviousNextMoveThePeriod() {
        start();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
        // In January, month - 1 is -1; GregorianCalendar is lenient by default, so it rolls to
        // December 3 of year - 1. That is why later checks read the previous period's month and
        // year from previous instead of reusing year.
        Calendar previous = new GregorianCalendar(year, month - 1, 3, 12, 0);
        // Expenses are passed as negative amounts with the expense flag set, yet the charts are
        // expected to show positive sums, e.g. day 2 as 7 + 5 = 12.
        save(this, day(year, month, 1), "Food", -10, true);
        save(this, day(year, month, 2), "Food", -7, true);
        save(this, day(year, month, 2), "Transport", -5, true);
        save(this, day(year, month, 2), "Salary", 100, false);
        save(this, previous, "Food", -20, true);

        // View looks its controls up when it is built, so it is created after switching to tab 2.
        app.switchTab(2);
        View graph = new View();
        int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);

        graph.select(0); // expenses per day
        assertEquals(DateUtil.getMonthName(app, month) + " " + year, graph.period.getText().toString());
        // Only days 1, 2 and the month's last day appear as entries: day 1 holds 10, day 2 holds 7
        // + 5 = 12, and the last day 0. The Salary income does not count here.
        assertEquals("{1.0=10.0, 2.0=12.0, " + lastDay + ".0=0.0}", graph.bars(0));
        graph.click(R.id.graph_previous);
        assertEquals(DateUtil.getMonthName(app, previous.get(Calendar.MONTH)) + " " + previous.get(Calendar.YEAR), graph.period.getText().toString());
        // One month back, the lone Food -20 shows as 20 on day 3, framed by zero entries on day 1
        // and on that month's own last day.
        assertEquals("{1.0=0.0, 3.0=20.0, " + previous.getActualMaximum(Calendar.DAY_OF_MONTH) + ".0=0.0}", graph.bars(0));
        // Returns to the current month before switching type, because the checks below assume that
        // period.
        graph.click(R.id.graph_next);

        graph.select(3); // income per day
        assertEquals("{1.0=0.0, 2.0=100.0, " + lastDay + ".0=0.0}", graph.bars(0));

        graph.select(1); // expenses per month
        assertEquals(String.valueOf(year), graph.period.getText().toString());
        // The current month's bar is 10 + 7 + 5 = 22; the earlier month's 20 appears only when it
        // falls in the same year, which months decides.
        assertEquals(months(year, 22, previous, 20).toString(), graph.bars(0));
        graph.select(4); // income per month
        assertEquals(months(year, 100, null, 0).toString(), graph.bars(0));
        graph.select(5); // income and expenses
        // In income and expenses, data set 0 holds income and data set 1 holds expenses.
        assertEquals(months(year, 100, null, 0).toString(), graph.bars(0));
        assertEquals(months(year, 22, previous, 20).toString(), graph.bars(1));
        graph.click(R.id.graph_previous);
        assertEquals(String.valueOf(year - 1), graph.period.getText().toString());
        // One year back the current month's bar is 0, and the 20 shows only when previous lies in
        // year - 1, i.e. when the test runs in January.
        assertEquals(months(year - 1, 0, previous, 20).toString(), graph.bars(1));
        graph.click(R.id.graph_next);

        graph.select(2); // expenses by category
        PieData pie = ((PieChart) app.findViewById(R.id.pie_chart)).getData();
        // Only this month's expense categories appear: Food 10 + 7 = 17 and Transport 5. Salary is
        // income and is left out.
        assertEquals(2, pie.getDataSet().getEntryCount());
        assertEquals("Food", pie.getDataSet().getEntryForIndex(0).getLabel());
        assertEquals(17f, pie.getDataSet().getEntryForIndex(0).getValue(), 0.001f);
        assertEquals("Transport", pie.getDataSet().getEntryForIndex(1).getLabel());
        assertEquals(5f, pie.getDataSet().getEntryForIndex(1).getValue(), 0.001f);
        LinearLayout legend = app.findViewById(R.id.pie_chart_legend);
        assertEquals(2, legend.getChildCount());
        assertEquals("Food " + amount(17), ((TextView) legend.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("Transport " + amount(5), ((TextView) legend.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("Total: " + amount(22), ((TextView) app.findViewById(R.id.pie_chart_total)).getText().toString());
        graph.click(R.id.graph_previous);
        // One month back the pie holds a single entry, Food, from the -20 transaction.
        assertEquals("1 Food", pie(0));
        // Two months back no transaction was saved, so the no-data view replaces the chart.
        graph.click(R.id.graph_previous);
        TextView noData = app.findViewById(R.id.no_data_found);
        assertEquals(android.view.View.VISIBLE, noData.getVisibility());
        assertEquals("No data found", noData.getText().toString());

        // Filtered on Food, each month keeps one bar: the filtered sum, with the rest of the total stacked on it.
        graph.click(R.id.filter_btn);
        Dialog filter = latestDialog();
        filter.findViewById(R.id.categories_btn).performClick();
        FilterJobsTest.pick(latestDialog(), R.id.category_selection_list, "Food");
        filter.findViewById(R.id.filter_btn).performClick();
        graph.click(R.id.graph_period); // back to this month
        graph.select(1);
        IBarDataSet expenses = ((BarChart) app.findViewById(R.id.bar_chart)).getData().getDataSets().get(0);
        assertEquals(12, expenses.getEntryCount());
        // Index month (0-based) is the current month's bar. Its stacked values are the Food sum 10
        // + 7 = 17, then the remaining 22 - 17 = 5.
        assertEquals("[17.0, 5.0]", Arrays.toString(expenses.getEntryForIndex(month).getYVals()));
    }

    /** The Graph tab's controls. */
    private class View {
        final Spinner type = app.findViewById(R.id.graph_type_spinner);
        final TextView period = app.findViewById(R.id.graph_period);

        void select(int position) {
            type.setSelection(position);
            idle();
        }

        void click(int id) {
            // Ids are resolved inside GraphFragment's view, so the click reaches the Graph tab's
            // own button.
            GraphFragment.instance.getView().findViewById(id).performClick();
            idle();
        }

        /** The bars of one data set in their order, as x=y. */
        String bars(int dataSet) {
            // get(dataSet) needs the chart to hold that many sets; bars(1) is only called for
            // income and expenses, which has two.
            IBarDataSet set = ((BarChart) app.findViewById(R.id.bar_chart)).getData().getDataSets().get(dataSet);
            StringBuilder bars = new StringBuilder();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                // Floats print as "1.0=10.0", the same form TreeMap<Float, Float>.toString uses,
                // so months' result can be compared as a string.
                bars.append(i == 0 ? "{" : ", ").append(entry.getX()).append('=').append(entry.getY());
            }
            return bars.append('}').toString();
        }
    }

    /**
     * Gives the entry count and one label, e.g. "1 Food" when a single category remains.
     */
    private String pie(int index) {
        PieData pie = ((PieChart) app.findViewById(R.id.pie_chart)).getData();
        return pie.getDataSet().getEntryCount() + " " + pie.getDataSet().getEntryForIndex(index).getLabel();
    }

    /** Twelve month bars of a year: this month's sum, and the other month's if it falls in that year. */
    private static TreeMap<Float, Float> months(int year, float thisMonthSum, Calendar other, float otherSum) {
        TreeMap<Float, Float> bars = new TreeMap<>();
        // Keys run 1 to 12 because Calendar.MONTH is 0-based and one is added below. TreeMap keeps
        // them sorted, so toString lists them in bar order.
        for (int m = 1; m <= 12; m++) {
            bars.put((float) m, 0f);
        }
        Calendar now = Calendar.getInstance();
        // A put on an existing key overwrites the zero placed by the loop.
        if (now.get(Calendar.YEAR) == year) {
            bars.put(now.get(Calendar.MONTH) + 1f, thisMonthSum);
        }
        if (other != null && other.get(Calendar.YEAR) == year) {
            bars.put(other.get(Calendar.MONTH) + 1f, otherSum);
        }
        return bars;
    }

    private static Calendar day(int year, int month, int day) {
        // Month is 0-based as in Calendar; the time is set to 12:00.
        return new GregorianCalendar(year, month, day, 12, 0);
    }

    private String amount(float value) {
        // Formats in the app's chosen currency, so legend and total strings match however it is
        // set.
        return CurrencyUtil.formatAmount(app, value, Preferences.getCurrency(app));
    }

    /** Enters a transaction in the one account, described by its category's name (also used by BudgetJobsTest). */
    static void save(AppTest test, Calendar date, String category, float amount, boolean expense) {
        // count reads a single value, used here as the category's id. Categories such as Food,
        // Transport and Salary must already exist, and accounts must hold one row for the next
        // line.
        int categoryId = (int) test.count("SELECT _id FROM categories WHERE name = '" + category + "'");
        int accountId = (int) test.count("SELECT _id FROM accounts");
        TransactionDO t = new TransactionDO(test.app, date.getTime(), new CategoryKey(categoryId, -1), category, amount,
                Preferences.getCurrency(test.app).getCurrencyCode(), expense, accountId, true, EntryTypeEnum.TRANSACTION, "");
        // Saves with an empty tag set.
        TransactionManager.saveTransaction(test.app, t, new HashSet<Integer>());
    }
}
