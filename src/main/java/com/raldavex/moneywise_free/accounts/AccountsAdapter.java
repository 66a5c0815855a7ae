/*
 * Feeds a list view with one row per account, showing name, balance, last transaction date and,
 * when enabled, the end-of-month balance. When an AdRequest is given, an extra final row holds an
 * ad. The account list comes from AccountManager; getItem returns null for the position just past
 * it, and getView uses that null to recognise the ad row.
 */
package com.raldavex.moneywise_free.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.util.Date;
import java.util.List;

public class AccountsAdapter extends BaseAdapter {
	private Context ctx;
    private AdView adView;
    private AdRequest adRequest;
	private List<AccountDO> accounts;

	public AccountsAdapter(Context ctx, AdRequest adRequest) {
		this.ctx = ctx;
        this.adRequest = adRequest;
		loadDataFromDB(ctx);
	}

    public void loadDataFromDB(Context ctx) {
        // Takes AccountManager's cached list, which reads the database only when its cache is null
        // or empty; the adapter holds that same list object.
        accounts = AccountManager.getAllAccounts(ctx);
    }

    public AdView getAdView() {
        return adView;
    }
	
	@Override
    public int getCount() {
    	// Example: three accounts give 3 rows without an ad request and 4 with one, position 3
    	// being the ad.
    	if(adRequest == null) return accounts.size(); // don't show ad
    	else return accounts.size() + 1; // add one row for the ads
    }

    @Override
    public AccountDO getItem(int position) {
    	// return null for the last row (which is the ad)
        return (position == accounts.size()) ? null : accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // No stable ids; every row reports -1.
        return -1;
    }

    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        AccountDO account = getItem(position);
        
        // last row is the ad
        if(account == null) {
        	LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		adView = (AdView)inflater.inflate(R.layout.ad_space_in_accounts_list, parent, false);
    		// A new ad view is inflated and loaded each time the last row is drawn, and the field
    		// keeps only the newest one for getAdView.
    		adView.loadAd(adRequest);
    		
        	return adView;
        }
        
        // not the last row, display the account
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused; every account row is inflated fresh, so the red
        // negative-balance colour never carries over to another row.
        View row = inflater.inflate(R.layout.accounts_list_row, parent, false);

        TextView accountName = row.findViewById(R.id.balance_account_name);
        TextView accountBalance = row.findViewById(R.id.balance_account_balance);
        TextView accountLastUpdated = row.findViewById(R.id.balance_account_last_updated);
        TextView accountPendingBalance = row.findViewById(R.id.balance_account_pending_balance);

        accountName.setText(account.getName());
        accountBalance.setText(CurrencyUtil.formatAmount(ctx, account.getBalance(), Preferences.getCurrency(ctx)));
        if(account.getBalance() < 0) accountBalance.setTextColor(ctx.getResources().getColor(R.color.expense_btn_text));

        Date lastTransactionDate = AccountManager.getLastTransactionDate(account.getId());
        String lastTransactionDateText = (lastTransactionDate == null) ? ctx.getString(R.string.no_transactions) :
                ctx.getString(R.string.last_transaction) + " " + Preferences.dateFormat(ctx).format(lastTransactionDate.getTime());
        accountLastUpdated.setText(lastTransactionDateText);

        if(Preferences.isEndOfMonthBalanceEnabled(ctx)) accountPendingBalance.setText(CurrencyUtil.formatAmount(ctx, account.getPendingBalance(), Preferences.getCurrency(ctx)));

        return row;
    }
   
}
