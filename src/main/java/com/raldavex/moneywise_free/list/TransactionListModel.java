/*
 * Builds the ordered rows of the transaction list, either as group headers that expand into their
 * transactions or as a flat ungrouped list. Groups sit in a LinkedHashMap, so insertion order is
 * display order. inflatedList is the flattened sequence read by getItem and getRowCount. Expanding
 * or collapsing rebuilds it from every group's header plus its transactions when expanded. The
 * constructor loads each account's most recent non-future transaction ids for the converter.
 */
package com.raldavex.moneywise_free.list;

import android.content.Context;

import com.raldavex.moneywise_free.db.AccountDB;
import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class TransactionListModel {
    private LinkedHashMap<String, ListGroupDO> groups = new LinkedHashMap<String, ListGroupDO>();
    private List<ListEntry> inflatedList = new ArrayList<ListEntry>();
    private Collection<Long> mostRecentNonFutureTransactionIDs;

    public TransactionListModel(Context ctx) {
        AccountDB accountDB = new AccountDB(ctx);
        mostRecentNonFutureTransactionIDs = accountDB.findMostRecentNonFutureTransactionsForAllAccounts();
        accountDB.close();
    }

    /**
     * Each entry that is not an ungrouped row becomes a group under its key, so a repeated key
     * replaces the earlier group; every entry still goes into inflatedList in input order.
     */
    public TransactionListModel(Context ctx, List<ListEntry> conversion) {
        this(ctx);
        for (ListEntry row : conversion) {
            if (!(row instanceof ListEntryDetailedRowUngrouped))
                groups.put(row.getKey(), new ListGroupDO(row));
            inflatedList.add(row);
        }
    }

    public ListGroupDO getGroup(String key) {
        return groups.get(key);
    }

    public ListGroupDO getFirstGroup() {
        // Throws NoSuchElementException when there are no groups.
        return groups.values().iterator().next();
    }

    /**
     * Appends rows; a header carrying the total is added only for filtered lists, and rows
     * alternate odd flags starting with true.
     */
    public void populateWithUngroupedTransactions(boolean isFiltered, List<TransactionDO> transactions) {
        List<ListEntryDetailedRowUngrouped> converted = ListEntryConverter.convertTransactionsUngrouped(transactions, mostRecentNonFutureTransactionIDs);
        if (isFiltered)
            inflatedList.add(new ListEntryUngroupedFilteredHeader(getSum(converted)));

        boolean odd = true;
        for (ListEntryDetailedRowUngrouped row : converted) {
            row.setOdd(odd);
            odd = !odd;
            inflatedList.add(row);
        }
    }

    /**
     * Sums default-currency amounts in double and narrows to float once at the end.
     */
    private float getSum(List<ListEntryDetailedRowUngrouped> converted) {
        double sum = 0.0;
        for (ListEntryDetailedRowUngrouped row : converted)
            sum += row.getTransactionDO().getAmountInDefaultCurrency();
        return (float) sum;
    }

    public void expandGroup(String key, List<TransactionDO> transactions) {
        // An unknown key makes groups.get return null, so the call fails.
        groups.get(key).expandGroup(ListEntryConverter.convertTransactions(transactions, mostRecentNonFutureTransactionIDs));
        refreshInflatedListAfterExpandOrCollapse();
    }

    public void collapseGroup(String key) {
        groups.get(key).collapseGroup();
        refreshInflatedListAfterExpandOrCollapse();
    }

    private void refreshInflatedListAfterExpandOrCollapse() {
        inflatedList.clear();
        for (ListGroupDO group : groups.values()) {
            inflatedList.add(group.getHeader());
            if (group.isExpanded())
                inflatedList.addAll(group.getTransactions());
        }
    }

    public ListEntry getItem(int position) {
        return inflatedList.get(position);
    }

    public int getRowCount() {
        return inflatedList.size();
    }

    public int getNumberOfGroups() {
        return groups.size();
    }
}
