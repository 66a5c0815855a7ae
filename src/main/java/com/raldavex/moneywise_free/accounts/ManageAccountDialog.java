/*
 * Shows a dialog that either creates a new account or edits, rebalances and deletes an existing
 * one, depending on which constructor is used. onCreate binds the views, hides rows according to
 * preferences and mode, and for an existing account loads its stored values through
 * AccountManager. Button clicks go through onClick to the save, delete, recalculate, set-balance
 * and show-transactions handlers. Those that change stored data end by refreshing AccountManager
 * and whichever fragments have an active instance. The ingoingBalance and ingoingBalanceDate
 * fields carry the opening balance from loading, through the set-balance callback, to save.
 */
package com.raldavex.moneywise_free.accounts;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AccountsFragment;
import com.raldavex.moneywise_free.GraphFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.RegisterFragment;
import com.raldavex.moneywise_free.db.AccountDB;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.transaction.RunningBalanceHelper;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.util.Calendar;
import java.util.Date;

public class ManageAccountDialog extends AppCompatDialog implements android.view.View.OnClickListener {
	private EditText nameField;
	private TextView balanceTxt;
	private TextView pendingBalanceTxt;
	private EditText commentField;
	
	private Button setAccountBalanceBtn;
	private Button showTransactions;
	private Button recalculateAccountBalance;
	private Button deleteBtn;
	private Button saveBtn;
	private Button cancelBtn;
	private EditText initialBalanceField;
	private CheckBox defaultClearedChb;
	private CheckBox includeInTotalBalanceChb;
	
	/**
	 * Opening balance and its date: loaded in populateFields, replaced by the set-balance
	 * callback, and written back as they stand when an existing account is saved.
	 */
	private float ingoingBalance;
	private Date ingoingBalanceDate;
	
	/**
	 * Works here because field initializers run after the super constructor, so the themed context
	 * is already attached.
	 */
	private Context ctx = getContext();
	/**
	 * Stays -1 in create mode; only the edit constructor supplies a real id.
	 */
	private int accountId = -1;
	private boolean createNewAccount = true;
	
	/**
	 * Create mode: with no account id, onCreate shows the initial-balance input instead of the
	 * balance rows.
	 */
	public ManageAccountDialog(Context context) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		createNewAccount = true;
	}
	
	public ManageAccountDialog(Context context, int accountId) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		this.accountId = accountId;
		createNewAccount = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Window features must be requested before setContentView, and the left icon can only be
	    // set after it.
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.manage_account_dialog);
		setTitle(createNewAccount ? R.string.new_account : R.string.manage_account_title);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
		
		nameField = findViewById(R.id.account_name);
		balanceTxt = findViewById(R.id.current_balance);
		pendingBalanceTxt = findViewById(R.id.pending_balance);
		initialBalanceField = findViewById(R.id.initial_balance);
		setAccountBalanceBtn = findViewById(R.id.set_account_balance);
		recalculateAccountBalance = findViewById(R.id.recalculate_account_balance);
		showTransactions = findViewById(R.id.show_transactions);
		commentField = findViewById(R.id.comment);
		defaultClearedChb = findViewById(R.id.default_cleared);
		includeInTotalBalanceChb = findViewById(R.id.include_in_total_balance_chb);
		deleteBtn = findViewById(R.id.delete_btn);
		saveBtn = findViewById(R.id.save_btn);
		cancelBtn = findViewById(R.id.cancel_btn);
		
		setAccountBalanceBtn.setOnClickListener(this);
		recalculateAccountBalance.setOnClickListener(this);
		showTransactions.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		if (!Preferences.isClearedEnabled(ctx)) {
			defaultClearedChb.setVisibility(View.GONE);
		}
		if (!Preferences.isEndOfMonthBalanceEnabled(ctx)) {
			findViewById(R.id.pending_balance_row).setVisibility(View.GONE);
		}
		
		// A new account has no stored balance yet, so the balance rows, the set-balance control
		// and delete are hidden; the initial-balance field is shown with a currency icon and a
		// zero hint in the user's number format.
		if (createNewAccount) {
			findViewById(R.id.balance_row).setVisibility(View.GONE);
			findViewById(R.id.pending_balance_row).setVisibility(View.GONE);
			findViewById(R.id.set_balance_currency_layout).setVisibility(View.GONE);
			findViewById(R.id.initial_balance_layout).setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
			initialBalanceField.setCompoundDrawablesWithIntrinsicBounds(CurrencyUtil.getCurrencyImage(ctx, Preferences.getCurrency(ctx).getCurrencyCode(), true), null, null, null);
			initialBalanceField.setHint(CurrencyUtil.formatAmountWithNoCurrency(ctx, 0f));
		} else {
			populateFields();
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.set_account_balance:
			setAccountBalanceClicked();
			break;
		case R.id.recalculate_account_balance:
			recalculateAccountBalance();
			break;
		case R.id.show_transactions:
			showTransactions();
			break;
		case R.id.delete_btn:
			delete();
			break;
		case R.id.save_btn:
			save();
			break;
		case R.id.cancel_btn:
			dismiss();
			break;
		}
	}

	/**
	 * If the account can't be found, the dialog closes without filling any field; balance text
	 * comes from populateBalanceFields, which reads the account again.
	 */
	private void populateFields() {
		AccountDO account = AccountManager.getAccount(ctx, accountId);
		if (account == null) {
			Log.w(MoneyWise.TAG, "Account==null. Should not be possible.");
			dismiss();
			return;
		}
		ingoingBalance = account.getIngoingBalance();
		ingoingBalanceDate = account.getIngoingBalanceDate();
		populateBalanceFields();	
		
		nameField.setText(account.getName());
		commentField.setText(account.getComment());
		defaultClearedChb.setChecked(account.isDefaultCleared());
		includeInTotalBalanceChb.setChecked(account.includeInTotalBalance());
	}

	/**
	 * Opens SetAccountBalanceDialog seeded with the current opening balance. On confirm, the
	 * callback stores the new values, writes the set-balance transaction and recomputes the
	 * account balance. Only then does it redraw, because populateBalanceFields reads the freshly
	 * updated account.
	 */
	private void setAccountBalanceClicked() {
		SetAccountBalanceCallback callback = new SetAccountBalanceCallback() {
			@Override
			public void accountBalanceSet(float balance, Date date) {
				ingoingBalance = balance;
				ingoingBalanceDate = date;
				TransactionManager.createOrUpdateSetBalanceTransaction(ctx, accountId, ingoingBalance, ingoingBalanceDate);
				AccountManager.updateBalance(ctx, accountId);
				populateBalanceFields();
				if (ListFragment.hasActiveInstance()) {
					ListFragment.instance.updateTransactionsList();
				}
			}
		};
		SetAccountBalanceDialog dialog = new SetAccountBalanceDialog(ctx, callback, ingoingBalance, ingoingBalanceDate);
		dialog.show();
	}

	/**
	 * Recomputes the running balances for this account, passing null as the start date, and then
	 * its stored balance. The DataBase is closed before AccountManager reads again and the display
	 * is redrawn.
	 */
	private void recalculateAccountBalance() {
		DataBase db = new DataBase(ctx);
		RunningBalanceHelper.recalculateRunningBalanceForAccountFromStartDate(db, accountId, null);
		db.close();
        Toast.makeText(ctx, R.string.done, Toast.LENGTH_SHORT).show();
		AccountManager.updateBalance(ctx, accountId);
		populateBalanceFields();
		if (ListFragment.hasActiveInstance()) {
			ListFragment.instance.updateTransactionsList();
		}
	}
	
	/**
	 * The temporary filter limited to this account is installed before the tab switch, so the list
	 * opens already filtered.
	 */
	private void showTransactions() {
		Filter filter = new Filter();
		filter.accounts.add(accountId);
		FilterManager.setTemporaryFilter(filter);
		// Switch to the transaction list tab
		MoneyWise.instance.switchTab(1);
		this.dismiss();
	}

	/**
	 * Reads the account on every call so it shows what updateBalance just stored; a balance of
	 * -12.5 shows in the expense color, zero or more in white.
	 */
	private void populateBalanceFields() {
		AccountDO account = AccountManager.getAccount(ctx, accountId);
		balanceTxt.setText(CurrencyUtil.formatAmount(ctx, account.getBalance(), Preferences.getCurrency(ctx)));
		balanceTxt.setTextColor(ctx.getResources().getColor(account.getBalance() < 0 ? R.color.expense_btn_text : android.R.color.white));
		pendingBalanceTxt.setText(CurrencyUtil.formatAmount(ctx, account.getPendingBalance(), Preferences.getCurrency(ctx)));
	}

	/**
	 * A blank or whitespace-only name sets a field error and keeps the dialog open. A new account
	 * takes its opening balance from the initial-balance field, and its balance and pending
	 * balance start equal to it. An existing account keeps its loaded opening values, and its
	 * current balances are copied from storage so the update doesn't reset them. The set-balance
	 * transaction is then created or updated using the id held by accountToSave.
	 */
	private void save() {
		String name = nameField.getText().toString().trim();
		if (name.length() == 0) {
			nameField.setError(ctx.getString(R.string.error_illegal_name));
			return;
		}

		AccountDO accountToSave = new AccountDO(name, createNewAccount ? CurrencyUtil.textToFloat(ctx, initialBalanceField.getText().toString()) : ingoingBalance,
				createNewAccount ? getDateForNewAccount() : ingoingBalanceDate, commentField.getText().toString(), defaultClearedChb.isChecked(), includeInTotalBalanceChb.isChecked());
		AccountDB db = new AccountDB(ctx);
		if (createNewAccount) {
			// Parsed from the same text as the opening balance above, so both values match.
			float initialBalance = CurrencyUtil.textToFloat(ctx, initialBalanceField.getText().toString());
			accountToSave.setBalance(initialBalance);
			accountToSave.setPendingBalance(initialBalance);
			db.addAccount(accountToSave);
		} else {
			accountToSave.setId(accountId);
			// Keep the account's current balances
			AccountDO account = AccountManager.getAccount(ctx, accountId);
			accountToSave.setBalance(account.getBalance());
			accountToSave.setPendingBalance(account.getPendingBalance());
			db.updateAccount(accountToSave);
		}
		db.close();
		
		TransactionManager.createOrUpdateSetBalanceTransaction(ctx, accountToSave.getId(), accountToSave.getIngoingBalance(), accountToSave.getIngoingBalanceDate());
		propagateChange();
		dismiss();
	}
	
	/**
	 * Subtracting twelve months and then setting the day to 1 gives the first of the same month a
	 * year earlier; Calendar moves the year back when the month passes below January, and the time
	 * of day stays as now.
	 */
	private static Date getDateForNewAccount() {
		// First day of the month, twelve months ago
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -12);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * AccountManager is refreshed first because the spinner, filters, list, graph and accounts
	 * screen that follow read accounts through it; each fragment is touched only when it has an
	 * active instance.
	 */
	private void propagateChange() {
		AccountManager.refresh(ctx);
		if (RegisterFragment.hasActiveInstance()) {
			RegisterFragment.instance.updateAccountSpinner();
		}
		FilterManager.refresh(ctx);
		if (ListFragment.hasActiveInstance()) {
			ListFragment.instance.updateTransactionsList();
		}
		if (GraphFragment.hasActiveInstance()) {
			GraphFragment.instance.updateGraph();
		}
		if (AccountsFragment.hasActiveInstance()) {
			AccountsFragment.instance.onResume();
		}
	}

	/**
	 * Deleting the last remaining account is refused: an alert explains why, and its OK also
	 * closes this dialog. Otherwise the account's transaction count picks the confirmation text,
	 * with NAME and NUMBER replaced; for 3 transactions, NUMBER becomes "3". Confirming deletes
	 * the account, removes it from filters, refreshes the screens and closes.
	 */
	private void delete() {
		if (AccountManager.hasOnlyOneAccount(ctx)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.cant_delete_too_few)
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   ManageAccountDialog.this.dismiss();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AccountDB db = new AccountDB(ctx);
			int transactionCount = db.getNumberOfTransactionsForAccount(accountId);
			db.close();
			String message = transactionCount > 0 ? ctx.getString(R.string.delete_account_with_all_transactions_confirmation).replace("NAME", nameField.getText()).replace("NUMBER", String.valueOf(transactionCount))
									: ctx.getString(R.string.confirm_delete_account).replace("NAME", nameField.getText());
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message)
				   .setTitle(R.string.delete_account)
			       .setCancelable(true)
			       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			           // Does nothing itself; the alert closes on the button press and this dialog
			           // stays open.
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       })
			       .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Reset to 0 before deleting, so the remembered register position
			        	   // points at an account that still exists, since at least one remains.
			        	   SharedPreferencesManager.setStickyRegisterAccountIndex(ctx, 0);
			        	   AccountDB db = new AccountDB(ctx);
			        	   db.deleteAccount(accountId);
			        	   db.close();
			        	   FilterManager.updateFiltersAfterDeletedAccount(ctx, accountId);
			        	   propagateChange();
			        	   dismiss();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
