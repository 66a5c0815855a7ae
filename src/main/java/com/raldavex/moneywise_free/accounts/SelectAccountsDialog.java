/*
 * Lets the user tick several accounts in a multiple-choice list and reports the chosen ids through
 * an OnAccountsSelectedListener. Rows are AccountManager's account names by position. Incoming ids
 * are turned into positions to pre-check rows, and on OK the checked positions are turned back
 * into ids. Clear reports an empty set instead.
 */
package com.raldavex.moneywise_free.accounts;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAccountsDialog extends AppCompatDialog implements android.view.View.OnClickListener {
	private List<String> accounts;
	/**
	 * The empty set is replaced by the constructor argument, which checkSelectedAccounts iterates.
	 */
	private Set<Integer> selectedAccounts = new HashSet<>();
	
	private ListView listView;
	
	private Button okBtn;
	private Button clearBtn;
	
	private Context ctx = getContext();
	private OnAccountsSelectedListener callbackMultiple;
	
	public SelectAccountsDialog(Context context, Set<Integer> selectedAccounts, OnAccountsSelectedListener callbackMultiple) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		this.selectedAccounts = selectedAccounts;
		this.callbackMultiple = callbackMultiple;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.select_accounts);
		setTitle(R.string.select_accounts_to_filter);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
		
		listView = findViewById(R.id.account_list);
		okBtn = findViewById(R.id.ok_btn);
		clearBtn = findViewById(R.id.clear_btn);
		
		okBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		
		populateTable();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ok_btn:
			callbackMultiple.onUpdate(getSelectedAccounts());
			dismiss();
			break;
		case R.id.clear_btn:
			// Reports an empty set whatever rows are currently ticked.
			callbackMultiple.onUpdate(new HashSet<Integer>());
			dismiss();
			break;
		}
	}
	
	private void populateTable() {
		accounts = AccountManager.getAccountNames(ctx);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_multiple_choice, accounts);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		checkSelectedAccounts();
	}
	
	/**
	 * Each preselected id is converted to its list position, checked and scrolled to; with several
	 * ids, the list ends scrolled to whichever id the set yields last.
	 */
	private void checkSelectedAccounts() {
		for (Integer accountId : selectedAccounts) {
			int index = AccountManager.getIndexFromAccountId(accountId);
			listView.setItemChecked(index, true);
			listView.setSelection(index);
		}
	}
	
	/**
	 * Walks every position of the names list and keeps the ids of checked rows, relying on
	 * AccountManager's list index order matching the names list; rows never checked read as false.
	 */
	private Set<Integer> getSelectedAccounts() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		Set<Integer> accountIds = new HashSet<>();
	    for (int i = 0; i < accounts.size(); i++) {
	       if (checked.get(i)) {
	    	   accountIds.add(AccountManager.getAccountFromListIndex(ctx, i).getId());
	       }
	    }
	    return accountIds;
	}
}
