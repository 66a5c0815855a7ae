package com.raldavex.moneywise_free.list;

import java.util.List;

/**
 * A group of transaction rows under a header; the rows are only held while the
 * group is expanded.
 */
public class ListGroupDO {

	private ListEntry header;
	private List<ListEntryDetailedRow> transactions;

	public ListGroupDO(ListEntry header) {
		this.header = header;
	}

	public void expandGroup(List<ListEntryDetailedRow> transactions) {
		// An empty list leaves transactions null, so the group stays collapsed and isExpanded()
		// stays false.
		if (!transactions.isEmpty()) {
			this.transactions = transactions;
			setOddOrEvenRow(transactions);
		}
	}

	private static void setOddOrEvenRow(List<ListEntryDetailedRow> transactions) {
		// The first row is odd and rows alternate after it: rows 1, 3 and 5 are odd.
		boolean rowIsOdd = true;
		for (ListEntryDetailedRow entry : transactions) {
			entry.setOdd(rowIsOdd);
			rowIsOdd = !rowIsOdd;
		}
	}

	public void collapseGroup() {
		this.transactions = null;
	}

	public boolean isExpanded() {
		return this.transactions != null;
	}

	// ------------------------ Getters & Setters ------------------------ //

	public ListEntry getHeader() {
		return header;
	}

	public List<ListEntryDetailedRow> getTransactions() {
		return transactions;
	}
}
