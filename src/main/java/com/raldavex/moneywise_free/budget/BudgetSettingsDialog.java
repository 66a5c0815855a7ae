/*
 * Shows a dialog for adding a new budget or editing a stored one, and writes the result to the
 * budget and filter databases. onCreate finds the widgets, registers this object as their listener
 * and calls populateDialog, which fills them from the stored BudgetDO or from preference defaults.
 * The listener methods keep the amount label, currency icon, exchange-rate warning and the
 * period-specific rows in step with the spinners and checkboxes. Saving runs isValid, may show an
 * empty-filter alert, then saveHelper stores the filter and the budget, calls the callback and
 * dismisses. The fields filter, filterId and firstDateInBiweeklySpinnerIsOddWeek are shared across
 * these steps, so the populate order matters.
 */
package com.raldavex.moneywise_free.budget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.BudgetDB;
import com.raldavex.moneywise_free.db.FilterDB;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterDialog;
import com.raldavex.moneywise_free.filter.FilterMode;
import com.raldavex.moneywise_free.filter.OnFilterUpdatedListener;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;
import com.raldavex.moneywise_free.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One instance handles every click, spinner selection and checkbox change in the dialog, and tells
 * them apart by the view id.
 */
public class BudgetSettingsDialog extends AppCompatDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Its onChanged is called only after a successful save, never on cancel.
	 */
	private OnBudgetModifiedListener callback;

	private EditText nameField;
	private EditText amountField;
	private TextView amountLabel;
	private Spinner currencySpinner;
	private CheckBox useDefaultCurrencyChb;
	private Spinner periodSpinner;
	private LinearLayout shiftStartOfMonthRow;
	private Spinner shiftStartOfMonthSpinner;
	private LinearLayout biweeklyPeriodBeginsRow;
	private Spinner biweeklyPeriodBeginsSpinner;
	/**
	 * True when position 0 of the biweekly spinner holds the odd week's start date; both the
	 * loading and the saving code use it to map between spinner positions and the budget's
	 * odd/even start flag.
	 */
	private boolean firstDateInBiweeklySpinnerIsOddWeek;
	private Button noFilterBtn;
	private Button filteredBtn;
	private TextView clickToSelectFilterLabel;
	private CheckBox validDateIntervalChb;
	private TableLayout validDateIntervalTable;
	private EditText validFromField;
	private EditText validToField;
	private CheckBox includeInBudgetTotalChb;
	private TextView missingExchangeRateLabel;
	private Button cancelBtn;
	private Button saveBtn;
	
	/**
	 * A negative value means a new budget. The same value is passed as the id into the BudgetDO
	 * given to addBudget.
	 */
	private int budgetId = -1;
	/**
	 * The stored filter id of the budget being edited, or -1 for a new one; updateFilter targets
	 * this id and a cleared filter keeps it.
	 */
	private int filterId;
	/**
	 * The working filter edited through FilterDialog; it is written to the database only when the
	 * budget is saved.
	 */
	private Filter filter;
	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * dialog's context here.
	 */
	private Context ctx = super.getContext();
	
	/**
	 * These positions must match both the period spinner entries and the order of
	 * BudgetPeriodEnum, because saving maps a position with values()[position] and loading uses
	 * ordinal().
	 */
	private static final int PERIOD_MONTH_INDEX = 2;
	private static final int PERIOD_BIWEEKLY_INDEX = 1;
	
	/**
	 * Creates the dialog for a new budget.
	 */
	public BudgetSettingsDialog(Context ctx, OnBudgetModifiedListener callback) {
		this(ctx, -1, callback);
	}
	
	public BudgetSettingsDialog(Context ctx, int budgetId, OnBudgetModifiedListener callback) {
		super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
		this.budgetId = budgetId;
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order is
        // fixed.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.budget_settings_dialog);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        setTitle(ctx.getString(budgetId < 0 ? R.string.add_budget : R.string.budget_dialog_title_edit));
        setCancelable(true);
        
        nameField = (EditText)findViewById(R.id.budget_name);
        amountField = (EditText)findViewById(R.id.amount);
        amountLabel = (TextView)findViewById(R.id.budget_amount_label);
        useDefaultCurrencyChb = (CheckBox)findViewById(R.id.use_default_currency);
        currencySpinner = (Spinner)findViewById(R.id.currency_spinner);
        missingExchangeRateLabel = (TextView)findViewById(R.id.missing_exchange_rates);
        noFilterBtn = (Button)findViewById(R.id.no_filter_btn);
        filteredBtn = (Button)findViewById(R.id.filtered_btn);
        clickToSelectFilterLabel = (TextView)findViewById(R.id.click_to_select_filter);
        periodSpinner = (Spinner)findViewById(R.id.budget_period_spinner);
        shiftStartOfMonthRow = (LinearLayout)findViewById(R.id.shift_start_day_of_month_row);
        shiftStartOfMonthSpinner = (Spinner)findViewById(R.id.shift_start_day_of_month_spinner);
        biweeklyPeriodBeginsRow = (LinearLayout)findViewById(R.id.biweekly_period_begins_row);
        biweeklyPeriodBeginsSpinner = (Spinner)findViewById(R.id.biweekly_period_begins_spinner);
        includeInBudgetTotalChb = (CheckBox)findViewById(R.id.include_in_budget_total_chb);
        validDateIntervalChb = (CheckBox)findViewById(R.id.valid_date_interval_chb);
        validDateIntervalTable = (TableLayout)findViewById(R.id.valid_date_interval_table);
        validFromField = (EditText)findViewById(R.id.valid_from_date);
        validToField = (EditText)findViewById(R.id.valid_to_date);
        cancelBtn = (Button)findViewById(R.id.cancel_btn);
        saveBtn = (Button)findViewById(R.id.save_btn);

        // Listeners are registered before populateDialog, so its setChecked and setSelection calls
        // can fire these handlers and set up the label and rows.
        useDefaultCurrencyChb.setOnCheckedChangeListener(this);
        currencySpinner.setOnItemSelectedListener(this);
        noFilterBtn.setOnClickListener(this);
        filteredBtn.setOnClickListener(this);
        clickToSelectFilterLabel.setOnClickListener(this);
        periodSpinner.setOnItemSelectedListener(this);
        validDateIntervalChb.setOnCheckedChangeListener(this);
        validFromField.setOnClickListener(this);
        validToField.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        
        // The hint shows zero in the user's amount format.
        amountField.setHint(CurrencyUtil.formatAmountWithNoCurrency(ctx, 0.0F));
        
        populateDialog();
	}

	@Override 
	public void onClick(View v) {
		// The three filter views all open the same filter dialog.
		switch (v.getId()) {
		case R.id.cancel_btn:
			cancel();
			break;
		case R.id.no_filter_btn:
		case R.id.filtered_btn:
		case R.id.click_to_select_filter:
			filterBtnClicked();
			break;
		case R.id.save_btn:
			saveBtnClicked();
			break;
		case R.id.valid_from_date:
			showDatePicker(validFromField);
			break;
		case R.id.valid_to_date:
			showDatePicker(validToField);
			break;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.currency_spinner:
			// The currency code is read from the text of the selected item view, which is cast to
			// TextView.
			TextView value = (TextView)view;
			String currency = value.getText().toString();
			setAmountFieldStuff(currency);
			warnIfExchangeRateIsMissing(currency);
			break;
		case R.id.budget_period_spinner:
			// Show different options if shift-month-history is selected
			if (position == PERIOD_MONTH_INDEX) {
				shiftStartOfMonthRow.setVisibility(View.VISIBLE);
			} else {
				// When another period is chosen, the hidden shift spinner is reset to its default,
				// because saveHelper reads it for every period.
				shiftStartOfMonthRow.setVisibility(View.GONE);
				// Use default
				shiftStartOfMonthSpinner.setSelection(ShiftStartDayOfMonthHelper.getDefaultSpinnerPosition(ctx));
			}
			// Show different options if biweekly is selected
			biweeklyPeriodBeginsRow.setVisibility(position == PERIOD_BIWEEKLY_INDEX ? View.VISIBLE : View.GONE);
			// The amount label suffix depends on the period, so it is redrawn with the current
			// currency.
			setAmountFieldStuff(getCurrency());
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.use_default_currency:
        	// When checked, the currency chooser is hidden and getCurrency returns "", which means
        	// the default currency.
        	if (isChecked) {				
        		findViewById(R.id.select_currency_block).setVisibility(View.GONE);
        		updateDefaultCurrencyChbText(true);
        		setAmountFieldStuff(Preferences.getCurrency(ctx).getCurrencyCode());
        		missingExchangeRateLabel.setVisibility(View.GONE);
        	} else {
        		findViewById(R.id.select_currency_block).setVisibility(View.VISIBLE);
        		updateDefaultCurrencyChbText(false);
        		String currency = (String)currencySpinner.getSelectedItem();
        		setAmountFieldStuff(currency);
        		warnIfExchangeRateIsMissing(currency);
        	}
        	break;
        case R.id.valid_date_interval_chb:
        	// Each change of the box flips the date table between shown and hidden.
        	int visibility = validDateIntervalTable.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        	validDateIntervalTable.setVisibility(visibility);
        	break;
        }
	}
	
	/**
	 * Appends the default currency code when asked, e.g. the label text followed by " " and the
	 * code.
	 */
	private void updateDefaultCurrencyChbText(boolean showCurrencyCode) {
		String text = ctx.getString(R.string.use_default_currency);
		if (showCurrencyCode) {
			text += " " + Preferences.getCurrency(ctx).getCurrencyCode();
		}
		useDefaultCurrencyChb.setText(text);
	}
	
	/**
	 * Shows one of the two filter buttons and a matching hint, depending on whether any filter
	 * criterion is set.
	 */
	private void updateFilterBtn() {
		if (hasBudgetFilter()) {
			filteredBtn.setVisibility(View.VISIBLE);
			noFilterBtn.setVisibility(View.GONE);
			clickToSelectFilterLabel.setText(R.string.filter_is_set);
		} else {
			filteredBtn.setVisibility(View.GONE);
			noFilterBtn.setVisibility(View.VISIBLE);
			clickToSelectFilterLabel.setText(R.string.click_to_select_filter);
		}
	}
	
	private void populateDialog() {
		// Must run first: setBiweeklyPeriodBeginsSpinnerSelection below needs the adapter and the
		// odd-week flag it sets.
		populateBiweeklyPeriodBeginsSpinner();
		
		final String[] currencies = ctx.getResources().getStringArray(R.array.currencies);
		
        if (budgetId > -1) {
        	BudgetDB db = new BudgetDB(ctx);
        	BudgetDO budget = db.getBudget(budgetId);
        	db.close();
        	// A budget id with no stored row closes the dialog before any field is filled.
        	if (budget == null) {
        		dismiss();
        		return;
        	}
        	nameField.setText(budget.getName());
        	amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(ctx, budget.getAmount()));
        	// A null or empty code is the stored form of "use default currency". The spinner is
        	// still placed on the default code, so unchecking the box shows a sensible choice.
        	if (budget.getCurrencyCode() == null || budget.getCurrencyCode().length() == 0) {
            	currencySpinner.setSelection(Util.getPositionInArray(Preferences.getCurrency(ctx).getCurrencyCode(), currencies, 0));
            	useDefaultCurrencyChb.setChecked(true);
        	} else {
            	currencySpinner.setSelection(Util.getPositionInArray(budget.getCurrencyCode(), currencies, 0));
            	useDefaultCurrencyChb.setChecked(false);
        	}
        	// The period spinner position is the enum ordinal.
        	periodSpinner.setSelection(budget.getPeriod().ordinal());
        	shiftStartOfMonthSpinner.setSelection(ShiftStartDayOfMonthHelper.getSpinnerPositionFromMonthStart(ctx, budget.getShiftMonthStart()));
        	setBiweeklyPeriodBeginsSpinnerSelection(budget);
        	includeInBudgetTotalChb.setChecked(budget.isIncludeInBudgetTotal());
        	validDateIntervalChb.setChecked(showValidDateInterval(budget));
        	setDate(validFromField, budget.getValidFromDate());
        	setDate(validToField, budget.getValidToDate());
        	// When the force-visible-budgets preference is on, the message under the date interval
        	// says so.
        	if (Preferences.isForceVisibleBudgetsEnabled(ctx)) {
        		TextView msgLabel = (TextView)findViewById(R.id.valid_date_interval_msg);
        		msgLabel.setText("** " + ctx.getString(R.string.force_visible_budgets_title) + ": true **");
        	}		
        	filterId = budget.getFilterId();
        	FilterDB filterDb = new FilterDB(ctx);
    		filter = filterDb.getFilter(filterId);
    		filterDb.close();
        } else {
        	// New budget: default currency, monthly period, default month shift, no validity block
        	// and an empty filter with no stored id.
        	currencySpinner.setSelection(Util.getPositionInArray(Preferences.getCurrency(ctx).getCurrencyCode(), currencies, 0));
        	periodSpinner.setSelection(PERIOD_MONTH_INDEX);
        	shiftStartOfMonthSpinner.setSelection(ShiftStartDayOfMonthHelper.getDefaultSpinnerPosition(ctx));
    		findViewById(R.id.valid_date_interval_block).setVisibility(View.GONE);
    		filterId = -1;
    		filter = new Filter();
        }
        updateFilterBtn();
	}
	
	/**
	 * Fills the biweekly spinner with the start dates of the most recent odd and even weeks,
	 * earlier date first, each prefixed with the first weekday's name.
	 */
	private void populateBiweeklyPeriodBeginsSpinner() {
		// Tells if Sunday, Monday, Tuesday and so forth.
		String firstDayOfWeek = getFirstDayOfWeekAsString();
		
		Date firstDateInOddWeek = DateUtil.getFirstDayOfPreviousOddWeek(ctx, Calendar.getInstance());
		Date firstDateInEvenWeek = DateUtil.getFirstDayOfPreviousEvenWeek(ctx, Calendar.getInstance());
		// If the the first day of previous odd week is BEFORE previous even week,
		// the first date will be odd week in the spinner.
		firstDateInBiweeklySpinnerIsOddWeek = firstDateInOddWeek.getTime() < firstDateInEvenWeek.getTime();
		
		// Index for the odd-week date: 0 when it is the earlier of the two, else 1. The even-week
		// date takes the other slot. For example, if the even week started earlier, the even date
		// goes to 0 and the odd date to 1.
		int firstDateInSpinner = firstDateInBiweeklySpinnerIsOddWeek ? 0 : 1;
		int secondDateInSpinner = firstDateInSpinner == 0 ? 1 : 0;
		
		String [] dates = new String[2];

		String firstStr = firstDayOfWeek + " " + Preferences.dateFormat(ctx).format(firstDateInOddWeek);
		dates[firstDateInSpinner] = firstStr;
		
		String secondStr = firstDayOfWeek + " " + Preferences.dateFormat(ctx).format(firstDateInEvenWeek);
		dates[secondDateInSpinner] = secondStr;
						
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, dates);
	    adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
	    
	    biweeklyPeriodBeginsSpinner.setAdapter(adapter);
	    // Defaults to the earlier of the two dates.
	    biweeklyPeriodBeginsSpinner.setSelection(0);	
	}
	
	/**
	 * Maps the preferred first weekday, a Calendar day constant, to its localized name. Any other
	 * value is logged and falls back to Monday.
	 */
	private String getFirstDayOfWeekAsString() {
		int firstDay = Preferences.getFirstWeekDay(ctx);
		String firstDayOfWeek = null;
    	switch (firstDay) {
    	case Calendar.SUNDAY:
    		firstDayOfWeek = ctx.getString(R.string.sunday);
    		break;
    	case Calendar.MONDAY:
    		firstDayOfWeek = ctx.getString(R.string.monday);
    		break;
    	case Calendar.TUESDAY:
    		firstDayOfWeek = ctx.getString(R.string.tuesday);
    		break;
    	case Calendar.WEDNESDAY:
    		firstDayOfWeek = ctx.getString(R.string.wednesday);
    		break;
    	case Calendar.THURSDAY:
    		firstDayOfWeek = ctx.getString(R.string.thursday);
    		break;
    	case Calendar.FRIDAY:
    		firstDayOfWeek = ctx.getString(R.string.friday);
    		break;
    	case Calendar.SATURDAY:
    		firstDayOfWeek = ctx.getString(R.string.saturday);
    		break;
    	default:
    		Log.e(MoneyWise.TAG, "Illegal day: " + firstDay);
    		firstDayOfWeek = ctx.getString(R.string.monday);
    	}
    	return firstDayOfWeek;
	}
	
	private void setBiweeklyPeriodBeginsSpinnerSelection(BudgetDO budget) {
		// Position 0 is chosen when the budget's parity matches the spinner's first entry.
		// Example: an odd-start budget with an even first entry gets position 1.
		if (budget.isOddStartWeek() && firstDateInBiweeklySpinnerIsOddWeek) {
			biweeklyPeriodBeginsSpinner.setSelection(0);
		} else if (!budget.isOddStartWeek() && !firstDateInBiweeklySpinnerIsOddWeek) {
			biweeklyPeriodBeginsSpinner.setSelection(0);
		} else {
			biweeklyPeriodBeginsSpinner.setSelection(1);
		}
	}
	
	/**
	 * An empty or null code means the default currency, as getCurrency returns "" in that case.
	 * Sets the currency icon and a label whose suffix follows the period position; position 4 gets
	 * no suffix.
	 */
	private void setAmountFieldStuff(String currencyCode) {
		if (currencyCode == null || currencyCode.length() == 0) {
			currencyCode = Preferences.getCurrency(ctx).getCurrencyCode();
		}
		Drawable drawable = CurrencyUtil.getCurrencyImage(ctx, currencyCode, true);
		amountField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		CharSequence currencyLabel = CurrencyUtil.getCurrencyLabel(currencyCode);
		int period = periodSpinner.getSelectedItemPosition();
		switch (period) {
		case 0:
			amountLabel.setText(currencyLabel + " " + ctx.getString(R.string.per_week));
			break;
		case PERIOD_BIWEEKLY_INDEX:
			amountLabel.setText(currencyLabel + " " + ctx.getString(R.string.per_two_weeks));
			break;
		case PERIOD_MONTH_INDEX:
			amountLabel.setText(currencyLabel + " " + ctx.getString(R.string.per_month));
			break;
		case 3:
			amountLabel.setText(currencyLabel + " " + ctx.getString(R.string.per_year));
			break;
		case 4:
			amountLabel.setText(currencyLabel);
			break;
		}
	}
	
	private void warnIfExchangeRateIsMissing(String currencyCode) {
		// Hidden first so each call starts clean. It is shown only for a non-empty code that
		// differs from the default currency and has no stored exchange rate.
		missingExchangeRateLabel.setVisibility(View.GONE);
		if (currencyCode == null || currencyCode.length() == 0) {
			return;
		}
		String defaultCurrencyCode = Preferences.getCurrency(ctx).getCurrencyCode();
		if (currencyCode.equals(defaultCurrencyCode)) {
			return;
		}
		if (ExchangeRateManager.hasExchangeRate(ctx, currencyCode)) {
			return;
		}
		String msg = ctx.getString(R.string.missing_exchange_rate_from_to);
		// The message template's FROM_CURRENCY and TO_CURRENCY placeholders are filled with the
		// chosen and default codes.
		msg = msg.replace("FROM_CURRENCY", currencyCode);
		msg = msg.replace("TO_CURRENCY", defaultCurrencyCode);
		missingExchangeRateLabel.setText(msg);
		missingExchangeRateLabel.setVisibility(View.VISIBLE);
	}
	
	private void filterBtnClicked() {
		OnFilterUpdatedListener callback = new OnFilterUpdatedListener() {
			@Override
			public void onUpdate(Filter filter) {
				// A null result is replaced by an empty Filter carrying the budget's stored filter
				// id, so a later update still targets the same row.
				if (filter != null) {
					BudgetSettingsDialog.this.filter = filter;
				} else {
					BudgetSettingsDialog.this.filter = new Filter();
					BudgetSettingsDialog.this.filter.id = filterId;
				}
				updateFilterBtn();
			}
		};
		FilterDialog dialog = new FilterDialog(ctx, callback, filter, FilterMode.BUDGET);
		dialog.show();
	}
	
	private boolean isValid() {
		// Must have name
		if (nameField.getText().toString().trim().length() == 0) {
			nameField.setError(ctx.getString(R.string.error));
			return false;
		}
		
		// Start date must be before end date, if start and end are set
		Date startDate = DateUtil.getDateFromTextView(ctx, validFromField);
		Date endDate = DateUtil.getDateFromTextView(ctx, validToField);
		// Date order is checked only when the interval box is checked and both fields parse to
		// dates.
		if (validDateIntervalChb.isChecked() && startDate != null && endDate != null) {
			if (startDate.after(endDate)) {
				validFromField.setError(ctx.getString(R.string.error));
				return false;
			}
		}
		return true;
	}
	
	private void saveBtnClicked() {
		if (!isValid()) {
			return;
		}
		// With no filter criteria, an alert asks first; its save-anyway button calls saveHelper.
		if (hasBudgetFilter()) {
			saveHelper();
		} else {
			showEmptyFilterAlert();
		}
	}
	
	private void saveHelper() {
		float amount;
		try {
			// An unparsable amount marks the field and aborts before anything is written.
			amount = CurrencyUtil.textToFloat(ctx, amountField.getText().toString());
		} catch (Exception e) {
			amountField.setError(ctx.getString(R.string.error));
			return;
		}
		
		String name = nameField.getText().toString();
		// Relies on the spinner entries following the enum's order.
		BudgetPeriodEnum period = BudgetPeriodEnum.values()[periodSpinner.getSelectedItemPosition()];
		int shiftStartOfMonth = ShiftStartDayOfMonthHelper.getMonthStartFromSpinnerPosition(ctx, shiftStartOfMonthSpinner.getSelectedItemPosition());
		
		Date validFromDate = null;
		Date validToDate = null;
		// Dates are read only when the box is checked; otherwise both stay null, which clears a
		// stored interval on update.
		if (validDateIntervalChb.isChecked()) {
			validFromDate = DateUtil.getDateFromTextView(ctx, validFromField);
			validToDate = DateUtil.getDateFromTextView(ctx, validToField);
			if (validToDate != null) {
				// The end date should be end of the selected day
				Calendar timeStamp = Calendar.getInstance();
				timeStamp.setTime(validToDate);
				timeStamp.set(Calendar.HOUR_OF_DAY, 23);
				timeStamp.set(Calendar.MINUTE, 59);
				validToDate = timeStamp.getTime();
			}
		}
		
		// Stays null for non-biweekly periods. For biweekly it is true when the odd-week date is
		// selected; for example, flag false and position 1 gives true.
		Boolean isOddStartWeek = null;
		if (period == BudgetPeriodEnum.BIWEEKLY) {
			int selectedPosition = biweeklyPeriodBeginsSpinner.getSelectedItemPosition();
			isOddStartWeek = (firstDateInBiweeklySpinnerIsOddWeek && selectedPosition == 0) ||
				(!firstDateInBiweeklySpinnerIsOddWeek && selectedPosition == 1);
		}
		
		// New budget: the filter is saved first to get its id, then the budget is added with that
		// id and null validity dates. Edit: the stored filter row is updated in place, then the
		// budget is updated.
		if (budgetId < 0) {
			FilterDB filterDb = new FilterDB(ctx);
			int filterId = filterDb.saveFilter(filter);
			filterDb.close();
			BudgetDB budgetDb = new BudgetDB(ctx);
			budgetDb.addBudget(new BudgetDO(budgetId, name, amount, getCurrency(), filterId, period, shiftStartOfMonth, isOddStartWeek, null, null, includeInBudgetTotalChb.isChecked()));
			budgetDb.close();
		} else {
			FilterDB filterDb = new FilterDB(ctx);
			filterDb.updateFilter(this.filterId, filter);
			filterDb.close();
			BudgetDB budgetDb = new BudgetDB(ctx);
			budgetDb.updateBudget(new BudgetDO(budgetId, name, amount, getCurrency(), this.filterId, period, shiftStartOfMonth, isOddStartWeek, validFromDate, validToDate, includeInBudgetTotalChb.isChecked()));
			budgetDb.close();
		}
		// Listeners are told only after both databases are written.
		callback.onChanged();
		dismiss();
	}
	
	private String getCurrency() {
		// "" stores "use default currency", which populateDialog reads back as a checked box.
		return useDefaultCurrencyChb.isChecked() ? "" : (String)currencySpinner.getSelectedItem();
	}
	
	private void showEmptyFilterAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setMessage(R.string.budget_is_missing_filter);
		// Cancel only closes the alert, leaving the settings dialog open for changes.
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		alertDialog.setPositiveButton(R.string.save_anyway, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveHelper();
			}
		});
		alertDialog.show();
	}
	
	private boolean hasBudgetFilter() {
		// Before any filter is loaded or chosen, this counts as no filter.
		if (filter == null) { 
			return false;
		}
		return filter.hasAccountFilter() || filter.hasTagFilter() || filter.hasCategoryFilter() || filter.hasMoreFilterOptions();
	}
	
	/**
	 * The interval box starts checked when either bound is stored.
	 */
	private boolean showValidDateInterval(BudgetDO budget) {
		return budget.getValidFromDate() != null || budget.getValidToDate() != null; 
	}
	
	/**
	 * Opens on the field's current date, or today if it has none, and writes the picked date back
	 * to the same field.
	 */
	private void showDatePicker(final TextView textView) {
		DatePickerDialog.OnDateSetListener datePickers = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based like Calendar's, so the value passes straight
				// through; the time is midnight.
				GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
				setDate(textView, date.getTime());
			}
		};
		Calendar cal = Calendar.getInstance();
		Date date = DateUtil.getDateFromTextView(ctx, textView);
		if (date == null) {
			date = new Date();
		}
		cal.setTime(date);
		DatePickerDialog datePicker = new DatePickerDialog(ctx, datePickers, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		datePicker.show();
	}
	
	private void setDate(TextView textView, Date date) {
		// A null date clears the field.
		String dateStr = date == null ? "" : Preferences.dateFormat(ctx).format(date);
		textView.setText(dateStr);
	}
}
