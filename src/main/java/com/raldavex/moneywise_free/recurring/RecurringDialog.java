/*
 * Edits the recurring settings of a transaction: a period count, a unit spinner and two
 * checkboxes, with a preview of the next date recomputed from lastTransactionDate after each edit.
 * For a positive recurringId the fields are loaded from RecurringDB first. OK reports the choices
 * through RecurringDialogCallback.onSave, first asking for confirmation when more than four copies
 * would be due at once. Turn off exists only for an existing recurring and calls onStop.
 */
package com.raldavex.moneywise_free.recurring;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.RecurringDB;

import java.util.Date;
import java.util.GregorianCalendar;

public class RecurringDialog extends AlertDialog implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The field initializer runs after super(context), so the context is already available here.
     */
    private Context ctx = super.getContext();
    private int recurringId;
    private EditText periodCountField;
    private Spinner periodSpinner;
    private TextView nextDateField;
    private RecurringDialogCallback callback;
    private Date lastTransactionDate;
    private RecurringDO recurringDO;
    private CheckBox markNewAsClearedChb;
    private CheckBox addNewAheadOfTimeChb;

    public RecurringDialog(Context context, int recurringId, Date lastTransactionDate,
                           RecurringDialogCallback callback) {
        super(context);
        this.recurringId = recurringId;
        this.callback = callback;
        this.lastTransactionDate = lastTransactionDate;
        View top = LayoutInflater.from(getContext()).inflate(R.layout.recurring_dialog, null);
        setupView(top);
        setTitle(R.string.recurring_transaction);
        setView(top);
        setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), this);
        // A positive id means an existing recurring; zero or a negative id means a new one, with
        // no turn-off button and no database load.
        if (recurringId > 0) {
            setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getString(R.string.turn_off), this);
        }

        if (recurringId > 0) {
            populateFields();
        } else {
            // This today's-date preview is replaced straight away by updateDateLabels below, which
            // computes the date from lastTransactionDate.
            setDateFields(new Date());
        }
        updateDateLabels();
    }

    private void setupView(View top) {
        periodCountField = (EditText) top.findViewById(R.id.recurring_period_count);
        periodSpinner = (Spinner) top.findViewById(R.id.recurring_period);
        nextDateField = (TextView) top.findViewById(R.id.recurring_next);
        markNewAsClearedChb = (CheckBox) top.findViewById(R.id.mark_new_transactions_as_cleared);
        addNewAheadOfTimeChb = (CheckBox) top.findViewById(R.id.add_new_ahead_of_time);

        periodCountField.addTextChangedListener(createTextChangedListener());
        periodSpinner.setOnItemSelectedListener(this);
        addNewAheadOfTimeChb.setOnCheckedChangeListener(this);
        // The cleared checkbox is only hidden, so its checked state is still passed to onSave.
        if (!Preferences.isClearedEnabled(ctx)) {
            markNewAsClearedChb.setVisibility(View.GONE);
        }
    }

    private void populateFields() {
        RecurringDB db = new RecurringDB(ctx);
        recurringDO = db.getRecurringTransaction(recurringId);
        db.close();
        periodCountField.setText(String.valueOf(recurringDO.getPeriodCount()));
        // The spinner position is used directly as the stored period code, so the spinner's order
        // must match 0 months, 1 weeks, 2 days.
        periodSpinner.setSelection(recurringDO.getPeriod());
        markNewAsClearedChb.setChecked(recurringDO.markNewAsCleared());
        addNewAheadOfTimeChb.setChecked(recurringDO.addNewAMonthAheadOfTime());
        updateDateLabels();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                callback.onStop();
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Counts the due dates from lastTransactionDate up to now under the settings
                // currently shown.
                int numberOfImmediateTransactions = calculateNumberOfImmediateTransactions(getPeriodCount(),
                        periodSpinner.getSelectedItemPosition(), lastTransactionDate);
                // For example, a last transaction 10.5 days ago with a daily period gives 11, so
                // the user is asked to confirm before saving.
                if (numberOfImmediateTransactions > 4) {
                    confirmAddingLotsOfTransactions(numberOfImmediateTransactions);
                } else {
                    // The date passed on is one period after lastTransactionDate, the same date
                    // the preview shows.
                    callback.onSave(getPeriodCount(), periodSpinner.getSelectedItemPosition(),
                            calculateNextWillBeAddedDate(), markNewAsClearedChb.isChecked(), addNewAheadOfTimeChb.isChecked());
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    private void confirmAddingLotsOfTransactions(int numberOfTransactions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The NUMBER placeholder in the warning text is replaced with the count.
        builder.setMessage(ctx.getString(R.string.massive_adds_warning).replace("NUMBER", Integer.toString(numberOfTransactions)));
        // Cancelling the warning calls neither onSave nor dismiss.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSave(getPeriodCount(), periodSpinner.getSelectedItemPosition(),
                        calculateNextWillBeAddedDate(), markNewAsClearedChb.isChecked(), addNewAheadOfTimeChb.isChecked());
                dismiss();
            }
        });
        builder.show();
    }

    private void setDateFields(Date nextDate) {
        nextDateField.setText(Preferences.dateFormat(ctx).format(nextDate));
    }

    /**
     * Runs on every edit to the count field, the spinner or the ahead-of-time checkbox.
     */
    private void updateDateLabels() {
        Date nextDate = RecurringDO.calculateNextDate(lastTransactionDate, getPeriodCount(),
                periodSpinner.getSelectedItemPosition());
        setDateFields(nextDate);
    }

    private Date calculateNextWillBeAddedDate() {
        return RecurringDO.calculateNextDate(lastTransactionDate, getPeriodCount(),
                periodSpinner.getSelectedItemPosition());
    }

    /**
     * An empty field counts as 1. A value below 1 clears the field and also counts as 1. Clearing
     * the field fires the TextWatcher, which calls back into this method through updateDateLabels;
     * the field is then empty, so the call returns 1 and the recursion stops. For example, "0"
     * becomes an empty field and 1.
     */
    private int getPeriodCount() {
        int p;

        if (periodCountField.getText().length() == 0) {
            return 1;
        } else {
            p = Integer.parseInt(periodCountField.getText().toString());
        }

        if (p < 1) {
            periodCountField.setText("");
            p = 1;
        }
        return p;
    }

    private TextWatcher createTextChangedListener() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each keystroke, including the programmatic setText in populateFields and
                // getPeriodCount.
                updateDateLabels();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateDateLabels();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Counts the dates before now, starting with lastPurchase itself and stepping one period at a
     * time. The loop ends only when the date passes the current time, so each step must move
     * forward, which a count of at least 1 from getPeriodCount and a known period code ensure.
     */
    private int calculateNumberOfImmediateTransactions(int periodCount, int period, Date lastPurchase) {
        int numberOfRecurringTransactions = 0;

        GregorianCalendar c = new GregorianCalendar();
        c.setTime(lastPurchase);
        while (c.getTime().getTime() < System.currentTimeMillis()) {
            numberOfRecurringTransactions++;

            switch (period) {
                case 2: // days
                    c.add(GregorianCalendar.DAY_OF_MONTH, periodCount);
                    break;
                case 1: // weeks
                    c.add(GregorianCalendar.DAY_OF_MONTH, periodCount * 7);
                    break;
                case 0: // months
                    c.add(GregorianCalendar.MONTH, periodCount);
                    break;
            }
        }

        return numberOfRecurringTransactions;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateDateLabels();
    }

}
