/*
 * Tests exchange-rate management reached from Settings: openExchangeRates pauses the main
 * activity, builds the settings activity from the intent the menu started and taps the
 * exchange-rates preference. closeExchangeRates finishes it and resumes the main activity, so each
 * open needs a matching close before amounts are checked. The first test checks that the free app
 * refuses a rate. With the purchase, it adds, edits, reads history and deletes a rate, checking
 * converted amounts and the balance after each. The second checks that a reverse pair or a future
 * date is refused.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/** J21 exchange rates, from Settings. */
public class ExchangeRateJobsTest extends AppTest {

    /**
     * One day in milliseconds; used as a long so multiples of it cannot overflow int.
     */
    private static final long DAY = 86400000L;
    /**
     * Kept from openExchangeRates to closeExchangeRates so the same settings activity is finished.
     */
    private Preferences settings;

    /**
     * Returns the newest dialog after the click. If the click opened none, that is whichever
     * dialog was already newest.
     */
    private static Dialog click(View view) {
        view.performClick();
        idle();
        return latestDialog();
    }

    /** Opens Settings from the options menu and taps "Exchange rates"; returns the list of rates. */
    private Dialog openExchangeRates() {
        menu(R.id.menu_settings);
        controller.pause();
        settings = Robolectric.buildActivity(Preferences.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = settings.getListView();
        Preference exchangeRates = settings.findPreference("exchange_rates");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity with the Preference found by key, then performs a tap at that
            // position.
            if (list.getAdapter().getItem(i) == exchangeRates) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        return latestDialog();
    }

    /** Closes the list of rates, then Settings, back to MoneyWise. */
    private void closeExchangeRates(Dialog rates) {
        click(rates.findViewById(R.id.close_btn));
        settings.finish();
        controller.resume();
        idle();
    }

    private Dialog addRate(Dialog rates, String toAmount, Date date) {
        return addRate(rates, "EUR", "USD", toAmount, date);
    }

    private Dialog addRate(Dialog rates, String from, String to, String toAmount, Date date) {
        Dialog add = click(rates.findViewById(R.id.add_exchange_rate_btn));
        // The spinner position is the currency's array index plus one: the offset matches a first
        // spinner entry that is not from this array.
        String[] currencies = app.getResources().getStringArray(R.array.currencies);
        ((Spinner) add.findViewById(R.id.from_currency)).setSelection(Arrays.asList(currencies).indexOf(from) + 1);
        ((Spinner) add.findViewById(R.id.to_currency)).setSelection(Arrays.asList(currencies).indexOf(to) + 1);
        ((EditText) add.findViewById(R.id.to_amount)).setText(toAmount);
        ((EditText) add.findViewById(R.id.date_field)).setText(Preferences.dateFormat(app).format(date));
        // Returns the dialog left on top after saving, such as the limitation notice in the free
        // app.
        return click(add.findViewById(R.id.save_btn));
    }

    private long spendEuros(float amount, Date date) {
        // A EUR expense in category 1 with no subcategory, on account 1, with no tags.
        return TransactionManager.saveTransaction(app, new TransactionDO(app, date, new CategoryKey(1, -1), "Trip", amount, "EUR", true, 1, true,
                EntryTypeEnum.TRANSACTION, ""), new HashSet<Integer>());
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addEditViewHistoryAndDeleteARateAndRecalculateTheAmounts() {
        start();
        Dialog rates = openExchangeRates();
        // In the free app, saving shows a limitation dialog, and the count below shows nothing was
        // stored.
        Dialog limitation = addRate(rates, "1.1", new Date());
        assertEquals(app.getString(R.string.exchange_rates_limitation), ((TextView) limitation.findViewById(R.id.message)).getText().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM exchange_rates"));

        // After the upgrade is bought, the app is started again.
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        // The purchase is registered before start() so the restarted app sees it.
        start();
        long old = spendEuros(-100f, new Date(System.currentTimeMillis() - 20 * DAY));
        long recent = spendEuros(-10f, new Date());
        rates = openExchangeRates();
        addRate(rates, "1.1", new Date(System.currentTimeMillis() - 10 * DAY));
        ListView list = rates.findViewById(R.id.currency_list);
        // The list shows the rate with four decimals.
        assertEquals("1 EUR = 1.1000 USD", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Tapping the row from the adapter opens the edit dialog; saving an edit adds a history
        // entry, so two appear later.
        Dialog edit = click(list.getAdapter().getView(0, null, list));
        ((EditText) edit.findViewById(R.id.to_amount)).setText("1.2");
        click(edit.findViewById(R.id.save_btn));
        closeExchangeRates(rates);
        // Per these assertions, the 20-day-old -100 EUR converts at 1.1 to -110, today's -10 EUR
        // at 1.2 to -12, and the balance is -110 + -12 = -122.
        assertEquals(-110, count("SELECT CAST(ROUND(amount_default_currency) AS INTEGER) FROM transactions WHERE _id = " + old));
        assertEquals(-12, count("SELECT CAST(ROUND(amount_default_currency) AS INTEGER) FROM transactions WHERE _id = " + recent));
        assertEquals(-122, count("SELECT CAST(ROUND(balance) AS INTEGER) FROM accounts WHERE _id = 1"));

        rates = openExchangeRates();
        list = rates.findViewById(R.id.currency_list);
        edit = click(list.getAdapter().getView(0, null, list));
        Dialog history = click(edit.findViewById(R.id.show_history_btn));
        TableLayout table = history.findViewById(R.id.history_table);
        assertEquals(2, table.getChildCount());
        // Row 0 is the newest entry and column 2 its delete control, confirmed through the
        // positive button.
        confirm(click(((TableRow) table.getChildAt(0)).getChildAt(2))); // delete the newest, 1.2
        assertEquals(1, table.getChildCount());
        history.dismiss();
        // Deleting the rate itself clears every history entry, and the amounts go back to the EUR
        // values: -100, -10 and a -110 balance.
        confirm(click(edit.findViewById(R.id.delete_btn)));
        assertEquals(0, count("SELECT COUNT(*) FROM exchange_rates"));
        closeExchangeRates(rates);
        assertEquals(-100, count("SELECT CAST(ROUND(amount_default_currency) AS INTEGER) FROM transactions WHERE _id = " + old));
        assertEquals(-10, count("SELECT CAST(ROUND(amount_default_currency) AS INTEGER) FROM transactions WHERE _id = " + recent));
        assertEquals(-110, count("SELECT CAST(ROUND(balance) AS INTEGER) FROM accounts WHERE _id = 1"));
    }

    @Test
    public void aRateInTheFutureOrTheReverseOfAnExistingPairIsRefused() {
        // Set before start(), as a rate can only be saved with the purchase.
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        start();
        Dialog rates = openExchangeRates();
        addRate(rates, "EUR", "USD", "1.1", new Date());
        // USD to EUR is refused because EUR to USD already exists.
        addRate(rates, "USD", "EUR", "0.9", new Date());
        assertEquals("An exchange rate from EUR to USD already exists.", ShadowToast.getTextOfLatestToast());
        addRate(rates, "GBP", "USD", "1.3", new Date(System.currentTimeMillis() + 2 * DAY));
        assertEquals(app.getString(R.string.no_future_date_alert), ShadowToast.getTextOfLatestToast());
        // Only the first EUR-to-USD rate was stored.
        assertEquals(1, count("SELECT COUNT(*) FROM exchange_rates"));
    }
}
