/*
 * Lets the user pick transactions from the active filter and run one batch action on the checked
 * ones. The transactions load once into a SimpleCheckboxListAdapter, and the same adapter instance
 * goes to TransactionListDialog. Checks made there are read back here when the counter refreshes
 * and when the executor is built. Choosing an option hides every value widget and then shows the
 * one it needs. After each click, the Run button is enabled only while a radio button is checked.
 * Run goes through a confirmation dialog built from the same widget state as the
 * BatchOperationExecutor. In the free app type a limitations dialog is shown instead.
 */
package com.raldavex.moneywise_free.batch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryAccessor;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.list.SimpleCheckboxListAdapter;
import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.List;

public class BatchOperationsDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * Initialized after the superclass constructor, so it is the dialog's own context and not the
     * raw one passed in.
     */
    private Context ctx = super.getContext();

    private TextView infoLabel;
    private Button openListDialogBtn;
    private RadioButton deleteRadio;
    private RadioButton moveToAccountRadio;
    private Spinner accountSpinner;
    private RadioButton currencyRadio;
    private Spinner currencySpinner;
    private RadioButton categoryRadio;
    private Spinner categorySpinner;
    private RadioButton setClearingStatusRadio;
    private CheckBox clearedChb;
    private Button runOperationBtn;
    private Button closeBtn;

    private SimpleCheckboxListAdapter adapter;
    /**
     * Fills the category spinner and maps a spinner position back to a category key, so both sides
     * use the same list order.
     */
    private CategoryAccessor categoryAccessor;

    public BatchOperationsDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
        categoryAccessor = new CategoryAccessor(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, and the left icon is then
        // set after the content.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.batch_operations_dialog);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        setTitle(ctx.getString(R.string.batch_operations_title));

        // The widgets must be bound before setupAdapter, because it writes the counter into
        // infoLabel.
        setWidgets();
        setupAdapter();
        populateAccountSpinner();
        populateCategorySpinner();
    }

    private void setWidgets() {
        infoLabel = (TextView)findViewById(R.id.batch_info);
        openListDialogBtn = (Button)findViewById(R.id.open_transaction_list_dialog);
        deleteRadio = (RadioButton)findViewById(R.id.delete_radio);
        moveToAccountRadio = (RadioButton)findViewById(R.id.move_to_account_radio);
        accountSpinner = (Spinner)findViewById(R.id.account_spinner);
        currencyRadio = (RadioButton)findViewById(R.id.set_currency_radio);
        currencySpinner = (Spinner)findViewById(R.id.currency_spinner);
        categoryRadio = (RadioButton)findViewById(R.id.set_category_radio);
        categorySpinner = (Spinner)findViewById(R.id.category_spinner);
        setClearingStatusRadio = (RadioButton)findViewById(R.id.set_clearing_status_radio);
        clearedChb = (CheckBox)findViewById(R.id.cleared_chb);
        runOperationBtn = (Button)findViewById(R.id.run_operation_btn);
        closeBtn = (Button)findViewById(R.id.close_btn);

        openListDialogBtn.setOnClickListener(this);
        deleteRadio.setOnClickListener(this);
        moveToAccountRadio.setOnClickListener(this);
        currencyRadio.setOnClickListener(this);
        categoryRadio.setOnClickListener(this);
        setClearingStatusRadio.setOnClickListener(this);
        runOperationBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
    }

    private void setupAdapter() {
        DataBase myDb = new DataBase(ctx);
        // All records matching the active filter are loaded once, and the checkbox states live in
        // the adapter from then on.
        List<TransactionDO> transactions =
                myDb.getRecords(FilterManager.getActiveFilter(ctx), -1, true);
        myDb.close();

        adapter = new SimpleCheckboxListAdapter(ctx, transactions);
        updateSelectedTransactionsCounter();
    }

    /**
     * A template is chosen by whether the active filter has settings, and its placeholders are
     * filled in. Example: with 120 listed and 15 checked, NUMBER1 becomes "120" and NUMBER2
     * becomes "15". An empty adapter reports 0 and 0.
     */
    private void updateSelectedTransactionsCounter() {
        int totalTransactions = 0;
        int selectedTransactions = 0;
        if (!adapter.isItEmptyOrWhat()) {
            selectedTransactions = adapter.getCheckedTransactionIDs().size();
            totalTransactions = adapter.getCount();
        }
        // The replacements are plain text substitutions on the resource string, so the templates
        // must contain the literal NUMBER1 and NUMBER2.
        String infoMsg =
                ctx.getResources()
                .getString(
                        FilterManager.getActiveFilter(ctx).hasFilterSettings() ? R.string.batch_info : R.string.batch_info_no_filter).
                        replace("NUMBER1", Integer.toString(totalTransactions)).
                        replace("NUMBER2", Integer.toString(selectedTransactions));
        infoLabel.setText(infoMsg);
    }

    private void populateAccountSpinner() {
        List<String> accounts = AccountManager.getAccountNames(ctx);
        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter(ctx, android.R.layout.simple_spinner_item, accounts);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

        accountSpinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.delete_radio:
                // Every option first hides all value widgets, and the chosen option then reveals
                // the one it needs; delete needs none.
                clearRadioBtns();
                break;
            case R.id.move_to_account_radio:
                clearRadioBtns();
                accountSpinner.setVisibility(View.VISIBLE);
                break;
            case R.id.set_currency_radio:
                clearRadioBtns();
                currencySpinner.setVisibility(View.VISIBLE);
                break;
            case R.id.set_category_radio:
                clearRadioBtns();
                categorySpinner.setVisibility(View.VISIBLE);
                break;
            case R.id.set_clearing_status_radio:
                clearRadioBtns();
                clearedChb.setVisibility(View.VISIBLE);
                break;
            case R.id.close_btn:
                this.dismiss();
                break;
            case R.id.open_transaction_list_dialog:
                // The callback refreshes the counter when the list dialog's OK is pressed, after
                // the user has changed checks on the shared adapter.
                OnTransactionListUpdatedListener onTransactionListUpdatedListener =
                        new OnTransactionListUpdatedListener() {
                            @Override
                            public void onTransactionListUpdated() {
                                updateSelectedTransactionsCounter();
                            } };
                new TransactionListDialog(ctx, adapter, onTransactionListUpdatedListener).show();
                break;
            case R.id.run_operation_btn:
                // Batch operations are not available in the free version.
                if (AppType.isFree(ctx)) {
                    AppType.showLimitationsDialogFunction(ctx, R.string.batch_operations_title);
                } else {
                    BatchOperationExecutor batchOperationExecutor = getBatchOperationExecutor();
                    showConfirmationDialogAndRun(batchOperationExecutor);
                }
                break;
        }

        // This runs after every click, including Close, so the Run button follows whether any
        // operation radio is checked.
        runOperationBtn.setEnabled(isAnyRadioSelected());
    }

    /**
     * Builds the text from the checked option's template: VALUE is replaced by the chosen value's
     * label when there is one, then NUMBER by the checked count. Example: moving 3 transactions to
     * an account named Savings fills VALUE with "Savings" and NUMBER with "3". It throws when no
     * option radio is checked.
     */
    private String getConfirmationMessage() {
        String message;
        String value = null;
        if (deleteRadio.isChecked()) {
            message = ctx.getResources().getString(R.string.batch_delete_confirmation);
        }
        else if (moveToAccountRadio.isChecked()) {
            message = ctx.getResources().getString(R.string.batch_move_confirmation);
            value = AccountManager.getAccountFromListIndex(ctx, accountSpinner.getSelectedItemPosition()).getName();
        }
        else if (currencyRadio.isChecked()) {
            message = ctx.getResources().getString(R.string.batch_set_currency_confirmation);
            value = (String) currencySpinner.getSelectedItem();
        }
        else if (categoryRadio.isChecked()) {
            message = ctx.getResources().getString(R.string.batch_set_category_confirmation);
            // The category label comes from the formatted list, so surrounding whitespace is
            // trimmed before it goes into the message.
            value = ((String) categorySpinner.getSelectedItem()).trim();
        }
        else if (setClearingStatusRadio.isChecked()) {
            message = ctx.getResources().getString(R.string.batch_set_cleared_confirmation);
            // The cleared state is shown as the cleared or pending label, following the checkbox.
            value = ctx.getResources().getString(
                    clearedChb.isChecked() ? R.string.cleared : R.string.pending);
        }
        else {
            throw new RuntimeException("Unsupported operation");
        }

        if (value != null) {
            message = message.replace("VALUE", value);
        }
        return message.replace("NUMBER", Integer.toString(adapter.getCheckedTransactionIDs().size()));
    }

    /**
     * The branches follow the same radio order as getConfirmationMessage, so the confirmation
     * describes the operation that will run. Each value is taken in the type that
     * BatchOperationExecutor.execute casts it to.
     */
    private BatchOperationExecutor getBatchOperationExecutor() {
        BatchOperationEnum operation;
        Object value;

        if (deleteRadio.isChecked()) {
            operation = BatchOperationEnum.DELETE;
            value = null;
        }
        else if (moveToAccountRadio.isChecked()) {
            operation = BatchOperationEnum.MOVE_TO_ACCOUNT;
            // The account ID comes from the spinner position through the same list index mapping
            // used to fill the spinner.
            value = AccountManager.getAccountFromListIndex(ctx, accountSpinner.getSelectedItemPosition()).getId();
        }
        else if (currencyRadio.isChecked()) {
            operation = BatchOperationEnum.SET_CURRENCY;
            value = currencySpinner.getSelectedItem();
        }
        else if (categoryRadio.isChecked()) {
            operation = BatchOperationEnum.SET_CATEGORY;
            // The category key comes from the spinner position through the same accessor whose
            // formatted list filled the spinner.
            value  = categoryAccessor.getIdFromListPos(categorySpinner.getSelectedItemPosition());
        }
        else if (setClearingStatusRadio.isChecked()) {
            operation = BatchOperationEnum.SET_CLEARING_STATUS;
            value = clearedChb.isChecked();
        }
        else {
            throw new RuntimeException("Unsupported operation");
        }

        return new BatchOperationExecutor(ctx, adapter.getCheckedTransactionIDs(), operation, value);
    }

    /**
     * The message is built when the dialog is shown. Proceed runs the executor and then closes
     * this dialog, while Cancel only closes the confirmation.
     */
    private void showConfirmationDialogAndRun(BatchOperationExecutor batchOperationExecutor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(getConfirmationMessage())
                .setTitle(R.string.batch_operations_title)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                    }
                })
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        batchOperationExecutor.execute();
                        BatchOperationsDialog.this.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This clears the selected flag on each radio and hides every value widget, so at most one
     * value widget is visible after the caller shows its own.
     */
    private void clearRadioBtns() {
        deleteRadio.setSelected(false);
        moveToAccountRadio.setSelected(false);
        currencyRadio.setSelected(false);
        categoryRadio.setSelected(false);
        setClearingStatusRadio.setSelected(false);

        accountSpinner.setVisibility(View.GONE);
        currencySpinner.setVisibility(View.GONE);
        categorySpinner.setVisibility(View.GONE);
        clearedChb.setVisibility(View.GONE);
    }

    private boolean isAnyRadioSelected() {
        return deleteRadio.isChecked() ||
                moveToAccountRadio.isChecked() ||
                currencyRadio.isChecked() ||
                categoryRadio.isChecked() ||
                setClearingStatusRadio.isChecked();
    }

    private void populateCategorySpinner() {
        List<String> categories = categoryAccessor.getAllCategoriesFormatted();
        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter(ctx, android.R.layout.simple_spinner_item, categories);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

        categorySpinner.setAdapter(spinnerArrayAdapter);
        // Starts on the first category, so a selected item exists when the confirmation text is
        // built.
        categorySpinner.setSelection(0);
    }
}
