/*
 * Shows every stored rate for one currency pair in a dialog, as table rows of date, rate text and
 * a delete icon. onCreate sets up the window and calls populate, which reads the pair's history
 * from ExchangeRateDB and refills the table, or shows one "empty" row instead. Deleting a row asks
 * for confirmation, removes the record, redraws the table and tells the callback which pair
 * changed and the date of the removed rate.
 */
package com.raldavex.moneywise_free.currency;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.ExchangeRateDB;
import com.raldavex.moneywise_free.util.Util;

import java.text.DateFormat;
import java.util.Date;

public class ExchangeRateHistoryDialog extends AppCompatDialog implements View.OnClickListener {


    /**
     * The themed context from the constructor, used for every view, database and string lookup
     * below.
     */
    private Context ctx;
    private TableLayout table;

    private OnListUpdatedListener callback;

    private String fromCurrency;
    private String toCurrency;
    private DateFormat dateFormat;

    public ExchangeRateHistoryDialog(Context context, String fromCurrency, String toCurrency, OnListUpdatedListener callback) {
        // The given context is wrapped in DialogTheme, and ctx takes the wrapped one back from
        // getContext so that views built later pick up that theme.
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
        this.ctx = super.getContext();
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
        this.callback = callback;
        // The date format is read once, so rows drawn later use the preference that was in force
        // when the dialog was built.
        dateFormat = Preferences.dateFormat(ctx);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.exchange_rate_history_dialog);
        this.setTitle(R.string.history);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        this.setCancelable(true);

        table = (TableLayout) findViewById(R.id.history_table);

        findViewById(R.id.close_btn).setOnClickListener(this);

        // Needs table assigned above, because populate writes into it.
        populate();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            dismiss();
        }
    }

    private void populate() {

        // Clearing first lets populate run again after a delete without duplicating rows.
        table.removeAllViews();

        ExchangeRateDB db = new ExchangeRateDB(ctx);

        for (ExchangeRate rate : db.getAllHistory(fromCurrency, toCurrency)) {
            insertInTable(rate);
        }

        // getAllHistory has already returned its full list, so the connection can be closed once
        // the loop ends.
        db.close();

        // No children means the pair has no history, so a placeholder row fills the table.
        if(table.getChildCount() == 0) {
            TableRow tableRow = tableEmptyNotifyer();
            table.addView(tableRow);
        }
    }

    private void insertInTable(ExchangeRate rate) {

        TableRow tr = createTableRow(rate);

        table.addView(tr);
    }

    private TableRow createTableRow(ExchangeRate rate) {

        String date = dateFormat.format(rate.getDate());

        // The same text appears in the row and in the delete confirmation.
        String exchangeRateString = rate.getFromAmount() + " " + rate.getFromCurrency() + " = " +
                Util.format(rate.getToAmount()) + " " + rate.getToCurrency();

        TableRow tr = new TableRow(ctx);

        TextView dateTV = createTextView(date);
        tr.addView(dateTV);

        TextView ercTV = createTextView(exchangeRateString);
        tr.addView(ercTV);

        ImageView deleteImg = createDeleteImg(rate.getId(), exchangeRateString, rate.getDate());
        tr.addView(deleteImg);

        return tr;
    }

    private TextView createTextView(String text) {
        TextView tv = new TextView(ctx);
        tv.setPadding(0, 10, 30, 10);
        tv.setText(text);

        return tv;
    }

    /**
     * The id, text and date are captured as finals, so the listener built for each row acts on
     * that row's record.
     */
    private ImageView createDeleteImg(final int id, final String exchangeRate, final Date date) {

        ImageView result = new ImageView(ctx);
        result.setImageResource(android.R.drawable.ic_delete);
        result.setContentDescription(ctx.getString(R.string.delete));

        result.setOnClickListener(deleteBtnClickListener(id, exchangeRate, date));

        return result;
    }

    private View.OnClickListener deleteBtnClickListener(final int id, final String exchangeRate, final Date date) {
        return new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                // The literal NAME in the localized message is replaced with the rate text, such
                // as "100 USD = … EUR".
                dialog.setMessage(ctx.getString(R.string.delete_currency_confirmation).replace("NAME", exchangeRate));
                // Cancel does nothing beyond closing the alert.
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ExchangeRateDB db = new ExchangeRateDB(ctx);
                        // The record is deleted by its id, and the dialog's pair is passed along
                        // with it.
                        db.delete(id, fromCurrency, toCurrency);
                        db.close();

                        populate(); //redraw list

                        // The callback runs after the redraw. It receives the pair as an
                        // ExchangeRateKey in the dialog's direction and the removed rate's date as
                        // the point from which its effect began.
                        callback.onUpdated(new ExchangeRateKey(fromCurrency, toCurrency), date);
                    }
                });

                dialog.show();

            }
        };
    }

    /**
     * Builds the single row shown when the pair has no rates.
     */
    private TableRow tableEmptyNotifyer() {

        TableRow tr = new TableRow(ctx);

        TextView tv = createTextView(ctx.getResources().getString(R.string.database_empty));

        tr.addView(tv);

        return tr;
    }
}
