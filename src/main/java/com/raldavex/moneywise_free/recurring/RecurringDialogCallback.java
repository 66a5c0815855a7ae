/*
 * Receives the result of RecurringDialog: onSave gets the chosen settings and computed next date,
 * and onStop signals turning the recurring off.
 */
package com.raldavex.moneywise_free.recurring;

import java.util.Date;

public interface RecurringDialogCallback {

    void onSave(int periodCount, int period, Date nextDate, boolean markNewAsCleared, boolean addNewAMonthAheadOfTime);

    void onStop();

}
