/*
 * Computes a monthly period that starts on a configurable day of the month. It also maps that day
 * to and from spinner positions backed by an integer array resource.
 */
package com.raldavex.moneywise_free.budget;

import android.content.Context;

import com.raldavex.moneywise_free.R;

import java.util.Calendar;
import java.util.Date;

public class ShiftStartDayOfMonthHelper {

	/**
	 * The time of day is kept from refDate. With refDate on the 10th and a start day of 15, the
	 * offset is -5, giving the 15th of the previous month.
	 */
	public static Date getStartDate(BudgetItem bi, Date refDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(refDate);
		int startDayOffset = cal.get(Calendar.DAY_OF_MONTH) - bi.getShiftMonthStart();
		
		if (startDayOffset < 0) {
			// make sure date is in last month...
			cal.add(Calendar.MONTH, -1);
		}
		cal.set(Calendar.DAY_OF_MONTH,  bi.getShiftMonthStart());
		return cal.getTime();
	}

	/**
	 * The period ends the day before the start day. With refDate on the 20th and a start day of
	 * 15, the offset 20 - 14 = 6 gives the 14th of the next month. A start day of 1 sets day 0,
	 * which the lenient Calendar rolls back to the last day of refDate's month.
	 */
	public static Date getEndDate(BudgetItem bi, Date refDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(refDate);
		int endDayOffset = cal.get(Calendar.DAY_OF_MONTH) - (bi.getShiftMonthStart() - 1);
		
		if (endDayOffset > 0) {
			// make sure date is in next month...
			cal.add(Calendar.MONTH, 1);
		}
		cal.set(Calendar.DAY_OF_MONTH, bi.getShiftMonthStart() - 1);
		return cal.getTime();
	}
	
	public static int getSpinnerPositionFromMonthStart(Context ctx, int monthStart) {
		int shiftStartDayOfMonthValues[] = ctx.getResources().getIntArray(R.array.shift_start_day_of_month_values);
		return getPositionInArray(monthStart, shiftStartDayOfMonthValues);
	}
	
	public static int getDefaultSpinnerPosition(Context ctx) {
		return getSpinnerPositionFromMonthStart(ctx, 1);
	}
	
	public static int getMonthStartFromSpinnerPosition(Context ctx, int spinnerPosition) {
		int shiftStartDayOfMonthValues[] = ctx.getResources().getIntArray(R.array.shift_start_day_of_month_values);
		return shiftStartDayOfMonthValues[spinnerPosition];
	}
	
	/**
	 * An unknown value falls back to position 0, the first spinner entry.
	 */
	private static int getPositionInArray(int value, int array[]) {
		for (int pos=0; pos < array.length; pos++) {
			if (array[pos] == value) {
				return pos;
			}
		}
		return 0;
	}
	
}
