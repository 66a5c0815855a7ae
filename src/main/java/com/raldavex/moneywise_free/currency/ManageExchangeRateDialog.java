/*
 * Adds, edits or deletes one exchange rate between two currencies and reports each change to an
 * OnListUpdatedListener supplied by the caller. The four-argument constructor opens an existing
 * pair for editing and locks its currency spinners. The two-argument constructor starts a blank
 * entry and hides the delete and history buttons. onCreate looks up and wires the views and then
 * calls populate(), so the view fields are null until the dialog is created. Save checks the
 * selection, the date and the reverse pair before writing through ExchangeRateDB, and both save
 * and delete fire the callback and then dismiss.
 */
package com.raldavex.moneywise_free.currency;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.ExchangeRateDB;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ManageExchangeRateDialog
		extends AppCompatDialog
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private Spinner fromAmountSpinner;
	private Spinner fromCurrencySpinner;
	private EditText toAmountField;
	private Spinner toCurrencySpinner;
	private TextView currencyLabel;
	private EditText dateField;
	private Button showHistoryBtn;
	private Button okBtn;
	private Button deleteBtn;
	private Button cancelBtn;

	/**
	 * Only the edit constructor sets these. In add mode they stay null, and the spinner selections
	 * are read instead.
	 */
	private String fromCurrency;
	private String toCurrency;
	/**
	 * True only with the four-argument constructor. It locks the currency spinners, loads the
	 * stored rate and makes updateCurrencyLabel use the pair fields.
	 */
	private boolean isEdit;
	private OnListUpdatedListener callback;
	private Context ctx;

	public ManageExchangeRateDialog(Context context, String fromCurrency,
                                    String toCurrency, OnListUpdatedListener callback) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		this.ctx = super.getContext();
		this.callback = callback;
		this.fromCurrency = fromCurrency;
		this.toCurrency = toCurrency;
		isEdit = true;
	}

	public ManageExchangeRateDialog(Context context, OnListUpdatedListener callback) {
		super(context);
		ctx = context;
		this.callback = callback;
		isEdit = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.exchange_rate_edit_dialog);
		this.setTitle(R.string.exchange_rate);
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
		this.setCancelable(true);

		dateField = (EditText)findViewById(R.id.date_field);
		fromAmountSpinner = (Spinner)findViewById(R.id.from_amount);
		fromCurrencySpinner = (Spinner)findViewById(R.id.from_currency);
		toAmountField = (EditText)findViewById(R.id.to_amount);
		toCurrencySpinner = (Spinner)findViewById(R.id.to_currency);
		currencyLabel = (TextView)findViewById(R.id.currency_label);
		showHistoryBtn = (Button)findViewById(R.id.show_history_btn);
		okBtn = (Button)findViewById(R.id.save_btn);
		deleteBtn = (Button)findViewById(R.id.delete_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);

        fromAmountSpinner.setOnItemSelectedListener(this);
		fromCurrencySpinner.setOnItemSelectedListener(this);
		toCurrencySpinner.setOnItemSelectedListener(this);

		// Hardware key presses refresh the label. Returning false leaves the key for the field to
		// handle as usual.
		toAmountField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				updateCurrencyLabel();
				return false;
			}
		});
		// soft keyboards send no key events: the text's changes refresh the label
		toAmountField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { updateCurrencyLabel(); }
		});

		dateField.setOnClickListener(this);
		showHistoryBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		if (isEdit) {
			fromCurrencySpinner.setEnabled(false);
			toCurrencySpinner.setEnabled(false);
		} else {
			deleteBtn.setVisibility(View.GONE);
			showHistoryBtn.setVisibility(View.GONE);
		}

		// Must run after the views are looked up and the edit-mode layout is applied, since it
		// writes into those fields.
		populate();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.date_field:
				showDatePicker();
				break;
			case R.id.show_history_btn:
				showHistory();
				break;
			case R.id.save_btn:
				// In the free app type a limitations notice is shown instead, and nothing is
				// written.
				if (AppType.isFree(ctx)) {
					AppType.showLimitationsDialog(ctx, ctx.getString(R.string.exchange_rates_limitation));
				} else {
					save();
				}
				break;
			case R.id.delete_btn:
				delete();
				break;
			case R.id.cancel_btn:
				dismiss();
				break;
			default: break;
		}
	}

	/**
	 * Counts stored records using the pair fields, so the result is meaningful only in edit mode.
	 */
	private int getNumberOfRecords() {
		ExchangeRateDB db = new ExchangeRateDB(ctx);
		int numberOfRecords = db.getNumberOfRecords(fromCurrency, toCurrency);
		db.close();
		return numberOfRecords;
	}

	private void showHistory() {
		// Wraps the caller's callback. If the history dialog leaves no record for the pair, this
		// dialog is cancelled as well, and then the change is forwarded.
		OnListUpdatedListener listener = new OnListUpdatedListener() {
			@Override
			public void onUpdated(ExchangeRateKey key, Date date) {
				int numberOfRecords = getNumberOfRecords();
				if (numberOfRecords == 0) {
					cancel();
				}
				callback.onUpdated(key, date);
			}
		};
		ExchangeRateHistoryDialog dialog = new ExchangeRateHistoryDialog(ctx,
				fromCurrency, toCurrency, listener);
		dialog.show();
	}

	private void showDatePicker() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker and GregorianCalendar both number months from zero, so monthOfYear
				// passes through unchanged; for example, 2 is March.
				GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
				dateField.setText(Preferences.dateFormat(ctx).format(calendar.getTime()));
			}
		};

		Calendar calendar = Calendar.getInstance();
		// The picker opens on the date currently in the field, or on today if that text does not
		// parse.
		calendar.setTime(getDate());
		new DatePickerDialog(ctx, listener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
	}

	private boolean isValid() {
		String fromCurrency = (String)fromCurrencySpinner.getSelectedItem();
		String toCurrency = (String)toCurrencySpinner.getSelectedItem();

		// Position 0 is the choose prompt that populateCurrency inserts, so it means no currency
		// has been picked.
		if (fromCurrencySpinner.getSelectedItemPosition() == 0 ||
				toCurrencySpinner.getSelectedItemPosition() == 0) {
			Toast toast = Toast.makeText(ctx, R.string.set_currency_alert, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		// Builds today at 23:59:59, so any time on today's date passes and only later days are
		// refused.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		long calMax = calendar.getTimeInMillis();
		if (getDate().getTime() > calMax) {
			Toast toast = Toast.makeText(ctx, R.string.no_future_date_alert, Toast.LENGTH_LONG);
			toast.show();
			return false;
		}

		// Looks up the reverse pair, to-currency to from-currency. If such a record exists, the
		// save is refused, so this dialog won't store the same two currencies in both directions.
		ExchangeRateDB db = new ExchangeRateDB(ctx);
		int numberOfRecords = db.getNumberOfRecords(toCurrency, fromCurrency);
		db.close();

		if (numberOfRecords > 0) {
			String message = ctx.getString(R.string.two_currency_pairs_error);
			// The placeholders are filled with the reversed pair, which names the direction that
			// is already stored.
			message = message.replaceAll("FROM_CURRENCY", toCurrency);
			message = message.replaceAll("TO_CURRENCY", fromCurrency);
			Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
			toast.show();
			return false;
		}

		return true;
	}

	private void save() {
		if (!isValid()) {
			return;
		}

		ExchangeRateDB db = new ExchangeRateDB(ctx);
		ExchangeRate rate = getValuesFromDialog();
		// The rate is stored with the date from the field, and the callback then receives the same
		// pair and date.
		db.saveOrUpdate(rate);
		db.close();
		callback.onUpdated(
				new ExchangeRateKey(rate.getFromCurrency(), rate.getToCurrency()),
				getDate());
		dismiss();
	}

	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String message = ctx.getString(R.string.delete_currency_confirmation);
		// Uses the pair fields, which are set only in edit mode, the only mode in which the delete
		// button is visible.
		builder.setMessage(message.replace("NAME", fromCurrency + " - " + toCurrency));
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the currencies of the rebuilt rate are used for deletion. Unlike save, the
				// callback here receives a null date.
				ExchangeRate rate = getValuesFromDialog();
				ExchangeRateDB db = new ExchangeRateDB(ctx);
				db.delete(rate.getFromCurrency(), rate.getToCurrency());
				db.close();
				callback.onUpdated(
						new ExchangeRateKey(fromCurrency, toCurrency), null);
				dismiss();
			}
		});
		builder.show();
	}

	private void populate() {
		if (isEdit) {
			// In edit mode the stored rate is loaded, and its from-amount is mapped back to a
			// spinner position.
			ExchangeRate rate = ExchangeRateManager.get(ctx, fromCurrency, toCurrency);
			fromAmountSpinner.setSelection(getFromAmountPosition(rate.getFromAmount()));
			toAmountField.setText(Util.format(rate.getToAmount(), 4));
		}
		populateCurrency(fromCurrencySpinner, fromCurrency);
		populateCurrency(toCurrencySpinner, toCurrency);
		updateCurrencyLabel();
		// The date always starts as today, even when editing, so a save records the rate under the
		// current date unless the user picks another.
		dateField.setText(Preferences.dateFormat(ctx).format(new Date()));
	}

	private void updateCurrencyLabel() {
		// In add mode the label stays hidden until both currencies are chosen, while edit mode
		// reads the locked pair from the fields. For example, amount 100, currencies A and B, and
		// field text 1.5 give "100 A = 1.5 B".
		if (!isEdit && (fromCurrencySpinner.getSelectedItemPosition() == 0 ||
				toCurrencySpinner.getSelectedItemPosition() == 0)) {
			currencyLabel.setVisibility(View.GONE);
		} else {
			currencyLabel.setVisibility(View.VISIBLE);
			String fromCurrency, toCurrency;
			if (isEdit) {
				fromCurrency = this.fromCurrency;
				toCurrency = this.toCurrency;
			} else {
				fromCurrency = (String)fromCurrencySpinner.getSelectedItem();
				toCurrency = (String)toCurrencySpinner.getSelectedItem();
			}
			String label = fromAmountSpinner.getSelectedItem() + " " + fromCurrency + " = " +
					getToAmountAsStr() + " " + toCurrency;
			currencyLabel.setText(label);
		}
	}

	private void populateCurrency(Spinner spinner, String currency) {
		String[] currencyArray = ctx.getResources().getStringArray(R.array.currencies);

		List<String> arrayList = new ArrayList<>();
		// The prompt at index 0 shifts every currency down by one, which is why a match at i
		// selects i + 1 and position 0 means unset.
		arrayList.add(ctx.getString(R.string.choose));
		arrayList.addAll(Arrays.asList(currencyArray));

		ArrayAdapter<String> adapter = new ArrayAdapter<>
				(ctx, android.R.layout.simple_spinner_item, arrayList);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		spinner.setAdapter(adapter);

		if (currency == null) {
			spinner.setSelection(0);
		} else {
			// The loop does not stop at a match, so with duplicate entries the last one wins. A
			// code that is not in the array leaves the selection unchanged.
			for (int i = 0; i < currencyArray.length; i++) {
				if (currencyArray[i].equals(currency)) {
					spinner.setSelection(i + 1);
				}
			}
		}
	}

	private ExchangeRate getValuesFromDialog() {
		String[] fromAmounts = ctx.getResources().getStringArray(R.array.exchange_rate_amounts);
		// The spinner position indexes the amounts array directly, so both must list their entries
		// in the same order. getFromAmountPosition assumes that order is 1, 10, 100, 1000.
		int fromAmount = Integer.parseInt(
				fromAmounts[fromAmountSpinner.getSelectedItemPosition()]);
		String fromCurrency = (String)fromCurrencySpinner.getSelectedItem();
		// Goes through getToAmountAsStr, so an empty or zero entry is saved as 1.
		float toAmount = CurrencyUtil.textToFloat(ctx, getToAmountAsStr());
		String toCurrency = (String)toCurrencySpinner.getSelectedItem();
		return new ExchangeRate(fromAmount, fromCurrency, toAmount, toCurrency, getDate());
	}

	/**
	 * When parsing fails, the stack trace is printed and the current date is returned, so callers
	 * get a date either way.
	 */
	private Date getDate() {
		try {
			return Preferences.dateFormat(ctx).parse(dateField.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
	}

	private String getToAmountAsStr() {
		String value = toAmountField.getText().toString();

		// These common zero and bare-separator forms become 1; for example, "0," gives "1", while
		// "0.5" is kept as typed.
		if (value.length() == 0 || value.equals("0")
				|| value.equals("0.") || value.equals("0,")
				|| value.equals(".") || value.equals(",")) {
			value = "1";
		}

		return value;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		updateCurrencyLabel();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Inverse of the amounts order. Any value other than 1, 10, 100 or 1000 falls back to position
	 * 0.
	 */
	private int getFromAmountPosition(int fromAmount) {
		int position = 0;
		switch (fromAmount) {
			case 1:
				position = 0;
				break;
			case 10:
				position = 1;
				break;
			case 100:
				position = 2;
				break;
			case 1000:
				position = 3;
				break;
		}
		return position;
	}

}
