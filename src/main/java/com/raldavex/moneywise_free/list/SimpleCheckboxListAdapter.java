/*
 * Adapts a list of transactions to checkbox rows showing date, description or category name, and
 * formatted amount, while tracking which transaction ids are checked. Every id starts checked;
 * toggling a row updates the set, setAllChecked resets it, and getCheckedTransactionIDs hands out
 * the live set. An empty list is shown as one message row, so the count, item and id methods each
 * handle emptiness separately.
 */
package com.raldavex.moneywise_free.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleCheckboxListAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private DateFormat dateFormatter;
	private List<TransactionDO> items;
	/**
	 * Holds ids rather than positions, so the check state follows the transaction and not the row
	 * view; duplicate ids collapse to one entry.
	 */
	private Set<Long> checkedTransactionsIdSet;

	public SimpleCheckboxListAdapter(Context ctx, List<TransactionDO> items) {
		this.ctx = ctx;
		this.items = items;
		this.inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dateFormatter = Preferences.dateFormat(ctx);

		// initialize all ids to checked
		checkedTransactionsIdSet = new HashSet<Long>();
		for (TransactionDO transaction : items) {
			checkedTransactionsIdSet.add(transaction.getId());
		}
	}

	@Override
	public int getCount() {
		// Reports one row for an empty list so the no-transactions message is shown.
		return items.isEmpty() ? 1 : items.size();
	}
	
	/**
	 * True when there are no transactions, even though getCount then returns 1.
	 */
	public boolean isItEmptyOrWhat() {
		return items.isEmpty();
	}

	public void setAllChecked(boolean checked) {
		// Clearing first means false unchecks every row; notifyDataSetChanged then redraws the
		// checkboxes to match.
		checkedTransactionsIdSet.clear();
		if (checked) {
			for (TransactionDO transaction : items) {
				checkedTransactionsIdSet.add(transaction.getId());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public TransactionDO getItem(int position) {
		return items.isEmpty() ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// -1 for the placeholder row; otherwise the transaction id that the check set is keyed by.
		return items.isEmpty() ? -1 : getItem(position).getId();
	}

	@Override
	public View getView(final int pos, View retval, ViewGroup parent) {
		if (items.isEmpty()) {
			return getEmptyListNotifier();
		}
		
		final TransactionDO item = getItem(pos);
		// Every call inflates a new row instead of reusing retval, so the listeners set below
		// never carry over from another position.
		retval = inflater.inflate(R.layout.simple_checkbox_list_row, parent,
				false);

		final CheckBox checkbox = (CheckBox) retval.findViewById(R.id.checkbox);
		TextView date = (TextView) retval.findViewById(R.id.date);
		TextView description = (TextView) retval.findViewById(R.id.transaction);
		TextView amount = (TextView) retval.findViewById(R.id.amount);

		// The listener is attached before the setChecked call below, so restoring the stored state
		// may fire it; it then re-adds the same id and leaves the set unchanged.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					checkedTransactionsIdSet.add(getItemId(pos));
				} else {
					checkedTransactionsIdSet.remove(getItemId(pos));
				}
			}
		});

		// make entire row clickable to select the checkbox
		retval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick toggles the checkbox and so runs the listener above.
				checkbox.performClick();
			}
		});

		checkbox.setChecked(checkedTransactionsIdSet.contains(getItemId(pos)));
		date.setText(dateFormatter.format(item.getDate()));
		// An empty description falls back to the transaction's category name.
		String fieldOneText = item.getDescription().length() > 0 ? item
				.getDescription() : CategoryManager.getCategoryName(ctx,
				item.getCategory());
		description.setText(fieldOneText);
		amount.setText(CurrencyUtil.formatAmount(ctx, item.getAmount(),
				item.getCurrency()));

		return retval;
	}
	
	private View getEmptyListNotifier() {
		TextView tv = new TextView(ctx);
		tv.setText(ctx.getString(R.string.no_transactions));
		tv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	public Set<Long> getCheckedTransactionIDs() {
		// Returns the adapter's own set, so later toggles show up in it.
		return checkedTransactionsIdSet;
	}

}
