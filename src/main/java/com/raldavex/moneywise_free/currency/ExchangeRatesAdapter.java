/*
 * List adapter that shows each stored exchange rate as one line of text and opens
 * ManageExchangeRateDialog for a pair when its line is tapped. The data is loaded once in the
 * constructor through ExchangeRateManager.getAll, which also reloads the manager's cached rates.
 * An empty list is shown as a single notice row.
 */
package com.raldavex.moneywise_free.currency;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.util.Util;

import java.util.List;

public class ExchangeRatesAdapter extends BaseAdapter {

	private static final String EQUALS = " = ";

	private static final String SPACE = " ";

	private Context activity;

	private List<ExchangeRate> exchangeRates;

	private OnListUpdatedListener callback;

	public ExchangeRatesAdapter(Context context, OnListUpdatedListener callback) {
		
		activity = context;

		this.callback = callback;

		// The list is loaded only here; the adapter doesn't reload it by itself.
		exchangeRates = ExchangeRateManager.getAll(context);
	}

	public int getCount() {
		// Reports one row when the list is empty, so that getView can show the notice.
		return (exchangeRates.isEmpty()) ? 1 : exchangeRates.size();
	}
	
	public Object getItem(int pos){
		return exchangeRates.get(pos);
	}
	
	public long getItemId(int pos) {
	    return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// While the list is empty, every position maps to the notice.
		if(exchangeRates.isEmpty()) {
			return getEmptyListNotifier();
		}

		ExchangeRate exchangeRate = exchangeRates.get(position);

		StringBuilder sb = new StringBuilder();
		sb.append(exchangeRate.getFromAmount());
		sb.append(SPACE);
		sb.append(exchangeRate.getFromCurrency());
		sb.append(EQUALS);
		// toAmount passes through Util.format with 4 as its second argument.
		sb.append(Util.format(exchangeRate.getToAmount(), 4));
		sb.append(SPACE);
		sb.append(exchangeRate.getToCurrency());

		TextView tv = new TextView(activity);
		tv.setText(sb.toString());
		// The pair is captured for each row, so a tap opens the dialog for that row's rate.
		tv.setOnClickListener(itemClicked(exchangeRate.getFromCurrency(), exchangeRate.getToCurrency()));

		return tv;
	}

	private View getEmptyListNotifier() {

		TextView tv = new TextView(activity);

		tv.setText(activity.getString(R.string.exchange_rates_empty));
		tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return tv;
	}

	private View.OnClickListener itemClicked(final String fromCurrency, final String toCurrency) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The adapter's callback is handed on to the dialog.
				new ManageExchangeRateDialog(activity, fromCurrency, toCurrency, callback).show();
			}
		};
	}

}
