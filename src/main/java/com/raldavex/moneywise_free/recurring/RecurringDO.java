/*
 * Holds one recurring rule: a step of periodCount units of the unit code period (0 months, 1
 * weeks, 2 days), the date the next copy is due, and two flags for new copies. The static
 * calculateNextDate holds the date arithmetic. RecurringDialog uses it to preview dates, and
 * RecurringManager uses it through the instance methods, which either advance nextDate from itself
 * or reset it from a given date.
 */
package com.raldavex.moneywise_free.recurring;

import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.Calendar;
import java.util.Date;

public class RecurringDO {

    private int id;
    private int periodCount;
    private int period;
    private Date nextDate;
    private boolean markNewAsCleared;
    private boolean addNewAMonthAheadOfTime;

    public RecurringDO(int id, int periodCount, int period, Date nextDate, boolean markNewAsCleared,
                       boolean addNewAMonthAheadOfTime) {
        this.id = id;
        this.periodCount = periodCount;
        this.period = period;
        this.nextDate = nextDate;
        this.markNewAsCleared = markNewAsCleared;
        this.addNewAMonthAheadOfTime = addNewAMonthAheadOfTime;
    }

    /**
     * Adds periodCount units in the default time zone. For example, two weeks adds 14 days. One
     * month from Jan 31 gives the last day of February, because Calendar clamps the day. A period
     * code other than 0, 1 or 2 returns the date unchanged.
     */
    public static Date calculateNextDate(Date from, int periodCount, int period) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);

        switch (period) {
            case 0: // months
                c.add(Calendar.MONTH, periodCount);
                break;

            case 1: // weeks
                c.add(Calendar.DAY_OF_MONTH, 7 * periodCount);
                break;

            case 2: // days
                c.add(Calendar.DAY_OF_MONTH, periodCount);
                break;
        }

        return c.getTime();
    }

    /**
     * Steps from the previous transaction's date, not from the stored nextDate.
     */
    public Date calculateNextDueDate(TransactionDO previousTransaction) {
        return calculateNextDate(previousTransaction.getDate(), periodCount, period);
    }

    public int getId() {
        return id;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    public int getPeriod() {
        return period;
    }

    public Date getNextDate() {
        return nextDate;
    }

    public boolean markNewAsCleared() {
        return markNewAsCleared;
    }

    public boolean addNewAMonthAheadOfTime() {
        return addNewAMonthAheadOfTime;
    }

    /**
     * Each call moves the stored date forward by exactly one period from its current value.
     */
    public void incrementNextDate() {
        nextDate = calculateNextDate(nextDate, periodCount, period);
    }

    /**
     * Resets the stored date to one period after the given date, discarding the old value.
     */
    public void recalculateNextDate(Date date) {
        nextDate = calculateNextDate(date, periodCount, period);
    }

    public void setNextDate(Date nextDate) {
        this.nextDate = nextDate;
    }

}
