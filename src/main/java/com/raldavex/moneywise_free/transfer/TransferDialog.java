/*
 * Dialog for creating a new transfer, or editing a stored one when transferId is positive.
 * onCreate binds the widgets and fills each account spinner with a placeholder at position 0
 * followed by the accounts. It then either loads the stored transfer into the fields, or defaults
 * to today's date and the transfer category. The OK button validates the fields and builds a
 * TransferDO from them. TransferManager then saves or updates it, the visible fragment is
 * refreshed, and the dialog closes. selectedTags is shared by the tag-selection callback,
 * populateTags and save.
 */
package com.raldavex.moneywise_free.transfer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AccountsFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryAccessor;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.TransferDB;
import com.raldavex.moneywise_free.recurring.RecurringManager;
import com.raldavex.moneywise_free.tags.OnTagsUpdatedListener;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.tags.TagSelectionDialog;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransferDialog extends AppCompatDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private TextView fromAccountLabel;
	private Spinner fromAccountSpinner;
	private TextView toAccountLabel;
	private Spinner toAccountSpinner;
	private TextView dateField;
	private TextView amountField;
	private Spinner currencySpinner;
	private Spinner categorySpinner;
	private TextView noteField;
	private LinearLayout tags;
	private Button okBtn;
	private Button cancelBtn;

	/**
	 * Current tag ids. This set is replaced wholesale, either by the loaded transfer's set or by
	 * the set returned from the tag dialog.
	 */
	private Set<Integer> selectedTags = new HashSet<Integer>();
	/**
	 * Set only in edit mode. save and getDate read it for the stored record ids, the recurring id
	 * and the original date.
	 */
	private TransferDO loadedTransferDO;
	/**
	 * Field initializers run after the super constructor returns, so this is the dialog's own
	 * context, not the raw constructor argument.
	 */
	private Context ctx = super.getContext();
	private CategoryAccessor categoryAccessor;
	/**
	 * Locale number format that always shows at least two fraction digits. For example, 12.5 is
	 * shown as 12.50 in a locale that uses a dot.
	 */
	private final NumberFormat NF;
	/**
	 * Zero or less means a new transfer; any positive value is the id of the stored transfer to
	 * edit.
	 */
	private int transferId;

	
	public TransferDialog(Context context, int transferId) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		categoryAccessor = new CategoryAccessor(context);
		this.transferId = transferId;
		NF = NumberFormat.getNumberInstance();
		NF.setMinimumFractionDigits(2);

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.transfer_dialog);
		setTitle(updatingTransfer() ? R.string.transfer_update_title : R.string.transfer_title);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
		
		fromAccountLabel = (TextView)findViewById(R.id.from_account_label);
		fromAccountSpinner = (Spinner)findViewById(R.id.from_account);
		toAccountLabel = (TextView)findViewById(R.id.to_account_label);
		toAccountSpinner = (Spinner)findViewById(R.id.to_account);
		dateField = (TextView)findViewById(R.id.date);
		amountField = (TextView)findViewById(R.id.amount);
		currencySpinner = (Spinner)findViewById(R.id.currency_spinner);
		categorySpinner = (Spinner)findViewById(R.id.transfer_category);
		noteField = (TextView)findViewById(R.id.transfer_note);
		tags = (LinearLayout)findViewById(R.id.tags);
		okBtn = (Button)findViewById(R.id.ok);
		cancelBtn = (Button)findViewById(R.id.cancel);
		
		fromAccountSpinner.setOnItemSelectedListener(this);
		toAccountSpinner.setOnItemSelectedListener(this);
		currencySpinner.setOnItemSelectedListener(this);
		dateField.setOnClickListener(this);
		tags.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		// Uses the preferred currency as the default. In edit mode, populateFields later overrides
		// it with the stored currency.
		setCurrency(Preferences.getCurrency(ctx).getCurrencyCode());
		populateAccountSpinner(fromAccountSpinner);
		populateAccountSpinner(toAccountSpinner);
		populateCategorySpinner();

		// This must run after both account spinners and the category spinner are filled, because
		// populateFields selects entries by position.
		if (updatingTransfer()) {
			okBtn.setText(R.string.update);
			populateFields();
			populateTags();
		}
		else {
			setDateField(new Date());
			setCategorySpinnerDefaultValue();
		}

		amountField.setHint(CurrencyUtil.formatAmountWithNoCurrency(ctx, 0.0f));
	}

	
	/**
	 * Loads the stored transfer and copies it into the widgets. If the lookup returns null, the
	 * defaults set so far are kept.
	 */
	private void populateFields() {
		TransferDB db = new TransferDB(ctx);
		loadedTransferDO = db.getTransferDetails(transferId);
		db.close();
		
		if (loadedTransferDO == null) {
			return;
		}
		
		// The +1 skips the placeholder row. For example, an account at list index 2 is spinner
		// position 3.
		fromAccountSpinner.setSelection(AccountManager.getIndexFromAccountId(loadedTransferDO.getFromAccount())+1);
		toAccountSpinner.setSelection(AccountManager.getIndexFromAccountId(loadedTransferDO.getToAccount())+1);
		dateField.setText(Preferences.dateFormat(ctx).format(loadedTransferDO.getDate()));
		amountField.setText(NF.format(loadedTransferDO.getAmount()));
		categorySpinner.setSelection(categoryAccessor.getListPosFromId(loadedTransferDO.getCategory()));
		noteField.setText(loadedTransferDO.getNote());
		// Takes the loaded set itself, so tag edits made in this dialog operate on that set.
		selectedTags = loadedTransferDO.getTags();
		setCurrency(loadedTransferDO.getCurrencyCode());
	}

	
	/**
	 * Selects the currency in the spinner. It then shows that currency's image at the left of the
	 * amount field, or clears the image when there is none.
	 */
	private void setCurrency(String currencyCode) {
		currencySpinner.setSelection(getCurrencyPositon(currencyCode));
		if (CurrencyUtil.hasCurrencyImage(ctx, currencyCode)) {
			amountField.setCompoundDrawablesWithIntrinsicBounds(CurrencyUtil.getCurrencyImage(ctx, currencyCode, true), null, null, null);
		} else {
			amountField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	
	/**
	 * Linear search through the currencies array. An unknown code falls back to position 0.
	 */
	private int getCurrencyPositon(String currencyCode) {
		int pos=0;
		for(String currency : ctx.getResources().getStringArray(R.array.currencies)) {
			if (currency.equals(currencyCode)) {
				return pos;
			}
			pos++;
		}
		return 0;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
    		case R.id.cancel:
    			this.dismiss();
    			break;
        	case R.id.date:
        		showDateSelectionDialog();
        		break;
        	case R.id.ok:
    			save();
    			break;
    		case R.id.tags:
    			// The callback replaces the shared tag set and redraws the tag row.
    			OnTagsUpdatedListener l = new OnTagsUpdatedListener() {
    				public void onUpdate(Set<Integer> tagIds) {
    					selectedTags = tagIds;
    					populateTags();
    				}
    			};
    			new TagSelectionDialog(ctx, selectedTags, l, false, false).show();
    			break;
    	}
	}

	
	/**
	 * Any spinner selection clears the account error marks that isValid sets. Only the currency
	 * spinner changes any other state.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		fromAccountLabel.setError(null);
		toAccountLabel.setError(null);
		int parentId = parent.getId();
		switch (parentId) {
			case R.id.currency_spinner:
				setCurrency((String)currencySpinner.getSelectedItem());
				break;		
			
		}
	}

	
	public void onNothingSelected(AdapterView<?> parent) {
	}


	/**
	 * Position 0 holds the "choose" label and the accounts follow in list order, so spinner
	 * position equals list index + 1. save subtracts that 1 again.
	 */
	private void populateAccountSpinner(Spinner accountSpinner) {
		List<AccountDO> accounts = AccountManager.getAllAccounts(ctx);
		String[] data = new String[accounts.size()+1];
		data[0] = ctx.getString(R.string.choose);
		
		int pos = 1;
		for (AccountDO account : accounts) {
			data[pos++] = account.getName();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		accountSpinner.setAdapter(adapter);
		accountSpinner.setSelection(0);
	}
	
	
	private void populateCategorySpinner() {
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, categoryAccessor.getAllCategoriesFormatted());
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);
	}
	
	
	/**
	 * Looks up the category whose name is the cat_transfer string, and selects it using a key
	 * built from that id alone.
	 */
	private void setCategorySpinnerDefaultValue() {
		CategoryKey key = new CategoryKey(CategoryManager.getId(ctx, ctx.getString(R.string.cat_transfer)));
		categorySpinner.setSelection(categoryAccessor.getListPosFromId(key));
	}
	

	/**
	 * Removes every child, then adds each tag's view followed by a spacer. An empty set shows just
	 * one spacer.
	 */
	private void populateTags() {
		while (tags.getChildCount() > 0) {
			tags.removeViewAt(0);
		}
		
		if (selectedTags.isEmpty()) {
			tags.addView(Tag.nbsp(ctx));
			return;
		}
		
		DataBase db = new DataBase(ctx);		
		for(Tag t: db.findTags(selectedTags)) {
			tags.addView(t.createView(ctx));
			tags.addView(Tag.nbsp(ctx));
		}
		db.close();
	}
	
	
	/**
	 * Stops on invalid input and leaves the dialog open. Otherwise it builds the TransferDO and
	 * saves or updates it before refreshing and closing.
	 */
	private void save() {
		if (!isValid()) { 
			return;
		}

		TransferManager manager = new TransferManager(ctx);
		// Subtracting 1 undoes the placeholder offset. isValid has already rejected position 0, so
		// the index is at least 0.
		AccountDO fromAccountDO = AccountManager.getAccountFromListIndex(ctx, fromAccountSpinner.getSelectedItemPosition()-1);
		AccountDO toAccountDO = AccountManager.getAccountFromListIndex(ctx, toAccountSpinner.getSelectedItemPosition()-1);
		float amount = CurrencyUtil.textToFloat(ctx, amountField.getText().toString());
		CategoryKey categoryKey = categoryAccessor.getIdFromListPos(categorySpinner.getSelectedItemPosition());
		// A category position with no key falls back to UNCATEGORIZED.
		if (categoryKey == null) {
			categoryKey = CategoryKey.UNCATEGORIZED;
		}
		TransferDO td = new TransferDO(fromAccountDO.getId(), toAccountDO.getId(), amount, getCurrency(), getDate(), categoryKey, noteField.getText().toString(), selectedTags);

		// Passes the stored record ids of both sides so their existing rows are updated. It then
		// updates the recurring entry linked to the loaded transfer and runs the recurring check.
		if (updatingTransfer()) {
			manager.updateTransfer(loadedTransferDO.getFromId(), loadedTransferDO.getToId(), td, transferId, selectedTags);
			RecurringManager recurringManager = new RecurringManager(ctx);
			recurringManager.updateRecurringTransaction(loadedTransferDO.getRecurringId());
			recurringManager.checkForRecurringTransactions();
		} else { 
			manager.saveTransfer(td);
		}
		
		// The visible list is refreshed before the dialog goes away.
		propagateChange();
		this.dismiss();
	}

	
	/**
	 * Reads the date from the text field. It then passes the stored transfer's date when editing,
	 * or the current moment for a new transfer, as the time source for copyTimeFromDate.
	 */
	private Date getDate() {
		Date selectedDate = DateUtil.getDateFromTextView(ctx, dateField);

		if (updatingTransfer()) {
			return DateUtil.copyTimeFromDate(selectedDate, loadedTransferDO.getDate());
		}
		
		return DateUtil.copyTimeFromDate(selectedDate, new Date());
	}
	
	
	/**
	 * Checks the fields in order and marks only the first failure. Equal accounts are reported on
	 * the from label: if both spinners are at position 2, the from label is marked and the to
	 * check is never reached.
	 */
	private boolean isValid() {
		if (fromAccountSpinner.getSelectedItemPosition() == 0 || (fromAccountSpinner.getSelectedItemPosition() == toAccountSpinner.getSelectedItemPosition())) {
			this.fromAccountLabel.setError(ctx.getString(R.string.error));
			return false;
		}
		
		if (toAccountSpinner.getSelectedItemPosition() == 0) {
			this.toAccountLabel.setError(ctx.getString(R.string.error));
			return false;
		}

		// Only a zero amount is rejected here, so negative values pass this check.
		if (CurrencyUtil.textToFloat(ctx, amountField.getText().toString()) == 0) {
			amountField.setError(ctx.getString(R.string.error));
			return false;
		}
		
		return true;
	}

	
	/**
	 * The text field is the only place the chosen date is kept. getDate and the picker both parse
	 * it back from the text.
	 */
	private void setDateField(Date date) {
		dateField.setText(Preferences.dateFormat(ctx).format(date));
	}
	

	/**
	 * Opens the picker on the date currently shown. Calendar and DatePicker both count months from
	 * 0, so the month value passes straight through. The picked day is built at midnight, and
	 * getDate applies the time afterwards.
	 */
	private void showDateSelectionDialog() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
            	GregorianCalendar dateSelected = new GregorianCalendar(year, month, day);
       			setDateField(dateSelected.getTime());
            }
        };

        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtil.getDateFromTextView(ctx, dateField));
        
		new DatePickerDialog(ctx, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	
	/**
	 * An edit refreshes the transactions list, and a new transfer re-runs the accounts fragment's
	 * onResume. Each refresh happens only when that fragment has an active instance.
	 */
	private void propagateChange() {
		if (updatingTransfer()) {
			if (ListFragment.hasActiveInstance()) {
				ListFragment.instance.updateTransactionsList();
			}
		} else {
			if (AccountsFragment.hasActiveInstance()) {
				AccountsFragment.instance.onResume();
			}
		}
	}

	
	private String getCurrency() {
		return (String)currencySpinner.getSelectedItem();
	}
	
	
	private boolean updatingTransfer() {
		return transferId > 0;
	}
}
