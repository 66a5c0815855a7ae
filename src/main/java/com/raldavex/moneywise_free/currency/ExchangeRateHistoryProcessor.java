/*
 * Builds, for each currency pair, a list of ExchangeRateContainer periods ordered oldest first.
 * Each stored rate is valid from its own date until the date of the next newer rate.
 * getExchangeRateHistoryByCurrency does the grouping in one pass over
 * ExchangeRateDB.getAllHistory. getExchangeRateHistoryForCurrency reuses that result and joins the
 * lists for both directions of a pair.
 */
package com.raldavex.moneywise_free.currency;

import android.content.Context;

import com.raldavex.moneywise_free.db.ExchangeRateDB;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Converts the raw data from the exchange rate database into a
 * more convenient format with start and end dates held separately.
 */
public class ExchangeRateHistoryProcessor {

    /**
     * The single pass needs records grouped by pair, newest first within each pair. Take one pair
     * with rates on D2 and an older D1. D2 gets end = forever date and start = D2. D1 then gets
     * end = D2 and start = D1. Each is inserted at index 0, which gives [D1, D2]. Finally D1's
     * start becomes the epoch, so D1 covers everything before D2.
     */
    public static Map<ExchangeRateKey, List<ExchangeRateContainer>> getExchangeRateHistoryByCurrency(Context context) {

        Map<ExchangeRateKey, List<ExchangeRateContainer>> exchangeRateHistoryByCurrency = new HashMap<ExchangeRateKey, List<ExchangeRateContainer>>();

        ExchangeRateDB exchangeRateDB = new ExchangeRateDB(context);
        List<ExchangeRate> exchangeRateList = exchangeRateDB.getAllHistory();
        exchangeRateDB.close();

        List<ExchangeRateContainer> listSortedByDate = null;
        ExchangeRateKey previousKey = null;
        ExchangeRateKey currentKey = null;
        Date previousExchangeRateDate = null;
        for (ExchangeRate exchangeRate : exchangeRateList) {

            currentKey = new ExchangeRateKey(exchangeRate.getFromCurrency(), exchangeRate.getToCurrency());
            // A new pair closes the previous list: its oldest period is stretched back to the
            // epoch and the list is stored under previousKey.
            if(!currentKey.equals(previousKey)) {
                if (listSortedByDate != null) {
                    listSortedByDate.get(0).setStartDate(new Date(0));
                    exchangeRateHistoryByCurrency.put(previousKey, listSortedByDate);
                }
                listSortedByDate = new LinkedList<ExchangeRateContainer>();
                // The newest rate of each pair has no successor, so its period runs to the forever
                // date.
                previousExchangeRateDate = DateUtil.getForeverDate();
                previousKey = currentKey;
            }

            ExchangeRateContainer exchangeRateContainer = new ExchangeRateContainer(exchangeRate);
            exchangeRateContainer.setEndDate(previousExchangeRateDate);
            exchangeRateContainer.setStartDate(exchangeRate.getDate());
            previousExchangeRateDate = exchangeRate.getDate();

            // Inserting at the front turns the newest-first input into oldest-first order.
            listSortedByDate.add(0, exchangeRateContainer);
        }
        //capture the last set
        if (listSortedByDate != null) {
            // The last pair never meets a key change inside the loop, and here currentKey equals
            // that pair. An empty result from the database leaves the map empty.
            listSortedByDate.get(0).setStartDate(new Date(0));
            exchangeRateHistoryByCurrency.put(currentKey, listSortedByDate);
        }

        return exchangeRateHistoryByCurrency;
    }

    /**
     * Get all exchange rate history for a particular currency pair, in either direction.
     */
    public static List<ExchangeRateContainer> getExchangeRateHistoryForCurrency(Context context, String fromCurrency, String toCurrency) {

        // Rebuilds the history of all pairs from the database on every call.
        Map<ExchangeRateKey, List<ExchangeRateContainer>> exchangeRateHistoryByCurrency = ExchangeRateHistoryProcessor.getExchangeRateHistoryByCurrency(context);

        List<ExchangeRateContainer> exchangeRateHistoryForCurrency = new ArrayList<ExchangeRateContainer>();
        ExchangeRateKey exchangeRateKeyDirect = new ExchangeRateKey(fromCurrency, toCurrency);
        if(exchangeRateHistoryByCurrency.containsKey(exchangeRateKeyDirect)) {
            exchangeRateHistoryForCurrency.addAll(exchangeRateHistoryByCurrency.get(exchangeRateKeyDirect));
        }
        ExchangeRateKey exchangeRateKeyIndirect = new ExchangeRateKey(toCurrency, fromCurrency);
        // Direct periods come first, then those of the reversed pair. Each part stays oldest
        // first, but the combined list is not re-sorted.
        if(exchangeRateHistoryByCurrency.containsKey(exchangeRateKeyIndirect)) {
            exchangeRateHistoryForCurrency.addAll(exchangeRateHistoryByCurrency.get(exchangeRateKeyIndirect));
        }

        return exchangeRateHistoryForCurrency;
    }
}
