/*
 * Shows budget items for a chosen week or month, with totals spent and left converted to the
 * default currency. budgetViewDate marks the browsed period; the previous and next buttons move it
 * by one week or one month, and the period type is chosen in a dialog and stored as a sticky
 * preference. updatePeriodBrowser is the central refresh: it relabels the period button, builds a
 * new list adapter and recomputes the totals, and onResume rebuilds the list and totals as well.
 * The browsed date goes into saved instance state and is restored in onActivityCreated, while the
 * static instance and the ad view handling follow the same lifecycle pattern as the accounts
 * screen.
 */
package com.raldavex.moneywise_free;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise_free.budget.BudgetItem;
import com.raldavex.moneywise_free.budget.BudgetListAdapter;
import com.raldavex.moneywise_free.budget.BudgetSettingsDialog;
import com.raldavex.moneywise_free.budget.OnBudgetModifiedListener;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.util.AdUtil;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.Calendar;
import java.util.Currency;
import java.util.List;

public class BudgetFragment extends BaseFragment implements View.OnClickListener {
	
	private TextView totalSpentLabel;
	private TextView totalLeftLabel;
	
	private Button addBudgetBtn;
	private ImageView previousPeriodImg;
	private ImageView nextPeriodImg;
	private Button budgetViewPeriodBtn;
	/**
	 * Bundle key under which budgetViewDate is saved and restored.
	 */
	private static final String BUDGET_DATE_KEY = "budgetDate";
	
	private ListView budgetList;
	private BudgetListAdapter budgetListAdapter;
	/**
	 * Any day within the period shown; the labels and the adapter derive the week or month from
	 * it.
	 */
	private Calendar budgetViewDate;
	/**
	 * Holds VIEW_PERIOD_WEEK or VIEW_PERIOD_MONTH, which also serve as radio indexes in the period
	 * dialog.
	 */
	private int budgetViewPeriod;
	private static final int VIEW_PERIOD_WEEK = 0;
	private static final int VIEW_PERIOD_MONTH = 1;
	
	private AdRequest adRequest;
	
	// Used as an accessible instance to refresh values in the rest of the app.
	public static BudgetFragment instance;
	
	public static boolean hasActiveInstance() {
		return instance != null && instance.isAdded();
	}
	
	/**
	 * Starts at the current date so the fragment has a period before any saved state is restored.
	 */
	public BudgetFragment() {
		budgetViewDate = Calendar.getInstance();
	}
	
	/** Retrieve reference to instance on attaching the fragment. **/
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instance = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.budget_fragment, container, false);
		
		budgetViewPeriodBtn = rootView.findViewById(R.id.budget_view_period);
		previousPeriodImg = rootView.findViewById(R.id.graph_previous);
		nextPeriodImg = rootView.findViewById(R.id.graph_next);
		
		budgetList = rootView.findViewById(R.id.budget_list);
		totalSpentLabel = rootView.findViewById(R.id.total_spent);
		totalLeftLabel = rootView.findViewById(R.id.total_left);
		addBudgetBtn = rootView.findViewById(R.id.add_budget_btn);
		
		addBudgetBtn.setOnClickListener(addBtnClickListener());
		previousPeriodImg.setOnClickListener(this);
		nextPeriodImg.setOnClickListener(this);
		budgetViewPeriodBtn.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Without a saved date the current value is kept, which for a retained instance is the
		// date last browsed.
		if (savedInstanceState != null && savedInstanceState.containsKey(BUDGET_DATE_KEY)) {
			budgetViewDate = (Calendar) savedInstanceState.getSerializable(BUDGET_DATE_KEY);
		}
		
		// Reset to null explicitly so a retained instance does not keep an earlier request once
		// ads are off.
		if(AdUtil.showAd(getActivity()) && AdUtil.showAdInBudgetView()) {
			adRequest = AdUtil.getAdRequest(getActivity());
		} else {
			adRequest = null;
		}
		
		// retrieve view period preference
		budgetViewPeriod = SharedPreferencesManager.getStickyBudgetViewPeriod(getActivity());
		
		// Needs budgetViewPeriod, so it runs only after the preference has been read.
		updatePeriodBrowser();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (budgetListAdapter != null && budgetListAdapter.getAdView() != null) {
			budgetListAdapter.getAdView().pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list must be rebuilt first, because updateBudgetTotal reads its items from the
		// list's adapter.
		updateBudgetList();
		updateBudgetTotal();
		RegisterFragment.hideSoftKeyboardIfOpen();
		if (budgetListAdapter != null && budgetListAdapter.getAdView() != null) {
			budgetListAdapter.getAdView().resume();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		instance = null;
	}
	
	/** Dispose of ad view when the fragment is destroyed. **/
	@Override 
	public void onDestroy() {
		super.onDestroy();
		if (budgetListAdapter != null && budgetListAdapter.getAdView() != null) {
			budgetListAdapter.getAdView().destroy();
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
			case R.id.budget_view_period:
				showSelectBudgetViewPeriodDialog();
				break;
			case R.id.graph_previous:
				// Any period other than week steps by month, e.g. 15 March becomes 15 February; in
				// week mode the date moves seven days back.
				if(budgetViewPeriod != VIEW_PERIOD_WEEK) {
					budgetViewDate.add(Calendar.MONTH, -1);
				} else {
					budgetViewDate.add(Calendar.WEEK_OF_YEAR, -1);
				}
				break;
			case R.id.graph_next:
				if(budgetViewPeriod != VIEW_PERIOD_WEEK) {
					budgetViewDate.add(Calendar.MONTH, 1);
				} else {
					budgetViewDate.add(Calendar.WEEK_OF_YEAR, 1);
				}
				break;
			// Even for an unknown source updatePeriodBrowser still runs after the switch.
			default: Log.w(MoneyWise.TAG, "Illegal graph click source: " + view.toString());
		}
		updatePeriodBrowser();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Calendar is Serializable, so the whole object is stored as is.
		savedInstanceState.putSerializable(BUDGET_DATE_KEY, budgetViewDate);
	}
	
	public void updateBudgetList() {
		if(getActivity() == null) {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: updateBudgetList");
			return;
		}
		// A new adapter is built on every call and replaces budgetListAdapter, so the pause,
		// resume and destroy calls reach the latest ad view.
		budgetListAdapter = new BudgetListAdapter( getActivity(), budgetViewDate, adRequest);
		budgetList.setAdapter(budgetListAdapter);
	}
	
	protected void updatePeriodBrowser() {
		if(getActivity() == null) {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: updatePeriodBrowser");
			return;
		}
		switch(budgetViewPeriod) {
			case VIEW_PERIOD_WEEK:
				// The week label joins the first and last day of the week containing
				// budgetViewDate, formatted with the user's date format.
				String dateFromStr = Preferences.dateFormat(getActivity()).format(DateUtil.getFirstDayOfWeek(getActivity(), budgetViewDate));
				String dateToStr = Preferences.dateFormat(getActivity()).format(DateUtil.getLastDayOfWeek(getActivity(), budgetViewDate));
				budgetViewPeriodBtn.setText(dateFromStr + " " + getString(R.string.to) + " " + dateToStr);
				break;
			case VIEW_PERIOD_MONTH:
				String month = DateUtil.getMonthName(getActivity(), budgetViewDate.get(Calendar.MONTH));
				int year = budgetViewDate.get(Calendar.YEAR);
				budgetViewPeriodBtn.setText(month + " " + year);
				break;
			// An unknown period leaves the label unchanged, but the list and totals below are
			// still refreshed.
			default: Log.w(MoneyWise.TAG, "Illegal budgetViewPeriod: " + budgetViewPeriod);
		}
	
		updateBudgetList();
		updateBudgetTotal();
	}
	
	/**
	 * Calculates total spent and total left on the budget.
	 * Totals are displayed underneath the budget list.
	 */
	private void updateBudgetTotal() {
		// Expects an adapter already on the list, as set by updateBudgetList. Every item is
		// converted to the default currency, but only items flagged for the budget total are
		// added.
		List<BudgetItem> budgetItemList = ((BudgetListAdapter) budgetList.getAdapter()).getAllItems();
		Currency defaultCurrency = Preferences.getCurrency(getActivity());
		float totalSpent = 0.0f;
		float totalLeft = 0.0f;
		for (BudgetItem item : budgetItemList) {
			float amountSpentDefaultCurr = ExchangeRateManager.convert(getActivity(), item.getLoggedAmount(), item.getCurrencyCode(), defaultCurrency.getCurrencyCode());
			float amountLeftDefaultCurr = ExchangeRateManager.convert(getActivity(), item.calculateAmountLeft(), item.getCurrencyCode(), defaultCurrency.getCurrencyCode());
			if(item.isIncludeInBudgetTotal()) {
				totalSpent += amountSpentDefaultCurr;
				totalLeft += amountLeftDefaultCurr;
			}
		}
		// Spent is shown as an absolute value, so a summed -120 displays as 120, while left keeps
		// its sign.
		totalSpentLabel.setText(getString(R.string.total_spent).replace("AMOUNT", CurrencyUtil.formatAmount(getActivity(), Math.abs(totalSpent), defaultCurrency)));
		totalLeftLabel.setText(getString(R.string.total_left).replace("AMOUNT", CurrencyUtil.formatAmount(getActivity(), totalLeft, defaultCurrency)));
	}
	
	/**
	 * Listener for the add budget button. In the free app the limitations dialog is shown
	 * once the maximum number of budget items is reached, otherwise the budget settings dialog opens.
	 */
	private View.OnClickListener addBtnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				// The item count is taken as the list view's child count minus one. In the free
				// app a count equal to MAX_BUDGET_ITEMS_IN_FREE (4) shows the limit message, a
				// higher count shows a different message, and both replace "NUMBER" with 4.
				int budgetListSize = budgetList.getChildCount()-1;
				if(AppType.isFree(getContext()) && budgetListSize == AppType.MAX_BUDGET_ITEMS_IN_FREE) {
					AppType.showLimitationsDialog(getActivity(), getString(R.string.limitations_budget).replace("NUMBER", String.valueOf(AppType.MAX_BUDGET_ITEMS_IN_FREE)));
				} else if(AppType.isFree(getContext()) && budgetListSize > AppType.MAX_BUDGET_ITEMS_IN_FREE) {
					String limitationsBugMsg = getString(R.string.limitations_budget_bug).replaceAll("NUMBER", String.valueOf(AppType.MAX_BUDGET_ITEMS_IN_FREE));
					AppType.showLimitationsDialog(getActivity(), limitationsBugMsg);
				} else {
					// After a budget is deleted or changed, onResume is called to rebuild the list
					// and totals.
					OnBudgetModifiedListener budgetListener = new OnBudgetModifiedListener() {
						@Override
						public void onDeleted() {
							onResume();
						}
						@Override
						public void onChanged() {
							onResume();
						}
					};
					new BudgetSettingsDialog(getActivity(), budgetListener).show();
				}
			}
		};
	}
	
	/**
	 * Launches a dialog to set whether this Budget shows entries for weeks or months
	 */
	private void showSelectBudgetViewPeriodDialog() {
		final CharSequence[] items = getResources().getStringArray(R.array.budget_view_period);
		
		AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(getActivity());
		AlertBuilder.setTitle(R.string.select_view_period);
		// The current budgetViewPeriod preselects the matching radio button.
		AlertBuilder.setSingleChoiceItems(items, budgetViewPeriod, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichRadioBtn) {
				// The chosen index is stored before mapping: 0 means week and any other index
				// month.
				SharedPreferencesManager.setStickyBudgetViewPeriod(getActivity(), whichRadioBtn);
				switch(whichRadioBtn) {
					case VIEW_PERIOD_WEEK:
						budgetViewPeriod = VIEW_PERIOD_WEEK;
						break;
					default: // month
						budgetViewPeriod = VIEW_PERIOD_MONTH;
						// reset day of month to current
						budgetViewDate.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						break;
				}
				updatePeriodBrowser();
				dialog.dismiss();
			}
		});

		// The reset button is the dialog's custom view; its listener is attached after create()
		// because it needs the dialog reference to cancel it.
		Button resetDateBtn = new Button(getActivity());
		resetDateBtn.setText(R.string.reset_date);
		AlertBuilder.setView(resetDateBtn);
		
		final AlertDialog dialog = AlertBuilder.create();
		resetDateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Replaces the browsed date with a fresh Calendar for now and refreshes before
				// closing the dialog.
				budgetViewDate = Calendar.getInstance();
				updatePeriodBrowser();
				dialog.cancel();
			}
		});
		
		dialog.show();
	}
	
}
