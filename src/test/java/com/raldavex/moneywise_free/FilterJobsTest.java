package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.list.ListEntryDetailedRow;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** J12: filters on the List tab, saved and picked again, used by the Graph tab too. */
public class FilterJobsTest extends AppTest {

    @Test
    public void filterIsSavedPickedAgainClearedAndDeleted() {
        start();
        save("Coffee", -3f, true, true);
        save("Salary", 100f, false, true);
        save("Cinema", -12f, true, false);
        app.switchTab(1);
        View list = ListFragment.instance.getView();

        // Only cleared expenses, saved as a new filter named "Paid".
        list.findViewById(R.id.filter_btn).performClick();
        Dialog filterDialog = latestDialog();
        filterDialog.findViewById(R.id.filter_income).performClick();
        filterDialog.findViewById(R.id.filter_pending).performClick();
        ((Spinner) filterDialog.findViewById(R.id.filter_spinner)).setSelection(1);
        idle();
        filterDialog.findViewById(R.id.filter_btn).performClick();
        AlertDialog nameDialog = (AlertDialog) latestDialog();
        editText(nameDialog.getWindow().getDecorView()).setText("Paid");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Coffee]", listed().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM filter WHERE name = 'Paid' AND income = 0 AND pending = 0"));

        // Clear shows all rows again.
        list.findViewById(R.id.filter_btn).performClick();
        latestDialog().findViewById(R.id.clear_filter_btn).performClick();
        idle();
        assertEquals(3, listed().size());

        // Quick-select picks the saved filter again; the Graph tab shows it as well.
        list.findViewById(R.id.filter_quick_select_btn).performClick();
        AlertDialog quick = (AlertDialog) latestDialog();
        quick.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("[Coffee]", listed().toString());
        TextView graphSummary = GraphFragment.instance.getView().findViewById(R.id.filter_summary);
        assertEquals("Paid", graphSummary.getText().toString());

        // Delete the saved filter from the filter dialog.
        list.findViewById(R.id.filter_btn).performClick();
        filterDialog = latestDialog();
        filterDialog.findViewById(R.id.delete_filter).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM filter WHERE name = 'Paid'"));
    }

    private void save(String description, float amount, boolean expense, boolean cleared) {
        int account = (int) count("SELECT _id FROM accounts");
        TransactionDO t = new TransactionDO(app, new Date(), new CategoryKey(1, -1), description, amount, "USD",
                expense, account, cleared, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
        if (ListFragment.hasActiveInstance()) {
            ListFragment.instance.updateTransactionsList();
        }
    }

    /** The first text field in a dialog's views. */
    static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Descriptions of the transaction rows the List tab shows. */
    private static List<String> listed() {
        ListView list = ListFragment.instance.transactionsList;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ListEntryDetailedRow) {
                rows.add(((ListEntryDetailedRow) list.getAdapter().getItem(i)).getTransactionDO().getDescription());
            }
        }
        return rows;
    }
}
