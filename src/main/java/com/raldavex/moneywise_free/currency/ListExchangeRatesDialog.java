/*
 * Shows the stored exchange rates in a dialog that the back key cannot cancel. One shared callback
 * is handed both to the list adapter and to every add dialog opened from it. Whenever that
 * callback fires, the list is rebuilt with a fresh adapter and the changed currency pair is marked
 * dirty with its date. The close button asks ExchangeRateManager to recalculate transactions for
 * the dirty currencies before it dismisses.
 */
package com.raldavex.moneywise_free.currency;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;

import java.util.Date;

public class ListExchangeRatesDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * The list is rebuilt before the pair is marked dirty. A deletion in ManageExchangeRateDialog
     * sends a null date, which is passed on unchanged.
     */
    private OnListUpdatedListener callback = new OnListUpdatedListener() {
        @Override
        public void onUpdated(ExchangeRateKey key, Date date) {
            populateList();
            ExchangeRateManager.setDirty(key, date);
        }
    };

    /**
     * Field initializers run after the super constructor, so this holds the themed wrapper
     * context, which is reused for the adapter and the child dialogs.
     */
    private Context ctx = super.getContext();
    private Button addExchangeRateBtn;
    private Button closeBtn;
    private ListView listView;

    public ListExchangeRatesDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.exchange_rate_list_dialog);
        this.setTitle(R.string.exchange_rates);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        this.setCancelable(false);

        listView = (ListView)findViewById(R.id.currency_list);
        addExchangeRateBtn = (Button)findViewById(R.id.add_exchange_rate_btn);
        closeBtn = (Button)findViewById(R.id.close_btn);
        addExchangeRateBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        populateList();
    }

    private void populateList() {
        ListAdapter adapter = new ExchangeRatesAdapter(ctx, callback);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_exchange_rate_btn:
                ManageExchangeRateDialog dialog = new ManageExchangeRateDialog(ctx, callback);
                dialog.show();
                break;
            case R.id.close_btn:
                // Recalculation runs before dismiss, so transactions are updated for the pairs
                // marked dirty while this dialog was open.
                ExchangeRateManager.recalculateTransactionsWithDirtyCurrencies(ctx);
                dismiss();
                break;
            default:
                break;
        }
    }

}
