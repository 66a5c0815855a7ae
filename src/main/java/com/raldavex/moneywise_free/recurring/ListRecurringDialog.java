/*
 * Shows the list of recurring transactions in a dialog with a close button, and in the free build
 * a button that opens the upgrade screen. Rows come from RecurringListAdapter, but only when the
 * app is the paid type; otherwise the list stays empty and a limitation notice is made visible.
 * Tapping a row opens TransactionDetailsDialog for that row's item id and then closes this dialog.
 */
package com.raldavex.moneywise_free.recurring;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.UpgradeActivity;
import com.raldavex.moneywise_free.list.TransactionDetailsDialog;

public class ListRecurringDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    private TextView noRecurringTransactionsLabel;
    private ListView listView;

    public ListRecurringDialog(Context ctx) {
        super(ctx);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_recurring_dialog, null);
        // setupView must run before populateList, because populateList uses the list and label
        // fields that setupView assigns.
        setupView(view);
        setTitle(R.string.recurring_transactions);
        setView(view);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        if (AppType.isFree(getContext())) {
            setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.more_info), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getContext().startActivity(UpgradeActivity.buildRequestIntent(getContext()));
                }
            });
        }

        // This check is separate from the free check above, so the limitation notice and the
        // more-info button depend on different calls.
        if (AppType.isPayd(getContext())) {
            populateList();
        } else {
            view.findViewById(R.id.recuring_limitation).setVisibility(View.VISIBLE);
        }
    }

    private void setupView(View top) {
        noRecurringTransactionsLabel = (TextView) top.findViewById(R.id.no_recurring_transactions);
        listView = (ListView) top.findViewById(R.id.recurring_transactions_list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long listItemId) {
        try {
            TransactionDetailsDialog dialog = new TransactionDetailsDialog(getContext(), listItemId);
            dialog.show();
            dismiss();
        } catch (IndexOutOfBoundsException e) {
            Log.w(MoneyWise.TAG, e.getMessage(), e);
            listView.invalidate();
        }
    }

    private void populateList() {
        listView.setAdapter(new RecurringListAdapter(getContext()));
        // The empty label is shown when the adapter reports zero rows, and hidden otherwise.
        boolean listIsEmpty = listView.getCount() == 0;
        noRecurringTransactionsLabel.setVisibility(listIsEmpty ? View.VISIBLE : View.GONE);
    }

}
