package com.raldavex.moneywise_free.batch;

/**
 * Callback the transaction list dialog invokes when its OK button is pressed.
 */
interface OnTransactionListUpdatedListener {
    void onTransactionListUpdated();
}
