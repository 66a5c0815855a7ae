/*
 * Shows a details dialog for one stored transaction, loaded by id in the constructor, with Close,
 * Edit and Delete buttons. The constructor inflates the layout, binds views in setupView and then
 * fills them in populateTable. populateTable reads tags, split categories, transfer and recurring
 * details through database helpers, each opened and closed around its query. The cleared checkbox
 * writes its state back through TransactionManager and redraws the table. The recurring checkbox
 * opens a RecurringDialog whose callback creates, updates or deletes the schedule and sets a dirty
 * flag that Close acts on. Deletes and clearing changes refresh the ListFragment's list when an
 * instance is active.
 */
package com.raldavex.moneywise_free.list;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.categories.SplitCategoryHelper;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.RecurringDB;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.db.TransferDB;
import com.raldavex.moneywise_free.recurring.RecurringDO;
import com.raldavex.moneywise_free.recurring.RecurringDialog;
import com.raldavex.moneywise_free.recurring.RecurringDialogCallback;
import com.raldavex.moneywise_free.recurring.RecurringManager;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.transfer.TransferDO;
import com.raldavex.moneywise_free.transfer.TransferDialog;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.Util;

import java.text.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * Listens to view clicks (the recurring checkbox), to clicks on its own three buttons, and to
 * checked-state changes (the cleared checkbox).
 */
public class TransactionDetailsDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Taken from super.getContext() once and used for every database helper, string lookup and
     * child dialog.
     */
    private Context ctx;
    /**
     * Stays null when the id matched no record; show() then does nothing and populateTable returns
     * at once.
     */
    private TransactionDO loadedTransactionDO;
    private TextView dateField, expenseOrIncomeField, descriptionField, categoryField, splitField, amountField, amountInDefaultCurrencyLabel, amountInDefaultCurrencyField, noteField;
    private LinearLayout splitRow, tagsField;
    private TableRow transferAccountRow, amountInDefaultCurrencyRow;
    private TextView transferAccountKey, transferAccountValue;
    private TextView accountField, accountBalance;
    private CheckBox clearedChb, recurringTxnChb;
    private TextView wasARecurringTransactionLabel;
    /**
     * hasDirtyRecurring is set when a schedule is saved and consumed by closeBtnClicked.
     * checkboxChangedListenerDisabled is raised around programmatic setChecked calls so
     * onCheckedChanged does not write the shown value back to the database.
     */
    private boolean hasDirtyRecurring = false, checkboxChangedListenerDisabled;

    public TransactionDetailsDialog(Context context, long transactionId) {
        super(context);

        ctx = super.getContext();

        DataBase db = new DataBase(ctx);
        // The record is read once here; later changes in this dialog are mirrored into this object
        // instead of being reloaded.
        loadedTransactionDO = db.getRecord(transactionId);
        db.close();

        if (loadedTransactionDO == null) {
        	Log.e(MoneyWise.TAG, "transaction == null, id=" + transactionId);
            // dismiss() before the dialog is shown; returning early leaves the views unbound,
            // which is why show() and populateTable check for null.
            dismiss();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.transaction_details_dialog, null);
        setupView(layout);
        setTitle(ctx.getString(R.string.expense_details));

        setView(layout);
        // Every button uses this dialog as its listener; onClick(DialogInterface, int) maps
        // Positive to Close, Negative to Edit and Neutral to Delete.
        setButton(BUTTON_POSITIVE, ctx.getString(R.string.close), this);
        setButton(BUTTON_NEGATIVE, ctx.getString(R.string.edit), this);
        setButton(BUTTON_NEUTRAL, ctx.getString(R.string.delete), this);

        // Must run after setupView, because it writes into the bound view fields.
        populateTable();
    }

    @Override
    public void show() {
        if (loadedTransactionDO != null) { // nothing to show for a transaction that no longer exists
            super.show();
        }
    }

    private void setupView(View detailsView) {
        accountField = (TextView) detailsView.findViewById(R.id.account);
    	expenseOrIncomeField = (TextView) detailsView.findViewById(R.id.expense_or_income);
        dateField = (TextView) detailsView.findViewById(R.id.details_date);
        transferAccountRow = (TableRow) detailsView.findViewById(R.id.transfer_account_row);
        transferAccountKey = (TextView) detailsView.findViewById(R.id.transfer_account_key);
        transferAccountValue = (TextView) detailsView.findViewById(R.id.transfer_account_value);
        categoryField = (TextView) detailsView.findViewById(R.id.details_category);
        splitRow = (LinearLayout) detailsView.findViewById(R.id.details_split_row);
        splitField = (TextView) detailsView.findViewById(R.id.details_split);
        descriptionField = (TextView) detailsView.findViewById(R.id.details_description);
        amountField = (TextView) detailsView.findViewById(R.id.details_amount);
        amountInDefaultCurrencyRow = (TableRow) detailsView.findViewById(R.id.amount_in_default_currency_row);
        amountInDefaultCurrencyLabel = (TextView) detailsView.findViewById(R.id.amount_in_default_currency);
        amountInDefaultCurrencyField = (TextView) detailsView.findViewById(R.id.details_amount_in_default_currency);
        accountBalance = (TextView) detailsView.findViewById(R.id.details_account_balance);
        tagsField = (LinearLayout) detailsView.findViewById(R.id.details_tags);
        noteField = (TextView) detailsView.findViewById(R.id.details_note);
        recurringTxnChb = (CheckBox) detailsView.findViewById(R.id.recurring_transaction);
        wasARecurringTransactionLabel = (TextView) detailsView.findViewById(R.id.was_a_recurring);
        clearedChb = (CheckBox) detailsView.findViewById(R.id.details_cleared);
        // The cleared box reacts to any state change, including programmatic ones, hence the
        // disable flag in populateTable.
        clearedChb.setOnCheckedChangeListener(this);
        // A click listener rather than a checked-change listener, so the setChecked calls in
        // populateTable and the recurring callbacks never reopen the recurring dialog.
        recurringTxnChb.setOnClickListener(this);
        clearedChb.setVisibility(Preferences.isClearedEnabled(ctx) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.recurring_transaction:
            // In the free edition the click has already ticked the box, so it is unticked again
            // after the limitations dialog is shown.
            if (AppType.isPayd(getContext()))
                recurringTransactionClicked();
            else {
                AppType.showLimitationsDialog(ctx, ctx.getString(R.string.recuring_limitation));
                recurringTxnChb.setChecked(false);
            }
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case BUTTON_POSITIVE:
            closeBtnClicked();
            break;
        case BUTTON_NEGATIVE:
            editBtnClicked();
            break;
        case BUTTON_NEUTRAL:
            // A transfer is deleted as a whole, meaning every transaction sharing its transfer id;
            // any other transaction is deleted alone.
            if (loadedTransactionDO.isTransfer())
                deleteBtnClicked(deleteTransferConfirmedClickListener());
            else
                deleteBtnClicked(deleteConfirmedClickListener());
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips the change populateTable makes while loading the stored value.
        if (checkboxChangedListenerDisabled)
            return;

        switch (buttonView.getId()) {
        case R.id.details_cleared:
            // Persists the new status, then redraws the table and refreshes the list so both
            // reflect it.
            TransactionManager.setClearingStatus(ctx, loadedTransactionDO, isChecked);
            populateTable();
            updateTransactionList();
            break;
        }
    }

    /**
     * Called from the constructor and again after each clearing change; the tags container is
     * emptied first so a redraw does not duplicate tags.
     */
    private void populateTable() {
        if (loadedTransactionDO == null)
            return;

        DataBase db = new DataBase(ctx);
        List<Tag> transactionTags = db.getTags(loadedTransactionDO.getId());
        db.close();

        DateFormat df = Preferences.dateFormat(ctx);
        String date = df.format(loadedTransactionDO.getDate());
        // The date uses the user's preferred format, while the time always uses the platform's
        // short time format.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(loadedTransactionDO.getDate());
        // getWeekday is used as an index, so it must lie within the weekday array's bounds.
        String weekday = Util.getWeekdaysArray()[loadedTransactionDO.getWeekday()];

        // Replaces the constructor's title with one that carries the record id, for example "…
        // #42".
        setTitle(ctx.getString(R.string.expense_details) + " #" + loadedTransactionDO.getId());
        accountField.setText(AccountManager.getAccount(ctx, loadedTransactionDO.getAccountId()).getName());
        expenseOrIncomeField.setText(loadedTransactionDO.isExpense() ? R.string.expense : R.string.income);
        expenseOrIncomeField.setTextColor(ctx.getResources().getColor(loadedTransactionDO.isExpense() ? R.color.expense_btn_text : R.color.income_btn_text));
        dateField.setText(date + " " + time + "  [" + weekday + "]");
        categoryField.setText(CategoryManager.getCategoryName(ctx, loadedTransactionDO.getCategory()));
        descriptionField.setText(loadedTransactionDO.getDescription());
        noteField.setText(loadedTransactionDO.hasNote() ? loadedTransactionDO.getNote() : ctx.getString(R.string.none));

        // Shown without sign and in the transaction's own currency; expense or income is conveyed
        // by the field above.
        String amount = CurrencyUtil.formatAmount(ctx, Math.abs(loadedTransactionDO.getAmount()), Currency.getInstance(loadedTransactionDO.getCurrencyCode()));
        amountField.setText(amount);

        // The running balance is always formatted in the default currency.
        accountBalance.setText(CurrencyUtil.formatAmount(ctx, loadedTransactionDO.getAccountBalance(), Preferences.getCurrency(ctx)));

        Currency defaultCurrency = Preferences.getCurrency(ctx);
        // The extra row appears only when the transaction's currency differs from the default one,
        // for example a EUR transaction when USD is the default, labelled with the default
        // currency's code.
        if (!loadedTransactionDO.getCurrencyCode().equals(defaultCurrency.getCurrencyCode())) {
            amountInDefaultCurrencyRow.setVisibility(View.VISIBLE);
            amountInDefaultCurrencyLabel.setText(ctx.getString(R.string.amount_in) + " " + defaultCurrency.getCurrencyCode());
            // Without an exchange rate no converted amount is shown; a smaller italic placeholder
            // takes its place.
            if (ExchangeRateManager.hasExchangeRate(ctx, loadedTransactionDO.getCurrencyCode())) {
                amountInDefaultCurrencyField.setText(CurrencyUtil.formatAmount(ctx, Math.abs(loadedTransactionDO.getAmountInDefaultCurrency()), defaultCurrency));
            } else {
                amountInDefaultCurrencyField.setText(R.string.missing_exchange_rate);
                amountInDefaultCurrencyField.setTypeface(null, Typeface.ITALIC);
                amountInDefaultCurrencyField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }

        // Only split transactions get the split row listing their parts.
        if (loadedTransactionDO.getCategoryId() == CategoryManager.SPLIT_CATEGORY_ID)
            populateSplitCategories(loadedTransactionDO.getId(), loadedTransactionDO.getCurrency());

        // Without the flag this setChecked would trigger onCheckedChanged and save the status
        // again.
        checkboxChangedListenerDisabled = true;
        clearedChb.setChecked(loadedTransactionDO.isCleared());
        checkboxChangedListenerDisabled = false;

        tagsField.removeAllViews();
        // An empty tag list shows a single "none" text; otherwise each tag view is followed by a
        // spacer view.
        if (transactionTags.isEmpty()) {
            TextView textView = new TextView(ctx);
            textView.setText(R.string.none);
            tagsField.addView(textView);
        } else {
            for (Tag tag : transactionTags) {
                tagsField.addView(tag.createView(ctx));
                tagsField.addView(Tag.nbsp(ctx));
            }
        }

        if (loadedTransactionDO.isTransfer()) {
            TransferDB transferDB = new TransferDB(ctx);
            TransferDO transferDO = transferDB.getTransferDetails(loadedTransactionDO.getTransferId());
            transferDB.close();

            // A missing transfer record leaves the transfer row hidden and also skips the
            // recurring section below.
            if (transferDO == null)
                return;

            // The sign decides the direction: a negative leg is money leaving, so the row names
            // the destination account; otherwise it names the source account.
            boolean isExpense = (loadedTransactionDO.getAmount() < 0);
            if (isExpense) {
                transferAccountKey.setText(R.string.transfer_to_note);
                AccountDO toAccount = AccountManager.getAccount(ctx, transferDO.getToAccount());
                transferAccountValue.setText(toAccount.getName());
            } else {
                transferAccountKey.setText(R.string.transfer_from_note);
                AccountDO fromAccount = AccountManager.getAccount(ctx, transferDO.getFromAccount());
                transferAccountValue.setText(fromAccount.getName());
            }
            transferAccountRow.setVisibility(View.VISIBLE);
        }

        if (loadedTransactionDO.isRecurringTransaction()) {
            recurringTxnChb.setChecked(true);
            RecurringDB recurringDB = new RecurringDB(ctx);
            RecurringDO rt = recurringDB.getRecurringTransaction(loadedTransactionDO.getRecurringId());
            // if there are several transactions involved in the same recurring
            // transaction we only the allow the last one to be changed
            TransactionDO rtLast = recurringDB.getLastRecurringTransaction(loadedTransactionDO.getRecurringId());
            // Older instances hide the checkbox and show the "was a recurring" label instead, so
            // only the latest one offers the schedule editor.
            if (rtLast.getId() != loadedTransactionDO.getId()) {
                recurringTxnChb.setVisibility(View.GONE);
                wasARecurringTransactionLabel.setVisibility(View.VISIBLE);
            } else {
                // For a count of 2 the title reads: the "every" text, 2, the period name, then the
                // click-to-edit text, joined by spaces.
                recurringTxnChb.setText(createRecurringTransactionCheckboxTitle(rt.getPeriodCount(), rt.getPeriod()));
            }
            recurringDB.close();
        }
    }

    /**
     * rtPeriod indexes the recurring_period string array, so it must be a valid position in it.
     */
    private String createRecurringTransactionCheckboxTitle(int rtPeriodCount, int rtPeriod) {
        String every = ctx.getString(R.string.recurrs_every);
        String period = ctx.getResources().getStringArray(R.array.recurring_period)[rtPeriod];
        String clickToEdit = ctx.getString(R.string.click_to_edit);
        return every + " " + rtPeriodCount + " " + period + " " + clickToEdit;
    }

    private void populateSplitCategories(long transactionId, Currency currency) {
        SplitCategoryDB db = new SplitCategoryDB(ctx);
        List<SplitCategoryDO> list = db.getSplitCategoriesForTransaction(transactionId);
        db.close();

        // The "\n" separator puts each split part on its own line.
        String splitString = SplitCategoryHelper.prettyPrintSplitCategories(ctx, list, currency, "\n");
        splitField.setText(splitString);

        splitRow.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes only the loaded transaction; the confirmation wrapper in deleteBtnClicked dismisses
     * this dialog afterwards.
     */
    private OnClickListener deleteConfirmedClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TransactionManager.deleteTransaction(ctx, loadedTransactionDO);
                updateTransactionList();
            }
        };
    }

    private OnClickListener deleteTransferConfirmedClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataBase db = new DataBase(ctx);
                // Looks up all transactions sharing the transfer id, so both legs are deleted
                // whichever leg this dialog shows.
                List<TransactionDO> transactionsInvolvedInATransfer = db.findTransactionsInvolvedInATransfer(loadedTransactionDO.getTransferId());
                db.close();

                for (TransactionDO tdo : transactionsInvolvedInATransfer) {
                    TransactionManager.deleteTransaction(ctx, tdo);
                }
                updateTransactionList();
            }
        };
    }

    /**
     * With no active ListFragment nothing is refreshed.
     */
    private void updateTransactionList() {
        if (ListFragment.hasActiveInstance())
            ListFragment.instance.updateTransactionsList();
    }

    /**
     * Asks for confirmation; Yes runs the given delete listener and then closes this details
     * dialog, while No leaves both dialogs open.
     */
    private void deleteBtnClicked(final OnClickListener deleteConfirmedListener) {
        AlertDialog d = new AlertDialog.Builder(ctx)
        .setMessage(R.string.delete_record)
        .setPositiveButton(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                deleteConfirmedListener.onClick(arg0, arg1);
                dismiss();
            }
        })
        .setNegativeButton(R.string.no, new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).create();

        d.show();
    }

    private void closeBtnClicked() {
        // Only when a schedule was saved here: RecurringManager is asked to check for recurring
        // transactions, and the list is refreshed when that check returns true.
        if (hasDirtyRecurring) {
            RecurringManager rm = new RecurringManager(ctx);
            if (rm.checkForRecurringTransactions()) {
                if (ListFragment.hasActiveInstance())
                    ListFragment.instance.updateTransactionsList();
            }
            // Reset so the check is not repeated for the same save.
            hasDirtyRecurring = false;
        }

        dismiss();
    }

    private void editBtnClicked() {
        // Transfers are edited in a TransferDialog by transfer id; others go to the main activity,
        // but only when its instance exists. This dialog is dismissed in both cases.
        if (loadedTransactionDO.isTransfer()) {
            TransferDialog td = new TransferDialog(ctx, loadedTransactionDO.getTransferId());
            td.show();
        } else {
            if (MoneyWise.instance != null)
                MoneyWise.instance.editTransaction(loadedTransactionDO.getId());
        }
        dismiss();
    }

    private void recurringTransactionClicked() {
    	// The click has already toggled the box, so it is set back to the stored state; only the
    	// callbacks below change it for real.
    	recurringTxnChb.setChecked(loadedTransactionDO.isRecurringTransaction());
        // Computed before the callback is built so the anonymous class can capture it as a final
        // value.
        final int otherLegOfATransfer = getPossibleOtherLegOfATransfer();
        RecurringDialogCallback callback = new RecurringDialogCallback() {
            @Override
            public void onSave(int periodCount, int period, Date startDate, boolean isRecurring, boolean autoCommit) {
            	RecurringDB recurringDB = new RecurringDB(ctx);
            	// Three cases: update the existing schedule, create one covering both transfer
            	// legs, or create one for this transaction alone. A new id is stored in
            	// loadedTransactionDO so the next click updates instead of adding.
            	if (loadedTransactionDO.isRecurringTransaction()) {
            		recurringDB.updateRecurringTransaction(new RecurringDO(loadedTransactionDO.getRecurringId(),
            				periodCount, period, startDate, isRecurring, autoCommit));
            	} else if (otherLegOfATransfer > 0) {
                    int id = recurringDB.addTransferAsRecurringTransaction(loadedTransactionDO.getId(), otherLegOfATransfer, periodCount, period, startDate, isRecurring, autoCommit);
                    loadedTransactionDO.setRecurringId(id);
                } else {
                    int id = recurringDB.addRecurringTransaction(loadedTransactionDO.getId(), periodCount, period, startDate, isRecurring, autoCommit);
                    loadedTransactionDO.setRecurringId(id);
                }
                recurringDB.close();
                recurringTxnChb.setText(createRecurringTransactionCheckboxTitle(periodCount, period));
                recurringTxnChb.setChecked(true);
                // Tells closeBtnClicked to run the recurring check when the dialog is closed.
                hasDirtyRecurring = true;
            }

            @Override
            public void onStop() {
                RecurringDB recurringDB = new RecurringDB(ctx);
                // Deletes the schedule, then sets the in-memory recurring id to -1 and resets the
                // checkbox text and state.
                recurringDB.deleteRecurringTransaction(loadedTransactionDO.getRecurringId());
                recurringDB.close();
                loadedTransactionDO.setRecurringId(-1);
                recurringTxnChb.setText(R.string.recurring_transaction);
                recurringTxnChb.setChecked(false);
            }
        };

        // The current recurring id and the transaction date are handed to the schedule editor.
        RecurringDialog rd = new RecurringDialog(ctx, loadedTransactionDO.getRecurringId(), loadedTransactionDO.getDate(), callback);
        rd.show();
    }

    /**
     * Returns the id of the transfer's other transaction, or -1 when this is not a transfer; the
     * save callback treats only values above zero as a transfer leg.
     */
    private int getPossibleOtherLegOfATransfer() {
        int otherLegId = -1;
        if (loadedTransactionDO.isTransfer()) {
            TransferDB tdb = new TransferDB(ctx);
            List<Integer> transferIds = tdb.getTheTwoLegsInvoldedInATransfer(loadedTransactionDO.getTransferId());
            // Expects exactly two legs and takes whichever is not this one; for legs [12, 13] and
            // this id 13 the result is 12.
            otherLegId = transferIds.get(0) == loadedTransactionDO.getId() ? transferIds.get(1) : transferIds.get(0);
            tdb.close();
        }
        return otherLegId;
    }
}
