/*
 * Kinds of rows the transaction list can display.
 */
package com.raldavex.moneywise_free.list;

public enum TransactionListRowType {
    HEADER_ROW, DETAILED_ROW, COMPACT_ROW
}
