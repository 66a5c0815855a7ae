package com.raldavex.moneywise_free.budget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raldavex.moneywise_free.BudgetFragment;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.BudgetDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rows of the budget list: one BudgetView per budget valid at the viewed date,
 * plus an ad row at the end when an ad request is given.
 */
public class BudgetListAdapter extends BaseAdapter {
	private Context ctx;
	private Calendar budgetViewDate;
	private AdView adView;
	private AdRequest adRequest;
	private List<BudgetItem> items;
	private int defaultTextColor;

	public BudgetListAdapter(Context ctx, Calendar budgetViewDate, AdRequest adRequest) {
		this.ctx = ctx;
		this.budgetViewDate = budgetViewDate;
		this.adRequest = adRequest;
		this.defaultTextColor = resolveDefaultTextColor(ctx);
		loadDataFromDB();
	}

	private void loadDataFromDB() {
		BudgetDB db = new BudgetDB(ctx);
		List<BudgetDO> budgets = db.getAllBudgets(budgetViewDate.getTime());
		db.close();

		BudgetManager budgetManager = new BudgetManager(ctx);
		items = new ArrayList<BudgetItem>();
		for (BudgetDO bdo : budgets) {
			BudgetItem item = budgetManager.getBudgetItem(bdo.getBudgetId(), budgetViewDate);
			if (item != null) {
				items.add(item);
			}
		}
	}

	private static int resolveDefaultTextColor(Context ctx) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	public AdView getAdView() {
		return adView;
	}

	public List<BudgetItem> getAllItems() {
		return items;
	}

	@Override
	public int getCount() {
		if (adRequest == null) return items.size(); // don't show ad
		else return items.size() + 1; // add one row for the ads
	}

	@Override
	public BudgetItem getItem(int position) {
		// return null for the last row (which is the ad)
		return (position == items.size()) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		BudgetItem item = getItem(position);
		return item == null ? -1 : item.getBudgetId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BudgetItem item = getItem(position);

		// last row is the ad
		if (item == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			adView = (AdView) inflater.inflate(R.layout.ad_space_in_accounts_list, parent, false);
			adView.loadAd(adRequest);

			return adView;
		}

		BudgetView row = new BudgetView(ctx, budgetViewDate, defaultTextColor);
		row.setModel(item);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BudgetOverviewDialog(ctx, item.getBudgetId(), budgetViewDate, createOnBudgetModifiedListener()).show();
			}
		});
		return row;
	}

	private OnBudgetModifiedListener createOnBudgetModifiedListener() {
		return new OnBudgetModifiedListener() {
			@Override
			public void onChanged() {
				refreshBudgetTab();
			}

			@Override
			public void onDeleted() {
				refreshBudgetTab();
			}
		};
	}

	private static void refreshBudgetTab() {
		if (BudgetFragment.hasActiveInstance()) {
			BudgetFragment.instance.onResume();
		}
	}
}
