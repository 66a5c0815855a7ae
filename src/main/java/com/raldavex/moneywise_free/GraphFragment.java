/*
 * Shows the user's finances as charts: bar charts of daily or monthly expense and income sums, and
 * a pie chart of one month's expenses by category. The position of the graph type spinner picks
 * the chart, the period step and the label format. onResume restores the saved spinner position
 * and calls updateGraph, which sends work to populateBarChart or populatePieChart. Those read
 * DataBase through the build helpers, using the graph filter from FilterManager and the shared
 * graphDate calendar. Tapping the period arrows moves graphDate and tapping the period label
 * resets it, and graphDate is kept in the saved-state bundle when the fragment is recreated.
 */
package com.raldavex.moneywise_free;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdView;
import com.raldavex.moneywise_free.data.SumByDay;
import com.raldavex.moneywise_free.data.SumByMonth;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.diagram.PieItem;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterDialog;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.filter.FilterMode;
import com.raldavex.moneywise_free.filter.FilterQuickSelectDialog;
import com.raldavex.moneywise_free.filter.OnFilterUpdatedListener;
import com.raldavex.moneywise_free.util.AdUtil;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GraphFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Bundle key under which onSaveInstanceState stores graphDate and onActivityCreated reads it
     * back.
     */
    private static final String GRAPH_DATE_KEY = "graphDate";

    /**
     * Set in onAttach and cleared in onDetach so other fragments can reach this one; callers
     * should check hasActiveInstance first.
     */
    public static GraphFragment instance = null;
    private DataBase db;

    protected Spinner graphTypeSpinner;
    private ImageButton filterBtn;
    private ImageButton filterQuickSelectBtn;
    private TextView filterSummaryLabel;

    protected TextView graphPeriod;
    protected ImageView previousPeriodImg;
    protected ImageView nextPeriodImg;

    protected BarChart barChartView;
    protected PieChart pieChartView;
    protected LinearLayout pieChartLegendContainer;

    protected TextView pieChartTotalLabel;
    private CheckBox pieChartDrawLabelsOutsideChb;
    protected TextView noDataFoundLabel;

    /**
     * The period on screen; monthly types use its year and month, yearly types only its year.
     * Starts at the current time and is shared by the period browser, every data query and the bar
     * selection toast.
     */
    private Calendar graphDate = Calendar.getInstance();

    private int redColor;
    private int greenColor;

    private AdView adView;

    /**
     * Given to both filter dialogs. It stores the chosen filter as active, redraws this fragment
     * through onResume, and refreshes ListFragment too when it is attached, so both tabs show the
     * same filter.
     */
    private OnFilterUpdatedListener filterSelectCallback = new OnFilterUpdatedListener() {
        public void onUpdate(Filter filter) {
            FilterManager.setActiveFilter(getActivity(), filter);
            onResume();

            if (ListFragment.hasActiveInstance()) {
                ListFragment.instance.updateFilterButtonsVisibility();
                ListFragment.instance.updateTransactionsList();
            }
        }
    };

    /**
     * True only while the static instance is set and still added to an activity.
     */
    public static boolean hasActiveInstance() {
        return (instance != null) && instance.isAdded();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        GraphFragment.instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved once; buildBarDataSet colors expense bars red and income bars green.
        this.redColor = getResources().getColor(R.color.chili_red);
        this.greenColor = getResources().getColor(R.color.green);
        this.db = new DataBase(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Keeps this fragment instance, and with it graphDate and db, across configuration
        // changes.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.graph_fragment, parent, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        graphTypeSpinner = (Spinner) view.findViewById(R.id.graph_type_spinner);
        filterBtn = (ImageButton) view.findViewById(R.id.filter_btn);
        filterQuickSelectBtn = view.findViewById(R.id.filter_quick_select_btn);
        filterSummaryLabel = (TextView) view.findViewById(R.id.filter_summary);
        graphPeriod = (TextView) view.findViewById(R.id.graph_period);
        previousPeriodImg = (ImageView) view.findViewById(R.id.graph_previous);
        nextPeriodImg = (ImageView) view.findViewById(R.id.graph_next);
        barChartView = (BarChart) view.findViewById(R.id.bar_chart);
        pieChartView = (PieChart) view.findViewById(R.id.pie_chart);
        pieChartTotalLabel = (TextView) view.findViewById(R.id.pie_chart_total);
        pieChartLegendContainer = view.findViewById(R.id.pie_chart_legend);
        pieChartDrawLabelsOutsideChb = view.findViewById(R.id.pie_chart_labels_outside_chb);
        noDataFoundLabel = view.findViewById(R.id.no_data_found);
        adView = (AdView) view.findViewById(R.id.ad_graph);

        graphTypeSpinner.setOnItemSelectedListener(this);
        filterBtn.setOnClickListener(this);
        filterQuickSelectBtn.setOnClickListener(this);
        previousPeriodImg.setOnClickListener(this);
        graphPeriod.setOnClickListener(this);
        nextPeriodImg.setOnClickListener(this);
        pieChartDrawLabelsOutsideChb.setOnCheckedChangeListener(this);

        setupBarChart();
        setupPieChart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without saved state, or without the key, graphDate keeps the current time it was created
        // with.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(GRAPH_DATE_KEY)) {
                this.graphDate = (Calendar) savedInstanceState.getSerializable(GRAPH_DATE_KEY);
            }
        }

        // Shows the ad on any screen size at first; updateGraph passes false for the pie chart,
        // which hides it on small screens.
        setAdVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sticky position is applied before updateGraph so the redraw uses the chart type last
        // chosen.
        graphTypeSpinner.setSelection(SharedPreferencesManager.getStickyGraphTypeIndex(getActivity()));
        updateGraph();
        updateFilterButtonsVisibility();

        RegisterFragment.hideSoftKeyboardIfOpen();

        adView.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(GRAPH_DATE_KEY, this.graphDate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GraphFragment.instance = null;
    }

    @Override
    public void onDestroy() {
        // adView is only assigned in setupView, so it is still null if the view was never created.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Every click source, the dialogs included, falls through to the redraw at the end. A dialog
     * only opens here, so a chosen filter is drawn later by filterSelectCallback. Tapping the
     * period label jumps graphDate back to now.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.graph_previous:
                goPrevious();
                break;
            case R.id.graph_period:
                this.graphDate.setTime(new Date());
                break;
            case R.id.graph_next:
                goNext();
                break;
            case R.id.filter_btn:
                FilterDialog filterDialog = new FilterDialog(getActivity(), filterSelectCallback, FilterManager.getGraphFilter(getActivity()), FilterMode.GRAPH);
                filterDialog.show();
                break;
            case R.id.filter_quick_select_btn:
                FilterQuickSelectDialog filterQuickSelectDialog = new FilterQuickSelectDialog(getActivity(), filterSelectCallback);
                filterQuickSelectDialog.show();
                break;
            default:
                Log.w(MoneyWise.TAG, "Illegal graph click source: " + view);
        }

        updateGraph();
        updatePeriodBrowser();
    }

    /**
     * Redraws the period label, the chart and the filter state, but stores the position as sticky
     * only when the event comes from the graph type spinner.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updatePeriodBrowser();
        updateGraph();
        updateFilterButtonsVisibility();

        if (parent.getId() == R.id.graph_type_spinner) {
            SharedPreferencesManager.setStickyGraphTypeIndex(getActivity(), graphTypeSpinner.getSelectedItemPosition());
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Stores the new label position and rebuilds the chart so the pie labels move inside or
     * outside the slices.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (compoundButton.getId() == R.id.pie_chart_labels_outside_chb) {
            SharedPreferencesManager.setStickyPieChartLabelsOutside(getContext(), pieChartDrawLabelsOutsideChb.isChecked());
            updateGraph();
        }
    }

    /**
     * Returns early when the fragment is detached, because the queries and resources need the
     * activity.
     */
    public void updateGraph() {
        if (getActivity() == null) {
            Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: updateGraph");
            return;
        }

        // Positions 0, 1, 3, 4 and 5 draw bars with the ad on any screen; 2 draws the pie. Any
        // other position only logs and leaves the views as they were.
        switch (graphTypeSpinner.getSelectedItemPosition()) {
            case 0: // monthly expenses
            case 1: // yearly expenses
            case 3: // monthly income
            case 4: // yearly income
            case 5: // yearly income and expenses
                setAdVisibility(true);
                barChartView.setVisibility(View.VISIBLE);
                pieChartView.setVisibility(View.GONE);
                pieChartTotalLabel.setVisibility(View.GONE);
                populateBarChart();
                break;
            case 2: // category details (pie chart) expenses
                setAdVisibility(false);
                barChartView.setVisibility(View.GONE);
                pieChartView.setVisibility(View.VISIBLE);
                pieChartTotalLabel.setVisibility(View.VISIBLE);
                populatePieChart();
                break;
            default:
                Log.w(MoneyWise.TAG, "Illegal graph type!");
        }
    }

    /**
     * Positions 1, 4 and 5 plot months on the x axis; this picks the axis formatter and the
     * selection label.
     */
    private boolean isYearly() {
        int selection = graphTypeSpinner.getSelectedItemPosition();
        return (selection == 1) || (selection == 4) || (selection == 5);
    }

    /**
     * The filter icon and summary label follow hasGraphFilter. The quick-select button is shown
     * only when at least one saved filter name exists.
     */
    public void updateFilterButtonsVisibility() {
        if (hasGraphFilter()) {
            filterBtn.setImageResource(R.drawable.ic_filter_selected);
            filterSummaryLabel.setVisibility(View.VISIBLE);
            filterSummaryLabel.setText(FilterManager.getActiveFilter(getActivity()).getFilterSummary(getActivity()));
        } else {
            filterBtn.setImageResource(R.drawable.ic_filter_outline);
            filterSummaryLabel.setVisibility(View.GONE);
        }

        filterQuickSelectBtn.setVisibility(FilterManager.getAllFilterNames(getActivity()).isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * In category mode (position 2), only the category and tag settings of the active filter
     * count. Other modes ask FilterManager whether the graph tab has a filter. The null check
     * covers calls made before setupView.
     */
    private boolean hasGraphFilter() {
        boolean inCategoryMode = graphTypeSpinner != null && graphTypeSpinner.getSelectedItemPosition() == 2;
        return inCategoryMode ? FilterManager.getActiveFilter(getActivity()).hasCategoryFilter() || FilterManager.getActiveFilter(getActivity()).hasTagFilter() : FilterManager.hasFilterForGraphTab(getActivity());
    }

    /**
     * Ads need AdUtil.showAd in every case. Forced visibility shows them on any screen, and
     * otherwise they appear only when the screen is not small.
     */
    private void setAdVisibility(boolean forceVisibility) {
        boolean adIsVisible = AdUtil.showAd(getActivity()) && (forceVisibility || !isSmallScreen());

        if (adIsVisible) {
            adView.loadAd(AdUtil.getAdRequest(getActivity()));
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }

        // Let's reserve the ammount of bottom padding in case the ad shows
        int bottomPadding = adIsVisible ? (int) (50 * getResources().getDisplayMetrics().density + 0.5f) : 0;

        // getView is null before onCreateView has returned; the padding is then left alone.
        if (getView() != null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.graph_linearlayout);
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), bottomPadding);
        }
    }

    /**
     * Compares the default display height in pixels; 798 or less counts as small.
     */
    private boolean isSmallScreen() {
        return (getActivity().getWindowManager().getDefaultDisplay().getHeight() < 799);
    }

    /**
     * Builds pie slices for graphDate's month. With a graph filter, the query gets a clone with
     * the income, expenses, pending and cleared flags set. Without one, only the accounts and the
     * pending and cleared flags of the graph filter are passed. Each summary item becomes one
     * slice, in the order returned.
     */
    private List<PieEntry> buildPieData() {
        Filter graphFilter = FilterManager.getGraphFilter(getActivity());
        graphFilter.expenses = true;
        graphFilter.income = false;
        graphFilter.includeTransfers = false;

        List<PieItem> summary;

        if (hasGraphFilter()) {
            Filter graphFilterInclNonRegisterTxns = graphFilter.clone();
            graphFilterInclNonRegisterTxns.income = true;
            graphFilterInclNonRegisterTxns.expenses = true;
            graphFilterInclNonRegisterTxns.pending = true;
            graphFilterInclNonRegisterTxns.cleared = true;
            summary = db.getSummaryCategoryMonth(graphDate.get(Calendar.YEAR), graphDate.get(Calendar.MONTH), graphFilterInclNonRegisterTxns);
        } else {
            summary = db.getSummaryCategoryMonth(graphDate.get(Calendar.YEAR), graphDate.get(Calendar.MONTH), graphFilter.accounts, graphFilter.pending, graphFilter.cleared);
        }

        // The database is closed here once the category summary has been read.
        db.close();

        List<PieEntry> entries = new LinkedList<PieEntry>();

        for (PieItem pieItem : summary) {
            // an amount of exactly 1 is nudged slightly
            float amount = (pieItem.amountInDefaultCurrency == 1) ? 1.0001f : pieItem.amountInDefaultCurrency;
            entries.add(new PieEntry(amount, pieItem.label));
        }

        return entries;
    }

    /**
     * Monthly types and the pie show month name and year; yearly types show only the year. An
     * unknown position sets null text.
     */
    private void updatePeriodBrowser() {
        String label = null;
        switch (graphTypeSpinner.getSelectedItemPosition()) {
            case 0: // monthly expenses
            case 2: // category details expenses
            case 3: // monthly income
                label = DateUtil.getMonthName(getActivity(), graphDate.get(Calendar.MONTH)) + " " + graphDate.get(Calendar.YEAR);
                break;
            case 1: // yearly expenses
            case 4: // yearly income
            case 5: // yearly income and expenses
                label = String.valueOf(graphDate.get(Calendar.YEAR));
                break;
            default:
                Log.w(MoneyWise.TAG, "Illegal graph type!");
        }
        graphPeriod.setText(label);
    }

    /**
     * Every bar type yields one data set except 5, which yields income (green) then expenses
     * (red); populateBarChart groups those side by side. An unknown position returns null.
     */
    private List<IBarDataSet> buildBarData() {
        switch (graphTypeSpinner.getSelectedItemPosition()) {
            case 0: // monthly expenses
                return Collections.singletonList(buildBarDataSet(buildBarDataMonthly(true), true));
            case 1: // yearly expenses
                return Collections.singletonList(buildBarDataSet(buildBarDataYearly(true), true));
            case 3: // monthly income
                return Collections.singletonList(buildBarDataSet(buildBarDataMonthly(false), false));
            case 4: // yearly income
                return Collections.singletonList(buildBarDataSet(buildBarDataYearly(false), false));
            case 5: { // yearly income and expenses
                List<BarEntry> incomeBarEntries = buildBarDataYearly(false);
                List<BarEntry> expensesBarEntries = buildBarDataYearly(true);
                return Arrays.asList(buildBarDataSet(incomeBarEntries, false), buildBarDataSet(expensesBarEntries, true));
            }
            default:
                Log.w(MoneyWise.TAG, "Illegal graph type!");
                return null;
        }
    }

    /**
     * Starts with 12 zero bars at x = 1..12 so months without data still get a slot. Each month
     * from the query replaces list index getMonth() with x = getMonth() + 1. For example, a month
     * value of 2 fills index 2 with x = 3. Sums are made positive with Math.abs, and the
     * SumByMonth item is attached as entry data.
     */
    private List<BarEntry> buildBarDataYearly(boolean expenses) {
        List<BarEntry> result = new LinkedList<>();

        // one zero bar per month
        for (int i = 1; i <= 12; i++) {
            result.add(new BarEntry(i, 0));
        }

        // Cloned so manipulateFilter changes only this copy.
        Filter filter = FilterManager.getGraphFilter(getActivity()).clone();

        List<SumByMonth> summary = db.getSummaryMonthsInYear(graphDate.get(Calendar.YEAR), -1, manipulateFilter(filter, expenses));
        for (SumByMonth item : summary) {
            float sum = Math.abs(item.getSum());
            result.set(item.getMonth(), new BarEntry(item.getMonth() + 1, sum, item));
        }

        // totals without category and tag filters, stacked on the filtered sum of their month
        if (FilterManager.getActiveFilter(getActivity()).hasFilterSettings()) {
            filter = FilterManager.getGraphFilter(getActivity()).clone(); // Clone again to reset changes made for the previous query
            filter.categories.clear();
            filter.tags.clear();
            summary = db.getSummaryMonthsInYear(graphDate.get(Calendar.YEAR), -1, manipulateFilter(filter, expenses));
            for (SumByMonth item : summary) {
                float sum = Math.abs(item.getSum());
                float filtered = result.get(item.getMonth()).getY();
                result.set(item.getMonth(), new BarEntry(item.getMonth() + 1, new float[] {filtered, sum - filtered}));
            }
        }

        return result;
    }

    /**
     * One bar per day that has data, with x set to the day of the month; days without data get no
     * bar. The padding checks treat the first entry as the latest day and the last as the
     * earliest, and the final reverse gives ascending order. Example for a 30-day month with sums
     * on days 20 and 5: [20, 5] becomes [30, 20, 5, 1], then [1, 5, 20, 30]. An empty summary
     * gives an empty list with no padding.
     */
    private List<BarEntry> buildBarDataMonthly(boolean expenses) {
        List<BarEntry> result = new LinkedList<>();

        Filter filter = FilterManager.getGraphFilter(getActivity()).clone();
        List<SumByDay> summary = db.getSummaryByDay(graphDate.get(Calendar.YEAR), graphDate.get(Calendar.MONTH), manipulateFilter(filter, expenses));
        Calendar calendar = Calendar.getInstance();

        for (SumByDay item : summary) {
            calendar.setTime(item.getDate());
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            float sum = Math.abs(item.getSum());
            result.add(new BarEntry(day, sum));
        }

        // pad with zero bars on the last and first day of the month
        if (result.size() > 0) {
            // Uses graphDate's month, so February 2024 yields 29.
            int daysInCurrentMonth = graphDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (result.get(0).getX() != daysInCurrentMonth) {
                result.add(0, new BarEntry(daysInCurrentMonth, 0));
            }
            if (result.get(result.size() - 1).getX() != 1) {
                result.add(new BarEntry(1, 0));
            }
        }
        Collections.reverse(result);

        return result;
    }

    /**
     * Changes the filter it is given in place and returns it, so callers pass clones. It keeps
     * only one side (expenses or income), drops transfers, and clears the date range and text
     * search, because the queries take the period from graphDate.
     */
    private static Filter manipulateFilter(Filter filter, boolean expenses) {
        filter.expenses = expenses;
        filter.income = !expenses;
        filter.includeTransfers = false;
        filter.startDate = null;
        filter.endDate = null;
        filter.textsearch = "";
        return filter;
    }

    /**
     * Monthly types and the pie step back one month and yearly types one year. Calendar carries
     * the year, so January 2024 becomes December 2023. Unknown positions leave graphDate
     * unchanged.
     */
    private void goPrevious() {
        switch (graphTypeSpinner.getSelectedItemPosition()) {
            case 0:
            case 2:
            case 3:
                graphDate.add(Calendar.MONTH, -1);
                break;
            case 1:
            case 4:
            case 5:
                graphDate.add(Calendar.YEAR, -1);
                break;
        }
    }

    /**
     * Same as goPrevious in the other direction; December 2023 plus one month gives January 2024.
     */
    private void goNext() {
        switch (graphTypeSpinner.getSelectedItemPosition()) {
            case 0:
            case 2:
            case 3:
                graphDate.add(Calendar.MONTH, 1);
                break;
            case 1:
            case 4:
            case 5:
                graphDate.add(Calendar.YEAR, 1);
                break;
        }
    }

    /**
     * One-time bar chart setup: only the left axis is shown, it starts at 0 and steps by 1,
     * vertical zoom is off, and a tapped bar shows a toast.
     */
    private void setupBarChart() {
        barChartView.getAxisRight().setEnabled(false);
        barChartView.setGridBackgroundColor(Color.WHITE);

        XAxis xAxis = barChartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.GRAY);
        barChartView.getAxisLeft().setTextColor(Color.GRAY);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setGranularity(1f);

        barChartView.getLegend().setEnabled(false);
        barChartView.getDescription().setEnabled(false);
        barChartView.setScaleYEnabled(false);
        barChartView.getXAxis().setDrawGridLines(false);
        barChartView.getAxisLeft().setAxisMinimum(0);
        barChartView.getAxisLeft().enableGridDashedLine(10, 10, 0);
        barChartView.getAxisLeft().setSpaceBottom(0);
        barChartView.getAxisLeft().setGranularity(1f);
        barChartView.setOnChartValueSelectedListener(buildBarChartValueSelectedListener());
    }

    /**
     * For yearly types, x runs 1..12 and is shifted to a 0-based month for the name. For monthly
     * types, x is the day of the month, set on a copy of graphDate and formatted with the
     * preferred date format.
     */
    private OnChartValueSelectedListener buildBarChartValueSelectedListener() {
        return new OnChartValueSelectedListener() {
            public void onValueSelected(Entry e, Highlight h) {
                String barLabel;
                if (isYearly()) {
                    barLabel = DateUtil.getMonthName(getContext(), (int) (e.getX() - 1));
                } else {
                    // A copy, so setting the day does not move the shared graphDate.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(graphDate.getTime());
                    calendar.set(Calendar.DAY_OF_MONTH, (int) e.getX());
                    barLabel = Preferences.dateFormat(getContext()).format(calendar.getTime());
                }

                barLabel += ": " + CurrencyUtil.formatAmount(getContext(), e.getY(), Preferences.getCurrency(getContext()));
                Toast.makeText(getActivity(), barLabel, Toast.LENGTH_SHORT).show();
                // Clears the highlight after 1.5 seconds so the tapped bar does not stay marked.
                new Handler().postDelayed(() -> barChartView.highlightValue(null), 1500);
            }

            public void onNothingSelected() {
            }
        };
    }

    /**
     * Values are shown as percentages and the library legend is not drawn; populatePieChartLegend
     * builds its own rows from the chart's legend entries.
     */
    private void setupPieChart() {
        pieChartView.setDescription(null);
        pieChartView.setUsePercentValues(true);
        pieChartView.getLegend().setEnabled(false);
        pieChartView.setDrawHoleEnabled(false);
        pieChartView.setTouchEnabled(true);
        pieChartView.setOnChartValueSelectedListener(buildOnPieChartValueSelectedListener());
    }

    private OnChartValueSelectedListener buildOnPieChartValueSelectedListener() {
        return new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The highlight's x is used as the slice index to look up the category label.
                String categoryLabel = pieChartView.getData().getDataSet().getEntryForIndex((int) h.getX()).getLabel();
                String amount = CurrencyUtil.formatAmount(getContext(), h.getY(), Preferences.getCurrency(getContext()));
                // Share of the total, rounded; for example, 25 of 200 gives 12.5, which rounds to
                // 13 %.
                String procent = Math.round((h.getY() / pieChartView.getData().getYValueSum()) * 100) + " %";
                String message = categoryLabel + ": " + amount + " (" + procent + ")";
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                // Clears the highlight after 2 seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pieChartView.highlightValue(null);
                    }
                }, 2000);
            }

            @Override
            public void onNothingSelected() {
            }
        };
    }

    /**
     * Red for expenses, green for income; the value labels use the zero-hiding formatter.
     */
    private IBarDataSet buildBarDataSet(List<BarEntry> barEntries, boolean expenses) {
        BarDataSet dataset = new BarDataSet(barEntries, null);
        dataset.setColor(expenses ? this.redColor : this.greenColor);
        dataset.setValueTextSize(10);
        dataset.setValueTextColor(Color.GRAY);
        dataset.setValueFormatter(new MyZeroDecimalFormatter());
        return dataset;
    }

    /**
     * When there are two data sets (position 5), bars are 0.43 wide and grouped from x = 1 with a
     * group space of 0.1 and no bar space. Touch is off then, so grouped bars show no toast. A
     * single set uses 0.9-wide bars with touch on.
     */
    private void populateBarChart() {
        Log.d(MoneyWise.TAG, "Populating bar chart");
        List<IBarDataSet> barData = buildBarData();

        BarData data = new BarData(barData);

        if (barData.size() > 1) {
            barChartView.setTouchEnabled(false);
            data.setBarWidth(0.43f);
            data.groupBars(1f, 0.1f, 0f);
            barChartView.notifyDataSetChanged();
        } else {
            data.setBarWidth(0.9f);
            barChartView.setTouchEnabled(true);
        }

        // Yearly charts label x with short month names; monthly charts show plain whole day
        // numbers.
        barChartView.getXAxis().setValueFormatter(isYearly() ? new MyMonthNameFormatter() : new DefaultAxisValueFormatter(0));

        // Hides the pie-only controls that populatePieChart may have shown.
        pieChartLegendContainer.setVisibility(View.GONE);
        pieChartDrawLabelsOutsideChb.setVisibility(View.GONE);
        barChartView.setData(data);
        barChartView.invalidate();
    }

    /**
     * With no entries, the "no data" label replaces the total and the label checkbox, and the
     * chart still gets an empty data set.
     */
    private void populatePieChart() {
        Log.d(MoneyWise.TAG, "populatePieChart");
        List<PieEntry> entries = buildPieData();

        noDataFoundLabel.setVisibility(entries.size() > 0 ? View.GONE : View.VISIBLE);
        pieChartTotalLabel.setVisibility(entries.size() > 0 ? View.VISIBLE : View.GONE);
        pieChartDrawLabelsOutsideChb.setVisibility(entries.size() > 0 ? View.VISIBLE : View.GONE);
        // The checkbox is restored from the sticky preference before its state is read below.
        // setChecked fires onCheckedChanged only if the state actually changes, and that re-runs
        // updateGraph.
        pieChartDrawLabelsOutsideChb.setChecked(SharedPreferencesManager.getStickyPieChartLabelsOutside(getContext()));

        PieDataSet dataSet = new PieDataSet(entries, null);
        dataSet.setValueFormatter(new MyPercentFormatter());
        dataSet.setValueTextSize(15);
        dataSet.setValueLineColor(Color.WHITE);
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setColors(getColors());
        dataSet.setXValuePosition(pieChartDrawLabelsOutsideChb.isChecked() ? PieDataSet.ValuePosition.OUTSIDE_SLICE : PieDataSet.ValuePosition.INSIDE_SLICE);
        // Labels drawn outside the slices on the light theme need black text; labels inside the
        // slices use white.
        pieChartView.setEntryLabelColor(pieChartDrawLabelsOutsideChb.isChecked() && Preferences.useLightTheme(getContext()) ? Color.BLACK : Color.WHITE);

        PieData data = new PieData(dataSet);
        pieChartView.setData(data);

        populatePieChartLegend(entries);

        pieChartView.invalidate();
    }

    /**
     * Material colors first, then colorful ones; slices take colors in this order.
     */
    private List<Integer> getColors() {
        ArrayList<Integer> colors = new ArrayList<>();

        for (int color : ColorTemplate.MATERIAL_COLORS) {
            colors.add(color);
        }

        for (int color : ColorTemplate.COLORFUL_COLORS) {
            colors.add(color);
        }

        return colors;
    }

    /**
     * Pairs legend entry i with pie entry i by index, so it relies on setData having run just
     * before and on both lists sharing order and size. The total label is refreshed afterwards.
     */
    private void populatePieChartLegend(List<PieEntry> entries) {
        pieChartLegendContainer.setVisibility(View.VISIBLE);
        pieChartLegendContainer.removeAllViews();

        LegendEntry[] legendEntries = pieChartView.getLegend().getEntries();

        for (int i = 0; i < legendEntries.length; i++) {
            pieChartLegendContainer.addView(buildLegendRow(legendEntries[i], entries.get(i)));
        }

        populatePieChartTotal();
    }

    /**
     * Each row shows a marker in the slice color and the category with its amount in the preferred
     * currency.
     */
    private LinearLayout buildLegendRow(LegendEntry legendEntry, PieEntry pieChartEntry) {
        LinearLayout legendRow = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pie_chart_legend_row, null);

        float amount = pieChartEntry.getValue();
        String amountStr = CurrencyUtil.formatAmount(getContext(), amount, Preferences.getCurrency(getContext()));
        String categoryAndAmountLabel = pieChartEntry.getLabel() + " " + amountStr;

        legendRow.findViewById(R.id.marker).setBackgroundColor(legendEntry.formColor);
        ((TextView) legendRow.findViewById(R.id.text)).setText(categoryAndAmountLabel);

        return legendRow;
    }

    private void populatePieChartTotal() {
        // The total is the sum of all slice values, formatted into the total_sum string.
        float yValueSum = pieChartView.getData().getYValueSum();
        String yValueSumLabel = CurrencyUtil.formatAmount(getContext(), yValueSum, Preferences.getCurrency(getContext()));
        pieChartTotalLabel.setText(getString(R.string.total_sum, yValueSumLabel));
    }

    /**
     * Zero values get an empty label so empty days and months show no text; other values are
     * rounded, so 12.5 becomes 13.
     */
    private static class MyZeroDecimalFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            return (value == 0) ? "" : String.valueOf(Math.round(value));
        }
    }

    /**
     * Because the chart uses percent values, the value is already a percentage; 33.4 shows as "33
     * %".
     */
    private static class MyPercentFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            return String.valueOf(Math.round(value)) + " %";
        }
    }

    /**
     * Maps x values 1..12 to month indexes 0..11 for the short names, so x = 1 uses index 0.
     */
    private static class MyMonthNameFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            return DateUtil.getShortMonthName((int) (value - 1));
        }
    }
}
