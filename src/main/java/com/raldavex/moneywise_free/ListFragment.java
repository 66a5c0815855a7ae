package com.raldavex.moneywise_free;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.raldavex.moneywise_free.data.SumByDay;
import com.raldavex.moneywise_free.data.SumByMonth;
import com.raldavex.moneywise_free.data.SumByWeek;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterDialog;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.filter.FilterMode;
import com.raldavex.moneywise_free.filter.FilterQuickSelectDialog;
import com.raldavex.moneywise_free.filter.OnFilterUpdatedListener;
import com.raldavex.moneywise_free.list.ListEntry;
import com.raldavex.moneywise_free.list.ListEntryConverter;
import com.raldavex.moneywise_free.list.ListEntryDayHeader;
import com.raldavex.moneywise_free.list.ListEntryDetailedRow;
import com.raldavex.moneywise_free.list.ListEntryMonthHeader;
import com.raldavex.moneywise_free.list.ListEntryUngroupedFilteredHeader;
import com.raldavex.moneywise_free.list.ListEntryWeekHeader;
import com.raldavex.moneywise_free.list.ListGroupDO;
import com.raldavex.moneywise_free.list.TransactionDetailsDialog;
import com.raldavex.moneywise_free.list.TransactionListModel;
import com.raldavex.moneywise_free.list.TransactionsListAdapter;
import com.raldavex.moneywise_free.list.ViewAccountBalanceSetDialog;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.AdUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the transactions list, grouped by spinner position (0 ungrouped, 1 day, 2 week, 3 month).
 * Expanded groups are stored in preferences, so they stay expanded across sessions and list
 * rebuilds.
 */
public class ListFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	// Singleton reference to this instance of the fragment.
	public static ListFragment instance;

	// UI controls.
	private AdView adView;
	protected Spinner groupingSpinner;
	private ImageButton filterBtn;
	private ImageButton filterQuickSelectBtn;
	private TextView filterSummaryLabel;
	private TextView noTransactionsLabel;
	protected ListView transactionsList;

	// Active list items.
	TransactionListModel listModel; // Model of data items for the list.
	private int scrollPosition = -1; // Stores the position to scroll the list (if not -1).

	// Controls if our itemSelected event should skip the next call.
	// Set when the spinner is initially loaded with the sticky grouping value.
	private boolean skipNextGroupingItemSelectedEvent;

	public static boolean hasActiveInstance(){
		// instance is set in onAttach and cleared in onDetach. isAdded is checked as well, so
		// callers only touch a fragment that is currently added.
		return instance != null && instance.isAdded();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instance = this;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Instance fragment is retained across orientation changes.
		this.setRetainInstance(true);

		View v = inflater.inflate(R.layout.list_fragment, container, false);
		groupingSpinner = (Spinner) v.findViewById(R.id.grouping_spinner);
		filterBtn = (ImageButton) v.findViewById(R.id.filter_btn);
		filterQuickSelectBtn = (ImageButton) v.findViewById(R.id.filter_quick_select_btn);
		filterSummaryLabel = (TextView) v.findViewById(R.id.filter_summary);
		noTransactionsLabel = (TextView) v.findViewById(R.id.no_records);
		transactionsList = (ListView) v.findViewById(R.id.transactions_list);
		adView = (AdView) v.findViewById(R.id.list_ad);

		// Assign options listener (executed when user selects an option from the grouping spinner)
		groupingSpinner.setOnItemSelectedListener(this);

		// Add a custom listener to the button to show the dialog.
		filterBtn.setOnClickListener(this);
		filterQuickSelectBtn.setOnClickListener(this);

		//Attach the on item click listener to the view.
		transactionsList.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final int groupingIndex = SharedPreferencesManager.getStickyListGroupingIndex(getActivity());

		// Sync the grouping spinner with the sticky grouping value from the last session.
		skipNextGroupingItemSelectedEvent = true;
		groupingSpinner.setSelection(groupingIndex,false);

		// Populate the transactions list according to the user's sticky grouping preference.
		updateTransactionsList();
		updateFilterButtonsVisibility();

		// Close the soft keyboard if open.
		RegisterFragment.hideSoftKeyboardIfOpen();

		if(AdUtil.showAd(getActivity())){
			adView.loadAd(AdUtil.getAdRequest(getActivity()));
		} else {
			adView.setVisibility(View.GONE);

			// Adjust the list padding for full height since no ad view.
			if(getView() != null) {
				// Only the bottom padding is set to 0; the other sides keep their current values.
				transactionsList.setPadding(transactionsList.getPaddingLeft(), transactionsList.getPaddingTop(), transactionsList.getPaddingRight(), 0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		adView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		adView.pause();

		// Clear any temporary filter.
		FilterManager.clearTemporaryFilter();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		instance = null;
	}

	@Override
	public void onDestroy() {
		// adView is assigned only in onCreateView, so it can still be null if the view was never
		// created.
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
		// We are only concerned about the group spinner.
		if(parent.getId() == R.id.grouping_spinner) {

			// Skip update if the spinner is being initially populated with the sticky value.
			if (skipNextGroupingItemSelectedEvent) {
				skipNextGroupingItemSelectedEvent = false;
				return;
			}

			// Collapse all before changing grouping type.
			SharedPreferencesManager.setStickyExpandedListRows(getActivity(), new HashSet<String>());
			// The list is built from the spinner's current position, and the index is saved only
			// afterwards. The stored expanded keys are already empty here, so no group is expanded
			// after a switch.
			updateTransactionsList();
			SharedPreferencesManager.setStickyListGroupingIndex(getActivity(),groupingSpinner.getSelectedItemPosition());
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.filter_btn:
				new FilterDialog(getActivity(), filterSelectCallback, getFilter(), FilterMode.DEFAULT).show();
				break;

			case R.id.filter_quick_select_btn:
				new FilterQuickSelectDialog(getActivity(), filterSelectCallback).show();
				break;
		}
	}


	// filterSelectCallback is passed to the filter dialogs and is executed when the user updates the filter.
	private OnFilterUpdatedListener filterSelectCallback = new OnFilterUpdatedListener() {
		@Override
		public void onUpdate(Filter filter) {
			// Update active filter.
			FilterManager.setActiveFilter(getActivity(),filter);

			// Show updated transaction list for filter.
			updateTransactionsList();

			// Update button states.
			updateFilterButtonsVisibility();

			// Update the graph if it exists and is instantiated.
			if(GraphFragment.hasActiveInstance()){
				GraphFragment.instance.updateFilterButtonsVisibility();
				GraphFragment.instance.updateGraph();
			}
	    }
	};


	public void updateFilterButtonsVisibility(){
		// Show "Filter Settings" button if filters applied, or "Filter (Outline)" if no filter applied.
		if(getFilter().hasFilterSettings()) {
			filterBtn.setImageResource(R.drawable.ic_filter_selected);
			filterSummaryLabel.setVisibility(View.VISIBLE);
			filterSummaryLabel.setText(getFilter().getFilterSummary(getActivity()));
		} else {
			filterBtn.setImageResource(R.drawable.ic_filter_outline);
			filterSummaryLabel.setVisibility(View.GONE);
		}

		// Hide quick select filter button if no filters have been previously saved by the user.
		filterQuickSelectBtn.setVisibility(FilterManager.getAllFilterNames(getActivity()).isEmpty() ? View.GONE : View.VISIBLE);
	}



	public void updateTransactionsList() {

		// Being public, this can be called while the fragment is detached. Without an activity,
		// the DataBase and preference calls below cannot run, so the update is skipped.
		if(getActivity() == null){
			Log.w(MoneyWise.TAG,"Ctx is null, can't perform operation: updateTransactionsList");
			return;
		}

		// Positions outside 0..3 leave listModel as it was.
		switch(groupingSpinner.getSelectedItemPosition()) {
		case 0:
			listModel = createModelForUngrouped();
			break;

		case 1:
			listModel = createModelForGroupByDay();
			break;

		case 2:
			listModel = createModelForGroupByWeek();
			break;

		case 3:
			listModel = createModelForGroupByMonth();
			break;
		}

		boolean hasExpanded = false;

		// Expand any groups that has already been previously flagged as expanded by the user.
		Set<String> expandedRows = SharedPreferencesManager.getStickyExpandedListRows(getActivity());
		for(String groupName : expandedRows ){
			ListGroupDO group = listModel.getGroup(groupName);
			// Stored keys that don't match any group in the current model are logged and skipped.
			if(group == null){
				Log.w(MoneyWise.TAG,"Unable to expand list group with key=["+groupName+"]");
				continue;
			}
			ListEntry header = group.getHeader();
			if(header instanceof ListEntryMonthHeader) {
				expandMonthlyGroup((ListEntryMonthHeader) header);
				hasExpanded = true;
			} else if(header instanceof ListEntryWeekHeader) {
				expandWeeklyGroup((ListEntryWeekHeader) header);
				hasExpanded = true;
			} else if(header instanceof ListEntryDayHeader) {
				expandDailyGroup((ListEntryDayHeader) header);
				hasExpanded = true;
			}
		}

		// If no expanded items yet, expand the first item in the list if there's only 1 group.
		if(!hasExpanded && listModel.getNumberOfGroups() == 1) {
			// With exactly one group, item 0 is that group's header.
			ListEntry item = listModel.getItem(0);
			if (item instanceof ListEntryMonthHeader) {
				expandMonthlyGroup((ListEntryMonthHeader) item);
			} else if (item instanceof ListEntryWeekHeader) {
				expandWeeklyGroup((ListEntryWeekHeader) item);
			} else if (item instanceof ListEntryDayHeader) {
				expandDailyGroup((ListEntryDayHeader) item);
			}
		}

		// A new adapter is set on every rebuild, replacing the previous one.
		TransactionsListAdapter adapter = new TransactionsListAdapter(getActivity(), listModel);
		transactionsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Displays the 'no records' message.
		if (isTransactionListEmpty()) {
			noTransactionsLabel.setVisibility(View.VISIBLE);
			boolean hasActiveFilter = getFilter().hasFilterSettings();
			noTransactionsLabel.setText(hasActiveFilter ? R.string.no_records_matches_filter : R.string.database_empty);
		} else {
			noTransactionsLabel.setVisibility(View.GONE);
		}

		// Scroll to the previous place in the list, as was before the last click.
		if (scrollPosition != -1) {
			transactionsList.setSelectionFromTop(scrollPosition, 0);
			scrollPosition = -1;
		}
	}


	private boolean isTransactionListEmpty() {
		int groupingIndex = groupingSpinner.getSelectedItemPosition();
		boolean isUngrouped = groupingIndex == 0;
		boolean hasActiveFilter = getFilter().hasFilterSettings();
		if (isUngrouped && hasActiveFilter) {
			// When ungrouped with a filter, the list holds a header item, so a count of 1 means empty.
			return transactionsList.getCount() == 1;
		}
		return transactionsList.getCount() == 0;
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing should happen.
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ListEntry item = listModel.getItem(position);

		if(item instanceof ListEntryMonthHeader) {
			monthHeaderClicked((ListEntryMonthHeader) item);
		} else if(item instanceof ListEntryWeekHeader) {
			weekHeaderClicked((ListEntryWeekHeader) item);
		} else if(item instanceof ListEntryDayHeader) {
			dayHeaderClicked((ListEntryDayHeader) item);
		} else if(item instanceof ListEntryDetailedRow) {
			transactionClicked((ListEntryDetailedRow) item);
		} else if(item instanceof ListEntryUngroupedFilteredHeader) {
			// Do nothing.
			return;
		} else {
			// Every list entry type must be handled above; any other type fails at once.
			throw new RuntimeException("Unknown model item clicked: "+item.getClass().getName());
		}

		// Refresh the display.
		((BaseAdapter)transactionsList.getAdapter()).notifyDataSetChanged();
	}


	// Occurs when user clicks on the group header of a list item.
	// Either expands or collapses the selected date grouped range.
	private void monthHeaderClicked(ListEntryMonthHeader monthHeader) {
		String groupKey = monthHeader.getKey();
		ListGroupDO group = listModel.getGroup(groupKey);
		// The clicked header's key must map to a group in listModel; a missing group would throw
		// here.
		if(group.isExpanded()) {
			listModel.collapseGroup(groupKey);
			groupCollapsed(groupKey);
		} else {
			expandMonthlyGroup(monthHeader);
			groupExpanded(groupKey);
		}
	}


	// Inserts the detail ListEntrys under the same monthly group as the header.
	private void expandMonthlyGroup(ListEntryMonthHeader monthHeader) {

		// Expand group.
		int year = monthHeader.getYear();
		int month = monthHeader.getMonth();

		// Each expansion opens its own DataBase and closes it as soon as the records are read.
		DataBase db = new DataBase(getActivity());
		List<TransactionDO> records = db.getRecords(year, month, getFilter());
		db.close();
		listModel.expandGroup(monthHeader.getKey(),records);
	}


	// Occurs when user clicks on the group header of a list item.
	// Either expands or collapses the selected date grouped range.
	private void weekHeaderClicked(ListEntryWeekHeader weekHeader) {
		String groupKey = weekHeader.getKey();
		ListGroupDO group = listModel.getGroup(groupKey);
		if(group.isExpanded()) {
			listModel.collapseGroup(groupKey);
			groupCollapsed(groupKey);
		} else {
			expandWeeklyGroup(weekHeader);
			groupExpanded(groupKey);
		}
	}


	// Inserts the detail ListEntrys under the same week group as the header.
	private void expandWeeklyGroup(ListEntryWeekHeader weekHeader) {

		// Expand group.
		DataBase db = new DataBase(getActivity());
		// Week groups are queried by the header's long week as an int, not by year and week
		// number.
		List<TransactionDO> records = db.getRecordsByWeek(weekHeader.getLongWeek().getLongWeekAsInt(), getFilter());
		db.close();
		listModel.expandGroup(weekHeader.getKey(),records);
	}


	// Occurs when user clicks on the group header of a list item.
	// Either expands or collapses the selected date grouped range.
	private void dayHeaderClicked(ListEntryDayHeader dayHeader) {
		String groupKey = dayHeader.getKey();
		ListGroupDO group = listModel.getGroup(groupKey);
		if(group.isExpanded()) {
			listModel.collapseGroup(groupKey);
			groupCollapsed(groupKey);
		} else {
			expandDailyGroup(dayHeader);
			groupExpanded(groupKey);
		}
	}


	// Inserts the detail ListEntrys under the same daily group as the header.
	private void expandDailyGroup(ListEntryDayHeader dayHeader) {
		int year = dayHeader.getYear();
		int week = dayHeader.getWeek();
		int day = dayHeader.getWeekday();

		DataBase db = new DataBase(getActivity());
		// Day groups are queried by year, week number and weekday.
		List<TransactionDO> records = db.getRecords(year, week, day, getFilter());
		db.close();
		listModel.expandGroup(dayHeader.getKey(),records);
	}


	// Occurs when user clicks a transaction list item. Displays the selected item.
	private void transactionClicked(ListEntryDetailedRow detailedRow) {
		TransactionDO transaction = detailedRow.getTransactionDO();
		if (transaction.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			new ViewAccountBalanceSetDialog(getActivity(), transaction.getId()).show();
		} else {
			// The first visible position is kept so the list returns there on the next rebuild.
			// The account-balance dialog path keeps no position.
			scrollPosition = transactionsList.getFirstVisiblePosition();
			new TransactionDetailsDialog(getActivity(), transaction.getId()).show();
		}
	}


	// Retrieves the summary transaction information for all months available
	// and indexes each record to an individual view.
	private TransactionListModel createModelForGroupByMonth() {

		DataBase db = new DataBase(getActivity());
		List<SumByMonth> months = db.getSummaryMonthsInYear(-1, -1, getFilter());
		db.close();
		return new TransactionListModel(getActivity(), ListEntryConverter.convertMonths(months));
	}


	// Retrieves the summary transaction information for each week.
	// Then indexes each record to an individual view.
	private TransactionListModel createModelForGroupByWeek() {

		DataBase db = new DataBase(getActivity());
		List<SumByWeek> weeks = db.getSummaryByWeeks(getFilter());
		db.close();
		return new TransactionListModel(getActivity(), ListEntryConverter.convertWeeks(weeks));
	}


	// Retrieves the summary transaction information for each day.
	// Then indexes each record to an individual view.
	private TransactionListModel createModelForGroupByDay() {

		DataBase db = new DataBase(getActivity());
		List<SumByDay> days = db.getSummaryByDay(-1, -1, getFilter());
		db.close();
		return new TransactionListModel(getActivity(),ListEntryConverter.convertDays(days));
	}


	// Retrieves all transactions matching the filter and populates the 'Ungrouped' list.
	private TransactionListModel createModelForUngrouped() {

		DataBase db = new DataBase(getActivity());
		List<TransactionDO> records = db.getRecords(getFilter(), -1, false);
		db.close();
		TransactionListModel model = new TransactionListModel(getActivity());
		// Whether a filter is active is passed along because the filtered ungrouped list gets an
		// extra header item, which isTransactionListEmpty allows for.
		model.populateWithUngroupedTransactions(getFilter().hasFilterSettings(), records);
		return model;
	}


	// Returns the temporary filter if set, otherwise the active filter.
	private Filter getFilter() {
		// A non-null temporaryFilter replaces the active filter in every query, count and summary
		// of this fragment.
		if(temporaryFilter != null) {
			return temporaryFilter;
		}
		return FilterManager.getActiveFilter(getActivity());
	}

	private void groupExpanded(String groupKey){
		Set<String> expandedRows = SharedPreferencesManager.getStickyExpandedListRows(getActivity());
		// Preferences are written only when the key is new.
		if(!expandedRows.contains(groupKey)) {
			expandedRows.add(groupKey);
			SharedPreferencesManager.setStickyExpandedListRows(getActivity(), expandedRows);
		}
	}

	private void groupCollapsed(String groupKey){
		Set<String> expandedRows = SharedPreferencesManager.getStickyExpandedListRows(getActivity());
		// The set is written back even when the key was not stored.
		expandedRows.remove(groupKey);
		SharedPreferencesManager.setStickyExpandedListRows(getActivity(), expandedRows);
	}

	// When set, this filter is used instead of the active filter.
	public Filter temporaryFilter;


}
