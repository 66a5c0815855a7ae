/*
 * Fills a TableLayout with read-only transaction rows. It reuses the checkbox row layout with the
 * checkbox hidden, and shows a no-transactions message when the list is empty.
 */
package com.raldavex.moneywise_free.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.text.DateFormat;
import java.util.List;

public class SimpleListHelper {

	private Context ctx;
	private LayoutInflater inflater;
	private DateFormat dateFormatter;

	public SimpleListHelper(Context ctx) {
		this.ctx = ctx;
		this.inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dateFormatter = Preferences.dateFormat(ctx);
	}

	public void populateLinearLayout(TableLayout list,
			List<TransactionDO> transactions) {
		// Clearing first makes repeated calls replace the previous rows instead of appending to
		// them.
		list.removeAllViews();

		if (transactions.size() == 0) {
			list.addView(getEmptyListNotifier());
			return;
		}

		for (TransactionDO item : transactions) {
			// Inflated with the table as parent but not attached, so the layout params come from
			// the table; addView below attaches it.
			View retval = inflater.inflate(R.layout.simple_checkbox_list_row,
					list, false);
			TextView date = (TextView) retval.findViewById(R.id.date);
			TextView description = (TextView) retval
					.findViewById(R.id.transaction);
			TextView amount = (TextView) retval.findViewById(R.id.amount);

			date.setText(dateFormatter.format(item.getDate()));
			// An empty description falls back to the transaction's category name.
			String fieldOneText = item.getDescription().length() > 0 ? item
					.getDescription() : CategoryManager.getCategoryName(ctx,
					item.getCategory());
			description.setText(fieldOneText);
			amount.setText(CurrencyUtil.formatAmount(ctx, item.getAmount(),
					item.getCurrency()));

			retval.findViewById(R.id.checkbox).setVisibility(View.GONE); // no checkbox in this list
			list.addView(retval);
		}
	}

	private View getEmptyListNotifier() {
		TextView tv = new TextView(ctx);
		tv.setText(ctx.getString(R.string.no_transactions));
		tv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return tv;
	}

}
