/*
 * Wraps one transaction as a list row with two presentation flags: odd, assigned after
 * construction for alternating rows, and whether the row is the most recent non-future
 * transaction, fixed at construction.
 */
package com.raldavex.moneywise_free.list;

import com.raldavex.moneywise_free.transaction.TransactionDO;

public class ListEntryDetailedRow implements ListEntry {
	private TransactionDO transactionDO;
	private boolean odd;
	private boolean mostRecentNonFutureTransaction;

	public ListEntryDetailedRow(TransactionDO transactionDO,
			boolean mostRecentNonFutureTransaction) {
		this.transactionDO = transactionDO;
		this.mostRecentNonFutureTransaction = mostRecentNonFutureTransaction;
	}

	public TransactionDO getTransactionDO() {
		return transactionDO;
	}

	// ------------------------ Presentation ------------------------ //

	public boolean isOdd() {
		return odd;
	}

	public void setOdd(boolean odd) {
		this.odd = odd;
	}

	public boolean isMostRecentNonFutureTransaction() {
		return mostRecentNonFutureTransaction;
	}

	@Override
	public String getKey() {
		// Rows have no key and return null, unlike the header entries.
		return null;
	}
}
