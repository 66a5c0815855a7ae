/*
 * Shows the transactions of a SimpleCheckboxListAdapter owned by the caller, so checks changed
 * here stay in that same adapter after dismissal. A checkbox toggles between unchecking every row
 * and checking every row. OK notifies the listener so the owner can refresh, then closes the
 * dialog.
 */
package com.raldavex.moneywise_free.batch;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.list.SimpleCheckboxListAdapter;

public class TransactionListDialog extends AppCompatDialog implements View.OnClickListener {
    private ListView transactionsList;
    private CheckBox clearAllChb;
    private Button okBtn;

    /**
     * Starts true, so the first toggle click unchecks every row.
     */
    private boolean isInModeClearAll = true;

    private SimpleCheckboxListAdapter adapter;
    private OnTransactionListUpdatedListener onListUpdatedListener;

    public TransactionListDialog(Context context,
                                 SimpleCheckboxListAdapter adapter,
                                 OnTransactionListUpdatedListener onListUpdatedListener) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
        this.adapter = adapter;
        this.onListUpdatedListener = onListUpdatedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, as the left icon needs.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.batch_transaction_list_dialog);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        setTitle(getContext().getString(R.string.transactions));

        transactionsList = (ListView)findViewById(R.id.batch_transactions);
        clearAllChb = (CheckBox)findViewById(R.id.clear_all_chb);
        okBtn = (Button)findViewById(R.id.ok_btn);

        clearAllChb.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        transactionsList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_all_chb:
                clearAllClicked();
                break;
            case R.id.ok_btn:
                // The listener is called before dismissal, while the shared adapter holds the
                // user's final checks.
                onListUpdatedListener.onTransactionListUpdated();
                this.dismiss();
                break;
        }
    }

    /**
     * Each click flips the mode. Example: the first click unchecks all rows and relabels the box
     * "select all"; the second checks all rows and relabels it "clear all". The box itself is kept
     * ticked either way, and only its label changes.
     */
    private void clearAllClicked() {
        if (isInModeClearAll) {
            // This is the same adapter instance that was passed to setAdapter in onCreate.
            SimpleCheckboxListAdapter adapter = (SimpleCheckboxListAdapter)transactionsList.getAdapter();
            adapter.setAllChecked(false);
            clearAllChb.setText(R.string.select_all);

        }
        else {
            SimpleCheckboxListAdapter adapter = (SimpleCheckboxListAdapter)transactionsList.getAdapter();
            adapter.setAllChecked(true);
            clearAllChb.setText(R.string.clear_all);
        }
        clearAllChb.setChecked(true);
        isInModeClearAll = !isInModeClearAll;
    }
}
