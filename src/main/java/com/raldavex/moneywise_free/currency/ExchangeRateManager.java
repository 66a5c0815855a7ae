/*
 * Central static point for exchange-rate lookups and for rewriting stored default-currency amounts
 * after rates change. A lazily loaded map holds one rate per pair for quick conversions, while
 * date-based work uses the period lists from ExchangeRateHistoryProcessor. Changed pairs are
 * recorded through setDirty. recalculateTransactionsWithDirtyCurrencies later rewrites affected
 * transactions and running balances, refreshes accounts, clears the dirty set and asks any active
 * list, graph, budget and accounts screens to refresh. All state is static and shared by every
 * caller.
 */
package com.raldavex.moneywise_free.currency;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise_free.AccountsFragment;
import com.raldavex.moneywise_free.BudgetFragment;
import com.raldavex.moneywise_free.GraphFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.ExchangeRateDB;
import com.raldavex.moneywise_free.transaction.RunningBalanceHelper;
import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExchangeRateManager {

    /**
     * Null means not loaded yet; refreshIfNecessary fills it, and getAll replaces it.
     */
    private static Map<ExchangeRateKey, ExchangeRate> exchangeRatesMap;
    /**
     * Dirty pairs and their start dates wait here until the next recalculation clears them.
     */
    private static DirtyExchangeRatesContainer dirtyExchangeRates = new DirtyExchangeRatesContainer();

    /**
     * Caches in memory a MAP of currency conversions, so these can be referenced very quickly.
     * If the cache is not yet loaded, then it will be loaded.
     */
    public static void refreshIfNecessary(Context context) {

        // Only the first call reads the database. After that, the map changes only through getAll.
        if(exchangeRatesMap == null) {
            ExchangeRateDB exchangeRateDB = new ExchangeRateDB(context);
            List<ExchangeRate> exchangeRates = exchangeRateDB.getAll();
            exchangeRateDB.close();
            load(exchangeRates);
        }
    }

    private static void load(List<ExchangeRate> exchangeRates) {

        exchangeRatesMap = new HashMap<ExchangeRateKey, ExchangeRate>();
        for(ExchangeRate exchangeRate : exchangeRates) {
            // When the list holds several rates for one pair, the last one in list order wins.
            exchangeRatesMap.put(new ExchangeRateKey(exchangeRate.getFromCurrency(), exchangeRate.getToCurrency()), exchangeRate);
        }
    }

    /**
     * Get all the exchange rates from the database, and reload the cached copy.
     */
    public static List<ExchangeRate> getAll(Context context) {
        ExchangeRateDB exchangeRateDB = new ExchangeRateDB(context);
        List<ExchangeRate> exchangeRates = exchangeRateDB.getAll();
        exchangeRateDB.close();
        // Replacing the cache here keeps it in step with the list returned to the caller.
        load(exchangeRates);
        return exchangeRates;
    }

    public static ExchangeRate get(Context ctx, String fromCurrency, String toCurrency) {
        refreshIfNecessary(ctx);
        // Direction matters: this returns null when only the reverse pair is stored.
        return exchangeRatesMap.get(new ExchangeRateKey(fromCurrency, toCurrency));
    }

    public static boolean hasExchangeRate(Context ctx, String currency) {
        refreshIfNecessary(ctx);
        String baseCurrency = Preferences.getCurrency(ctx).getCurrencyCode();
        // A stored rate in either direction against the default currency counts.
        return (exchangeRatesMap.containsKey(new ExchangeRateKey(currency, baseCurrency)) ||
                exchangeRatesMap.containsKey(new ExchangeRateKey(baseCurrency, currency)));
    }

    public static float convert(Context context, float amount, String fromCurrency, String toCurrency) {

        refreshIfNecessary(context);

        // Stays 1 when neither direction is stored, so the amount comes back unchanged.
        double exchangeRate = 1;

        if(exchangeRatesMap.containsKey(new ExchangeRateKey(fromCurrency, toCurrency))) {
            ExchangeRate exchangeRateDO = exchangeRatesMap.get(new ExchangeRateKey(fromCurrency, toCurrency));
            // With 100 USD = 92.5 EUR, converting 10 USD to EUR gives 10 × 92.5 / 100 = 9.25. The
            // division runs in double before the final cast to float.
            exchangeRate = (double) exchangeRateDO.getToAmount() / exchangeRateDO.getFromAmount();
        } else if(exchangeRatesMap.containsKey(new ExchangeRateKey(toCurrency, fromCurrency))) {
            ExchangeRate exchangeRateDO = exchangeRatesMap.get(new ExchangeRateKey(toCurrency, fromCurrency));
            // The reverse pair uses the inverse: 10 EUR to USD with the same record gives 10 × 100
            // / 92.5 ≈ 10.81.
            exchangeRate = (double) exchangeRateDO.getFromAmount() / exchangeRateDO.getToAmount();
        }

        return (float)(exchangeRate * amount);
    }

    public static float convertToDefaultCurrency(Context context, float amount, String fromCurrency) {
        return convert(context, amount, fromCurrency, Preferences.getCurrency(context).getCurrencyCode());
    }

    public static float convertToDefaultAtDate(Context context, float amount, String fromCurrency, Date date) {

        ExchangeRateDB exchangeRateDB = new ExchangeRateDB(context);
        // Bypasses the cache and asks ExchangeRateDB for a rate for this currency, the default
        // currency and the date. The result is that rate times the amount.
        float rateAtDate = exchangeRateDB.getExchangeRateAtDate(fromCurrency, Preferences.getCurrency(context).getCurrencyCode(), date);
        exchangeRateDB.close();

        return rateAtDate * amount;
    }

    public static void setDirty(ExchangeRateKey exchangeRateKey, Date startDate) {
        // The container stores a null start date as the epoch, which forces recalculation from the
        // beginning.
        dirtyExchangeRates.put(exchangeRateKey, startDate);
    }

    /**
     * Recalculates all transactions in the system matching the currency pair of each dirty exchange rate
     * involving the default currency, within the time period in which that exchange rate is relevant.
     */
    public static void recalculateTransactionsWithDirtyCurrencies(Context context) {

        //progress dialog shown, to notify the user that exchange rates are being recalculated
        ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.recalculating_exchange_rates));

        Map<ExchangeRateKey, List<ExchangeRateContainer>> exchangeRateHistoryByCurrency = ExchangeRateHistoryProcessor.getExchangeRateHistoryByCurrency(context);

        List<ExchangeRateContainer> listForKey;
        String defaultCurrency;

        // Dirty pairs that don't involve the default currency are skipped, but they are still
        // cleared below.
        for(ExchangeRateKey key : dirtyExchangeRates.keySet()) {
            defaultCurrency = Preferences.getCurrency(context).getCurrencyCode();

            if (key.getFromCurrency().equals(defaultCurrency) || key.getToCurrency().equals(defaultCurrency)) {
                listForKey = exchangeRateHistoryByCurrency.get(key);
                // Amounts are rewritten for every period of the pair first. After that, running
                // balances are recalculated for the pair's non-default currency.
                recalculateAmountInDefaultCurrency(context, key, defaultCurrency, listForKey);

                String currencyForRunningBalanceRecalculation;
                if (key.getFromCurrency().equals(defaultCurrency)) {
                    currencyForRunningBalanceRecalculation = key.getToCurrency();
                } else {
                    currencyForRunningBalanceRecalculation = key.getFromCurrency();
                }

                // The pass starts at the container's date, which falls back to the epoch when the
                // dirty date lies in the oldest period.
                RunningBalanceHelper.exchangeRateUpdated(context, currencyForRunningBalanceRecalculation,
                        dirtyExchangeRates.getStartDateForRecalculatingRunningBalance(key, listForKey));
            }
        }

        AccountManager.refresh(context);
        // Cleared only after the loop, because the loop iterates the container's key set.
        dirtyExchangeRates.clear();

        progressDialog.cancel();

        // Screens are asked to refresh only after all data has been rewritten and the progress
        // dialog has closed.
        propagateChange(context);
    }

    private static void propagateChange(Context context) {

        // Each screen is touched only when its static instance is active.
        if(ListFragment.hasActiveInstance()) {
            ListFragment.instance.updateTransactionsList();
        }

        if(GraphFragment.hasActiveInstance()) {
                GraphFragment.instance.updateGraph();
            }

        if(BudgetFragment.hasActiveInstance()) {
            BudgetFragment.instance.onResume();
        }

        if(AccountsFragment.hasActiveInstance()) {
            AccountsFragment.instance.onResume();
        }
    }

    public static void recalculateTransactionsDueToNewDefaultCurrency(Context ctx, String defaultCurrency) {

        ExchangeRateDB exchangeRateDB = new ExchangeRateDB(ctx);
        // Every stored default-currency amount is reset before rates are applied again pair by
        // pair.
        exchangeRateDB.resetAllAmountsInDefaultCurrency();
        exchangeRateDB.close();

        Map<ExchangeRateKey, List<ExchangeRateContainer>> exchangeRateHistoryByCurrency = ExchangeRateHistoryProcessor.getExchangeRateHistoryByCurrency(ctx);

        // Pairs that don't involve the new default currency match neither branch in
        // recalculateAmountInDefaultCurrency, so they change nothing.
        for(ExchangeRateKey key : exchangeRateHistoryByCurrency.keySet()) {

            recalculateAmountInDefaultCurrency(ctx, key, defaultCurrency, exchangeRateHistoryByCurrency.get(key));
        }

        // Running balances are rebuilt once for all accounts at the end, not once per currency.
        RunningBalanceHelper.recalculateAllAccounts(ctx);
    }

    /**
     * Run through all database records for a specific key and recalculate the amount_in_default_currency field.
     * If no exchange rate history exists for the key, a rate of 1 is used.
     */
    private static void recalculateAmountInDefaultCurrency(Context context, ExchangeRateKey key, String defaultCurrency, List<ExchangeRateContainer> listForKey) {

        String foreignCurrency = key.getFromCurrency();
        String localCurrency = key.getToCurrency();

        Log.d(MoneyWise.TAG, "Recalculating: " + foreignCurrency + "-" + localCurrency + " List: " + listForKey);

        ExchangeRateDB exchangeRateDB = new ExchangeRateDB(context);

        // A null list means the pair has no stored rates. The pair's non-default side is then
        // recalculated with rate 1 and null date bounds.
        if(listForKey == null) {
            String currencyToRecalculate = localCurrency;
            if(localCurrency.equals(defaultCurrency)) {
                currencyToRecalculate = foreignCurrency; //reverse if this exchange rate involves user's default currency
            }
            exchangeRateDB.recalculateTransactions(currencyToRecalculate, null, null, 1F);
            RunningBalanceHelper.exchangeRateUpdated(context, currencyToRecalculate, null);
        } else {
            for (ExchangeRateContainer erc : listForKey) {

                ExchangeRate exchangeRate = erc.getExchangeRate();

                // Take EUR as the default, key USD→EUR and 100 USD = 92.5 EUR: USD transactions in
                // that period get 0.925. With key EUR→USD and 100 EUR = 92.5 USD, USD transactions
                // get 100 / 92.5 ≈ 1.081.
                if (localCurrency.equals(defaultCurrency)) {
                    float exchangeRateForEntry = exchangeRate.getToAmount() / exchangeRate.getFromAmount();
                    // Each period passes its own start and end, so the oldest period, which starts
                    // at the epoch, also covers transactions older than any rate.
                    exchangeRateDB.recalculateTransactions(foreignCurrency, erc.getStartDate(), erc.getEndDate(), exchangeRateForEntry);
                } else if (foreignCurrency.equals(defaultCurrency)) {
                    float exchangeRateForEntry = exchangeRate.getFromAmount() / exchangeRate.getToAmount();
                    exchangeRateDB.recalculateTransactions(localCurrency, erc.getStartDate(), erc.getEndDate(), exchangeRateForEntry);
                }
            }
        }

        exchangeRateDB.close();
    }

    /**
     * Rewrites default-currency amounts only for the given transaction ids and their
     * split-category children. Each one uses the rate whose period contains its date.
     */
    public static void updateAmountInDefaultCurrencyForTransactions(Context context, Set<Long> transactionIds, String foreignCurrency) {

        Set<TransactionDO> recordsToUpdate = new HashSet<TransactionDO>();

        String defaultCurrency = Preferences.getCurrency(context).getCurrencyCode();
        // Periods for both directions of the pair are searched.
        List<ExchangeRateContainer> exchangeRateHistoryForCurrency = ExchangeRateHistoryProcessor.getExchangeRateHistoryForCurrency(context, foreignCurrency, defaultCurrency);

        DataBase dataBase = new DataBase(context);

        for(TransactionDO transactionDO : dataBase.getRecordsIncludingSplitCategoryChildren(transactionIds)) {
            float exchangeRate = getExchangeRateFromHistory(exchangeRateHistoryForCurrency, defaultCurrency, transactionDO.getDate());

            // For example, an amount of 10 at a rate of 0.925 stores 9.25.
            transactionDO.setAmountInDefaultCurrency(transactionDO.getAmount() * exchangeRate);
            recordsToUpdate.add(transactionDO);
        }

        // All changed records are written in one call after the loop.
        dataBase.updateRecordsPartially(recordsToUpdate, false, true);
        dataBase.close();
    }

    private static float getExchangeRateFromHistory(List<ExchangeRateContainer> exchangeRateHistoryForCurrency, String defaultCurrency, Date transactionDate) {

        float exchangeRate = 1;
        for(ExchangeRateContainer erc : exchangeRateHistoryForCurrency) {
            // Both bounds are inclusive and the first match wins. So a date exactly on the
            // boundary between two periods of the same direction takes the older rate.
            if(transactionDate.getTime() >= erc.getStartDate().getTime() && transactionDate.getTime() <= erc.getEndDate().getTime()) {
                ExchangeRate exchangeRateObj = erc.getExchangeRate();
                // The orientation is checked for each record, because the list mixes both
                // directions of the pair.
                if(exchangeRateObj.getFromCurrency().equals(defaultCurrency)) {
                    return exchangeRateObj.getFromAmount() / exchangeRateObj.getToAmount();
                } else if(exchangeRateObj.getToCurrency().equals(defaultCurrency)) {
                    return exchangeRateObj.getToAmount() / exchangeRateObj.getFromAmount();
                }
                // A matching period that has the default currency on neither side yields 1.
                return exchangeRate;
            }
        }

        // When no period matches, including when the list is empty, the result is 1.
        return exchangeRate;
    }
}
