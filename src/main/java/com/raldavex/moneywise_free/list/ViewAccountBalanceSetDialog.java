/*
 * A dialog that shows one balance-setting transaction by id (date, account and balance) and lets
 * the user close it, delete it after a yes/no prompt, or enter a new balance. Delete and save both
 * write through TransactionManager, then rebuild the account's ingoing balance from its latest
 * balance setter, then refresh any active list and accounts fragments. populateDialog loads the
 * record in onCreate and again after a save, and dismisses the dialog if the record is missing.
 */
package com.raldavex.moneywise_free.list;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AccountsFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.CurrencyUtil;

public class ViewAccountBalanceSetDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * Field initializers run after the super constructor, so ctx is whatever getContext returns
     * once the DialogTheme wrapper is in place; the alert dialogs built from it use that context
     * too.
     */
    private Context ctx = super.getContext();
    private long transactionId;
    private TransactionDO loadedTransactionDO;
    private TextView accountField;
    private TextView dateField;
    private TextView runningBalance;
    private Button closeBtn, editBtn, deleteBtn;

    public ViewAccountBalanceSetDialog(Context ctx, long transactionId) {
        super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
        this.transactionId = transactionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_account_balance_set_dialog);
        setTitle(ctx.getString(R.string.setting_account_balance));
        setCancelable(true);

        accountField = (TextView) findViewById(R.id.account);
        dateField = (TextView) findViewById(R.id.details_date);
        runningBalance = (TextView) findViewById(R.id.details_running_balance);

        closeBtn = (Button) findViewById(R.id.close_btn);
        deleteBtn = (Button) findViewById(R.id.delete_btn);
        editBtn = (Button) findViewById(R.id.edit_btn);

        closeBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        populateDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The delete action is built here but runs only when the user confirms with yes.
            case R.id.delete_btn: deleteBtnClicked(deleteConfirmedClickListener());break;
            case R.id.edit_btn: editBtnClicked();break;
            case R.id.close_btn: dismiss();break;
        }
    }

    private void populateDialog() {
        DataBase db = new DataBase(ctx);
        loadedTransactionDO = db.getRecord(transactionId);
        db.close();

        // If no record exists for the id, the dialog logs and closes, leaving its fields unset.
        if (loadedTransactionDO == null) {
            Log.e(MoneyWise.TAG, "transaction == null, id="+transactionId);
            dismiss();
            return;
        }

        String dateStr = Preferences.dateFormat(ctx).format(loadedTransactionDO.getDate());
        dateField.setText(dateStr);

        accountField.setText(
                AccountManager.getAccount(ctx, loadedTransactionDO.getAccountId()).getName()
        );
        runningBalance.setText(
                CurrencyUtil.formatAmount(ctx, loadedTransactionDO.getAccountBalance(), Preferences.getCurrency(ctx))
        );
    }

    private DialogInterface.OnClickListener deleteConfirmedClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The record is deleted before the ingoing balance is recomputed, so the
                // recomputation no longer sees it; the UI refresh comes last, after both writes.
                TransactionManager.deleteTransaction(ctx, loadedTransactionDO);
                AccountManager.updateIngoingBalanceWithLatestBalanceSetter(ctx, loadedTransactionDO.getAccountId());
                propagateChange();
            }
        };
    }

    private void deleteBtnClicked(final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.delete_record);
        // Yes runs the action and then also dismisses this dialog, since the record may be gone;
        // No does nothing beyond closing the prompt.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onClickListener.onClick(dialog, id);
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // just close this dialog
            }
        });
        builder.show();
    }

    private void editBtnClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.set_account_balance);
        String dateStr = Preferences.dateFormat(ctx).format(loadedTransactionDO.getDate());
        String accountName = AccountManager.getAccount(ctx, loadedTransactionDO.getAccountId()).getName();
        // ACCOUNT_NAME and DATE are literal placeholders in the string resource, replaced by plain
        // text substitution.
        String message = ctx.getString(R.string.enter_new_account_balance).replace("ACCOUNT_NAME", accountName).replace("DATE", dateStr);
        builder.setMessage(message);

        final EditText input = new EditText(ctx);
        input.setHint(CurrencyUtil.formatAmountWithNoCurrency(ctx, loadedTransactionDO.getAccountBalance()));
        // Number input with both decimal and signed flags, so negative balances such as -50.25 can
        // be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder.setView(input);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // close dialog
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String value = input.getText().toString().trim();

                // Disallow blank value
                if (value.length() == 0) return;

                float balance = CurrencyUtil.textToFloat(ctx, value);
                // The call takes the account id and the loaded record's date, not transactionId.
                TransactionManager.createOrUpdateSetBalanceTransaction(ctx, loadedTransactionDO.getAccountId(), balance, loadedTransactionDO.getDate());
                AccountManager.updateIngoingBalanceWithLatestBalanceSetter(ctx, loadedTransactionDO.getAccountId());
                propagateChange();

                // Reloads by transactionId so the dialog shows the balance after the save.
                populateDialog();
            }
        });

        builder.show();
    }

    private void propagateChange() {
        // Reaches the fragments through static instances and refreshes only those reported active.
        if (ListFragment.hasActiveInstance()) ListFragment.instance.updateTransactionsList();
        if (AccountsFragment.hasActiveInstance()) {
            AccountsFragment.instance.onResume();
        }
    }
}
