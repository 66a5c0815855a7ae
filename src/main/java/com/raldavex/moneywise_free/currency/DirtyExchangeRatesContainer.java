/*
 * Collects, for each currency pair, the dates from which exchange-rate changes need recalculating,
 * and turns the earliest of them into a start date for a running-balance pass. put adds dates
 * until clear empties the map. Callers read keySet, then ask for the start date of each key.
 */
package com.raldavex.moneywise_free.currency;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DirtyExchangeRatesContainer {

    /**
     * Each pair maps to a TreeSet, so first() is its earliest dirty date and a repeated date is
     * stored once.
     */
    Map<ExchangeRateKey, SortedSet<Date>> dirtyExchangeRates;

    public DirtyExchangeRatesContainer() {
        this.dirtyExchangeRates = new HashMap<ExchangeRateKey, SortedSet<Date>>();
    }

    public void put(ExchangeRateKey key, Date startDate) {

        SortedSet<Date> dateSortedSet = dirtyExchangeRates.get(key);
        if(dateSortedSet == null) {
            dateSortedSet = new TreeSet<Date>();
        }
        // A null start date is stored as the epoch, which marks the pair for recalculation from
        // the beginning.
        if(startDate == null) {
            dateSortedSet.add(new Date(0));
        } else {
            dateSortedSet.add(startDate);
        }
        // Re-putting is needed when a new set was created above; otherwise it just stores the same
        // set again.
        dirtyExchangeRates.put(key, dateSortedSet);
    }

    public Set<ExchangeRateKey> keySet() {
        return dirtyExchangeRates.keySet();
    }

    /**
     * The key must have been put before. Index 0 of listForKey is the oldest period, which starts
     * at the epoch. So the epoch is returned when the earliest dirty date falls before that
     * period's end, or when the history has one period or none.
     */
    public Date getStartDateForRecalculatingRunningBalance(ExchangeRateKey key, List<ExchangeRateContainer> listForKey) {
        SortedSet<Date> dateSortedSet = dirtyExchangeRates.get(key);
        Date startDate = dateSortedSet.first();
        if(listForKey == null || listForKey.size() <= 1 || startDate.before(listForKey.get(0).getEndDate())) {
            return new Date(0);
        }
        return startDate;
    }

    public void clear() {
        dirtyExchangeRates.clear();
    }
}
