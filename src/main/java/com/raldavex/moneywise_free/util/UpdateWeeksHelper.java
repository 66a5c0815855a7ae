package com.raldavex.moneywise_free.util;

import com.raldavex.moneywise_free.transaction.LongWeek;

import java.util.Calendar;

public class UpdateWeeksHelper {

	/**
	 * Calculates the year and number of the week holding a date, with weeks starting on firstDayOfWeek.
	 * Week 1 is the first week with at least four days in the new year (as ISO 8601 for Monday),
	 * so the year of a week is the year of its fourth day.
	 *
	 * @param dateMillis     the date
	 * @param weekday        Calendar.DAY_OF_WEEK of the date (1 = Sunday)
	 * @param firstDayOfWeek Calendar.SUNDAY ... Calendar.SATURDAY
	 */
	public static LongWeek calculateLongWeek(long dateMillis, int weekday, int firstDayOfWeek) {
		int daysSinceStartOfWeek = (weekday - firstDayOfWeek + 7) % 7;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateMillis);
		// Move to the fourth day of the week
		cal.add(Calendar.DAY_OF_MONTH, 3 - daysSinceStartOfWeek);
		int year = cal.get(Calendar.YEAR);
		int week = (cal.get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1;
		return new LongWeek(year, week);
	}
}
