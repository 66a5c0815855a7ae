/*
 * Asks for an account's opening balance and the date it applies to, and hands both to a
 * SetAccountBalanceCallback when OK is pressed. populateFields shows the currency and, when the
 * previous balance is positive, a message with that balance and its date; the date field starts at
 * today. The date is kept as text in the preference date format. setDateField writes it, and save
 * and the picker read it back through getDateFromFields, so both must use that same format.
 */
package com.raldavex.moneywise_free.accounts;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;

public class SetAccountBalanceDialog extends AppCompatDialog implements android.view.View.OnClickListener {
	private final NumberFormat NF;

	private EditText ingoingBalanceField;
	private EditText ingoingBalanceDateField;
	private TextView accountBalanceLastSetTo;
	private TextView currencyLabel;
	
	private Button okBtn;
	private Button cancelBtn;
	
	/**
	 * Previous opening values, used only to build the last-set message.
	 */
	private float ingoingBalance;
	private Date ingoingBalanceDate;
	
	private Context ctx = getContext();
	private SetAccountBalanceCallback callback;
	private DateFormat dateFormat;
	
	public SetAccountBalanceDialog(Context context, SetAccountBalanceCallback callback, float ingoingBalance, Date ingoingBalanceDate) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		this.callback = callback;
		this.ingoingBalance = ingoingBalance;
		this.ingoingBalanceDate = ingoingBalanceDate;
		NF = NumberFormat.getNumberInstance();
		NF.setMinimumFractionDigits(2);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.set_account_balance_dialog);
		setTitle(R.string.set_account_balance);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
		
		okBtn = findViewById(R.id.ok_btn);
		cancelBtn = findViewById(R.id.cancel_btn);
		accountBalanceLastSetTo = findViewById(R.id.account_balance_last_set_to);
		ingoingBalanceField = findViewById(R.id.ingoing_balance);
		currencyLabel = findViewById(R.id.currencyLabel);
		ingoingBalanceDateField = findViewById(R.id.ingoing_balance_date);
		
		ingoingBalanceDateField.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		populateFields();		
	}

	private void populateFields() {
		Currency currency = Preferences.getCurrency(ctx);
		ingoingBalanceField.setCompoundDrawablesWithIntrinsicBounds(CurrencyUtil.getCurrencyImage(ctx, currency.getCurrencyCode(), true), null, null, null);
		currencyLabel.setText(CurrencyUtil.getCurrencyLabel(currency.getCurrencyCode()));
		ingoingBalanceField.setHint(CurrencyUtil.formatAmountWithNoCurrency(ctx, 0f));
		// Only a positive previous balance produces the message; zero or negative values skip this
		// block.
		if (ingoingBalance > 0) {
			String amount = CurrencyUtil.formatAmount(ctx, ingoingBalance, currency);
			String date = Preferences.dateFormat(ctx).format(ingoingBalanceDate);
			// AMOUNT and DATE placeholders in the resource string are replaced with the formatted
			// values.
			String message = ctx.getString(R.string.account_balance_last_set_to).replace("AMOUNT", amount).replace("DATE", date);
			accountBalanceLastSetTo.setText(message);
			accountBalanceLastSetTo.setVisibility(View.VISIBLE);
		}
		// The date field always starts at today, not at the previous opening date.
		setDateField(new Date());
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ok_btn:
			// The callback runs before the dialog closes; ManageAccountDialog's callback writes
			// the transaction and redraws its balances.
			save();
			dismiss();
			break;
		case R.id.cancel_btn:
			dismiss();
			break;
		case R.id.ingoing_balance_date:
			// The picker opens on the date currently in the field; Calendar and DatePickerDialog
			// both use zero-based months, so the values pass straight across.
			Calendar cal = Calendar.getInstance();
			cal.setTime(getDateFromFields(ingoingBalanceDateField));
			DatePickerDialog dialog = new DatePickerDialog(
				    ctx, createDateSetListener(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				break;
		}
	}

	private void save() {
		float balance = CurrencyUtil.textToFloat(ctx, ingoingBalanceField.getText().toString());
		callback.accountBalanceSet(balance, getDateFromFields(ingoingBalanceDateField));
	}
	
	/**
	 * Text that can't be parsed falls back to the current date and time, so the callback and the
	 * picker always receive a date.
	 */
	private Date getDateFromFields(TextView dateView) {
		dateFormat = Preferences.dateFormat(ctx);
		Date date;
		try {
			date = dateFormat.parse(dateView.getText().toString());
		} catch (ParseException e) {
			date = new Date();
		}
		return date;
	}
	
	private DatePickerDialog.OnDateSetListener createDateSetListener() {
		return new DatePickerDialog.OnDateSetListener() {
		    @Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    	// GregorianCalendar also takes a zero-based month, so monthOfYear passes through
		    	// unchanged, and the time is set to midnight.
		    	GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		        setDateField(cal.getTime());
		    }
		};
	}
	
	private void setDateField(Date date) {
		dateFormat = Preferences.dateFormat(ctx);
		ingoingBalanceDateField.setText(dateFormat.format(date));
	}
}
