/*
 * Adds nothing to ListEntryDetailedRow; only its runtime type differs from the parent row.
 */
package com.raldavex.moneywise_free.list;

import com.raldavex.moneywise_free.transaction.TransactionDO;

public class ListEntryDetailedRowUngrouped extends ListEntryDetailedRow {

	public ListEntryDetailedRowUngrouped(TransactionDO transactionDO,
			boolean mostRecentNonFutureTransaction) {
		super(transactionDO, mostRecentNonFutureTransaction);
	}

}
