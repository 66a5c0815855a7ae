/*
 * Shows the user's accounts in a list, with the total balance and, when enabled, a total pending
 * balance, and opens dialogs to add an account, edit a tapped one or transfer between accounts.
 * All refreshing happens in onResume: it recalculates stored balances at most once an hour,
 * creates the list adapter on first resume or reloads it from the database later, then rewrites
 * both totals. The ad request is built in onActivityCreated so that it exists before onResume
 * hands it to the adapter, and the adapter's ad view is paused, resumed and destroyed with the
 * fragment. The static instance is set on attach and cleared on detach, so other code can refresh
 * this screen only while hasActiveInstance holds.
 */
package com.raldavex.moneywise_free;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.accounts.AccountsAdapter;
import com.raldavex.moneywise_free.accounts.ManageAccountDialog;
import com.raldavex.moneywise_free.transfer.TransferDialog;
import com.raldavex.moneywise_free.util.AdUtil;
import com.raldavex.moneywise_free.util.CurrencyUtil;

public class AccountsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private TextView totalBalanceLabel;
	private TextView totalPendingBalanceLabel;
	private LinearLayout totalPendingBalanceRow;
	
	private ListView accountListView;
	
	private Button newAccountBtn;
	private Button transferBtn;
	
	private AdRequest adRequest;
	
	/**
	 * Used to avoid frequent recalculation of the balance of all accounts (see recalculateAccountBalancesIfNecessary())
	 */
	private long lastBalanceRefresh;
	private static final long REFRESH_BALANCE_INTERVAL_MILLIS = 1000 * 60 * 60 * 1; // 60 min * 60 sec * 1000 milli.s
	
	// Used as an accessible instance to refresh values in the rest of the app.
	public static AccountsFragment instance;
	
	/**
	 * True only between onAttach and onDetach and while the fragment is added to an activity.
	 */
	public static boolean hasActiveInstance() {
		return instance != null && instance.isAdded();
	}
	
	/** Retrieve reference to instance on attaching the fragment. **/
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instance = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Keeps this object, and with it lastBalanceRefresh and adRequest, across configuration
		// changes; the views are still inflated again each time.
		setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.accounts_fragment, container, false);
		
		accountListView = rootView.findViewById(R.id.balance_account_list);
		totalBalanceLabel = rootView.findViewById(R.id.total_balance);
		totalPendingBalanceLabel = rootView.findViewById(R.id.total_pending_balance);
		totalPendingBalanceRow = rootView.findViewById(R.id.total_pending_balance_row);
		
		newAccountBtn = rootView.findViewById(R.id.add_account_btn);
		transferBtn = rootView.findViewById(R.id.transfer_between_accounts_btn);
		
		accountListView.setOnItemClickListener(this);
		newAccountBtn.setOnClickListener(this);
		transferBtn.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When ads are off adRequest stays null and the adapter is built with null.
		if(AdUtil.showAd(getActivity()) && AdUtil.showAdInAccountsView()) {
			adRequest = AdUtil.getAdRequest(getActivity());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The adapter is only set in onResume and the list view only after onCreateView, so either
		// may be missing here.
		if (getListAdapter() != null && getListAdapter().getAdView() != null) {
			getListAdapter().getAdView().pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		recalculateAccountBalancesIfNecessary();
		
		// A transfer needs two accounts, so the button is hidden when there is only one.
		transferBtn.setVisibility(AccountManager.hasOnlyOneAccount(getActivity()) ? View.GONE : View.VISIBLE);
		
		// refresh the list items
		if(getListAdapter() == null) {
			// The first resume creates the adapter; later resumes reuse it, reloading from the
			// database and redrawing the rows.
			accountListView.setAdapter(new AccountsAdapter(getActivity(), adRequest));
		} else {
			AccountsAdapter listAdapter = getListAdapter();
			listAdapter.loadDataFromDB(getActivity());
			listAdapter.notifyDataSetChanged();
		}
		
		// One of the branches above has just set the adapter, so it is not null here.
		if(getListAdapter().getAdView() != null) {
			getListAdapter().getAdView().resume();
		}
		
		float totalBalance = AccountManager.getTotalBalance(getActivity());
		totalBalanceLabel.setText(CurrencyUtil.formatAmount(getActivity(), totalBalance, Preferences.getCurrency(getActivity())));
		// A negative total is drawn in the expense colour, zero or positive in black.
		totalBalanceLabel.setTextColor(getResources().getColor(totalBalance < 0 ? R.color.expense_btn_text : android.R.color.black));
		
		// The pending row is shown only while the end-of-month balance preference is on; otherwise
		// it is removed from layout.
		if(Preferences.isEndOfMonthBalanceEnabled(getActivity())) {
			totalPendingBalanceRow.setVisibility(View.VISIBLE);
			float totalPendingBalance = AccountManager.getTotalPendingBalance(getActivity());
			totalPendingBalanceLabel.setText(CurrencyUtil.formatAmount(getActivity(), totalPendingBalance, Preferences.getCurrency(getActivity())));
			totalPendingBalanceLabel.setTextColor(getResources().getColor(totalPendingBalance < 0 ? R.color.expense_btn_text : android.R.color.black));
		} else {
			totalPendingBalanceRow.setVisibility(View.GONE);
		}
		
		RegisterFragment.hideSoftKeyboardIfOpen();
	}
	
	/**
	 * Returns null before the view exists; the cast holds because only AccountsAdapter is ever set
	 * on this list.
	 */
	private AccountsAdapter getListAdapter() {
		if(accountListView == null) return null;
		return (AccountsAdapter) accountListView.getAdapter();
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
		if (getListAdapter() != null && getListAdapter().getAdView() != null) {
			getListAdapter().getAdView().destroy();
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
			case R.id.add_account_btn:
				// In the free app a new account is refused once the count reaches the limit; with
				// MAX_ACCOUNTS_IN_FREE at 2, a third add shows the limit message with "NUMBER"
				// replaced by "2".
				if(AppType.isFree(getContext()) && AccountManager.getAllAccounts(getActivity()).size() >= AppType.MAX_ACCOUNTS_IN_FREE) {
					String limitationsMsg = getString(R.string.limitations_accounts).replace("NUMBER", Integer.toString(AppType.MAX_ACCOUNTS_IN_FREE));
					AppType.showLimitationsDialog(getActivity(), limitationsMsg);
				} else {
					new ManageAccountDialog(getActivity()).show();
				}
				break;
			case R.id.transfer_between_accounts_btn:
				// Transfers open only when isPayd holds; otherwise the limitation dialog is shown.
				if(AppType.isPayd(getContext())) {
					new TransferDialog(getActivity(), -1).show();
				} else {
					AppType.showLimitationsDialog(getActivity(), getString(R.string.transfer_limitation));
				}
				break;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View listItem, int idx, long itemId) {
		try {
			// The row position is mapped to an account through AccountManager; if no account sits
			// at that index, the exception is logged and the list redrawn instead of opening the
			// dialog.
			int accountId = AccountManager.getAccountFromListIndex(getActivity(), idx).getId();
			new ManageAccountDialog(getActivity(), accountId)
					.show();
		} catch (IndexOutOfBoundsException e) {
			Log.w(MoneyWise.TAG, e.getMessage(), e);
			accountListView.invalidate();
		}
	}
	
	/**
	 * Checks if the account balances need to be recalculated, and if so, does so.
	 */
	private void recalculateAccountBalancesIfNecessary() {
		// lastBalanceRefresh starts at 0, so the first resume always recalculates; later resumes
		// do so only after more than an hour, e.g. two resumes 30 minutes apart recalculate once.
		if(System.currentTimeMillis() - lastBalanceRefresh > REFRESH_BALANCE_INTERVAL_MILLIS) {
			AccountManager.updateBalanceForAllAccounts(getActivity());
			lastBalanceRefresh = System.currentTimeMillis();
		}
	}
	
}
