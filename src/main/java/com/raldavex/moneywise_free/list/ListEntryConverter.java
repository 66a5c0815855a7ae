/*
 * Turns query results into list entries: transactions become detailed rows, grouped or ungrouped,
 * and month, week and day sums become group headers. Every method keeps input order and presizes
 * its result to the input size.
 */
package com.raldavex.moneywise_free.list;

import com.raldavex.moneywise_free.data.SumByDay;
import com.raldavex.moneywise_free.data.SumByMonth;
import com.raldavex.moneywise_free.data.SumByWeek;
import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListEntryConverter {

	/*
	 * Transaction-related
	 */

	public static List<ListEntryDetailedRow> convertTransactions(
			List<TransactionDO> transactions, Collection<Long> mostRecentNonFutureTransactionIds) {
		// A null transaction list or id collection fails with a NullPointerException.
		List<ListEntryDetailedRow> entries = new ArrayList<ListEntryDetailedRow>(
				transactions.size());
		for (TransactionDO tdo : transactions) {
			// Example: ids {7, 9} with transactions 5, 7 and 8 flag only the row for 7; lookup
			// cost per transaction depends on the Collection type passed in.
			boolean mostRecentNonFutureTransaction = mostRecentNonFutureTransactionIds.contains(tdo.getId());
			entries.add(new ListEntryDetailedRow(tdo, mostRecentNonFutureTransaction));
		}
		return entries;
	}

	public static List<ListEntryDetailedRowUngrouped> convertTransactionsUngrouped(
			List<TransactionDO> transactions, Collection<Long> mostRecentNonFutureTransactionIds) {
		List<ListEntryDetailedRowUngrouped> entries = new ArrayList<ListEntryDetailedRowUngrouped>(
				transactions.size());
		for (TransactionDO tdo : transactions) {
			// Same flagging as convertTransactions, but the rows have the ungrouped subtype.
			boolean mostRecentNonFutureTransaction = mostRecentNonFutureTransactionIds.contains(tdo.getId());
			entries.add(new ListEntryDetailedRowUngrouped(tdo, mostRecentNonFutureTransaction));
		}
		return entries;
	}

	/*
	 * Group Headers
	 */

	public static List<ListEntry> convertMonths(List<SumByMonth> sumByMonths) {
		List<ListEntry> listEntries = new ArrayList<ListEntry>(
				sumByMonths.size());
		for (SumByMonth sumByMonth : sumByMonths) {
			listEntries.add(new ListEntryMonthHeader(sumByMonth));
		}
		return listEntries;
	}

	public static List<ListEntry> convertWeeks(List<SumByWeek> sumByWeeks) {
		List<ListEntry> listEntries = new ArrayList<ListEntry>(
				sumByWeeks.size());
		for (SumByWeek sumByWeek : sumByWeeks) {
			listEntries.add(new ListEntryWeekHeader(sumByWeek));
		}
		return listEntries;
	}

	public static List<ListEntry> convertDays(List<SumByDay> sumByDays) {
		List<ListEntry> listEntries = new ArrayList<ListEntry>(sumByDays.size());
		for (SumByDay sumByDay : sumByDays) {
			listEntries.add(new ListEntryDayHeader(sumByDay));
		}
		return listEntries;
	}
}
