/*
 * Loads every recurring record, and each one's last transaction, once in the constructor, keeping
 * the transactions in a map keyed by recurring id. Each row shows the last transaction's
 * description, or its category name when the description is empty, its amount in its own currency,
 * its date and the repeat interval. Because loading happens only at construction, a new adapter is
 * needed to show changes.
 */
package com.raldavex.moneywise_free.recurring;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.RecurringDB;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecurringListAdapter extends BaseAdapter {

    private Context ctx;
    private List<RecurringDO> recurringTransactions;
    /**
     * Values are whatever getLastRecurringTransaction returns for each recurring id.
     */
    private Map<Integer, TransactionDO> lastTransactionMap = new HashMap<Integer, TransactionDO>();

    public RecurringListAdapter(Context ctx) {
        this.ctx = ctx;
        loadData();
    }

    private void loadData() {
        RecurringDB db = new RecurringDB(ctx);
        recurringTransactions = db.getAllRecurringTransactions();
        // One database connection serves all the lookups and is closed after the loop.
        for (RecurringDO recurringDO : recurringTransactions) {
            TransactionDO tdo = db.getLastRecurringTransaction(recurringDO.getId());
            lastTransactionMap.put(recurringDO.getId(), tdo);
        }
        db.close();
    }

    @Override
    public int getCount() {
        return recurringTransactions.size();
    }

    @Override
    public RecurringDO getItem(int position) {
        return recurringTransactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        RecurringDO r = recurringTransactions.get(position);
        // The item id is the last transaction's id, not the recurring's, so a tap can open that
        // transaction's details directly.
        return lastTransactionMap.get(r.getId()).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecurringDO recurringTransaction = getItem(position);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.list_recurring_row, parent, false);

        TransactionDO tdo = lastTransactionMap.get(recurringTransaction.getId());
        TextView text1A = (TextView) row.findViewById(R.id.text1A);
        TextView text1B = (TextView) row.findViewById(R.id.text1B);
        TextView text2 = (TextView) row.findViewById(R.id.text2);
        text1A.setText(getDescription(tdo));
        text1B.setText(getFormattedAmount(tdo));
        text2.setText(getNextTransactionStatement(recurringTransaction, tdo));
        return row;
    }

    private String getDescription(TransactionDO tdo) {
        // An empty description falls back to the category name.
        return tdo.getDescription().length() == 0 ? CategoryManager.getCategoryName(ctx, tdo.getCategory()) : tdo.getDescription();
    }

    private String getFormattedAmount(TransactionDO tdo) {
        return CurrencyUtil.formatAmount(ctx, tdo.getAmount(), Currency.getInstance(tdo.getCurrencyCode()));
    }

    private String getNextTransactionStatement(RecurringDO recurringTransaction, TransactionDO tdo) {
        String lastTransactionStatement = ctx.getString(R.string.last_transaction) + " " +
                Preferences.dateFormat(ctx).format(tdo.getDate());
        // The period code indexes the recurring_period string array, so period 1 selects its
        // second entry, placed after the count.
        String everyStatement = ctx.getString(R.string.every) + " " + recurringTransaction.getPeriodCount() + " " +
                ctx.getResources().getStringArray(R.array.recurring_period)[recurringTransaction.getPeriod()];
        return lastTransactionStatement + ". " + everyStatement;
    }

}
