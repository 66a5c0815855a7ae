package com.raldavex.moneywise_free.util;

import android.content.Context;
import android.widget.TextView;

import com.raldavex.moneywise_free.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date helpers. Months are 0-based (Calendar.MONTH). Arguments are never modified.
 */
public class DateUtil {

	/** 3000-01-01 00:00:00 UTC, after any transaction. */
	private static final long FOREVER_MILLIS = 32503680000000L;

	public static Date getForeverDate() {
		return new Date(FOREVER_MILLIS);
	}

	/**
	 * @return a new Date on the same day at 00:00:00.000, or null if date is null
	 */
	public static Date setTimeToBeginningOfDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		beginningOfDay(cal);
		return cal.getTime();
	}

	/**
	 * @return a new Date on the same day at 23:59:59.999, or null if date is null
	 */
	public static Date setTimeToEndOfDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		endOfDay(cal);
		return cal.getTime();
	}

	private static void beginningOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static void endOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
	}

	/**
	 * Formats a date for logs.
	 */
	public static String simpleDateFormat(Date date) {
		if (date == null) {
			return "null";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/**
	 * Parses the text of a TextView with the configured date format.
	 *
	 * @return the date, or null if the text is empty or can't be parsed
	 */
	public static Date getDateFromTextView(Context ctx, TextView textView) {
		String text = textView.getText().toString().trim();
		if (text.length() == 0) {
			return null;
		}
		try {
			return Preferences.dateFormat(ctx).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @return the day of date at the time of day of time
	 */
	public static Date copyTimeFromDate(Date date, Date time) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTime(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));
		return cal.getTime();
	}

	public static Calendar getCalendar(int year, int month, int dayOfMonth) {
		return new GregorianCalendar(year, month, dayOfMonth);
	}

	/**
	 * @param month 0..11
	 * @return the full (stand-alone) name of the month
	 */
	public static String getMonthName(Context ctx, int month) {
		return monthName("LLLL", month);
	}

	/**
	 * @param month 0..11
	 * @return the short name of the month, "" for other values
	 */
	public static String getShortMonthName(int month) {
		return monthName("LLL", month);
	}

	private static String monthName(String pattern, int month) {
		if (month < Calendar.JANUARY || month > Calendar.DECEMBER) {
			return "";
		}
		Calendar cal = new GregorianCalendar(2000, month, 1);
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
	}

	/**
	 * @return the first day (00:00:00.000) of the week holding the date, weeks starting on the configured day
	 */
	public static Date getFirstDayOfWeek(Context ctx, Calendar date) {
		return firstDayOfWeek(date, Preferences.getFirstWeekDay(ctx)).getTime();
	}

	/**
	 * @return the last day (23:59:59.999) of the week holding the date, weeks starting on the configured day
	 */
	public static Date getLastDayOfWeek(Context ctx, Calendar date) {
		Calendar cal = firstDayOfWeek(date, Preferences.getFirstWeekDay(ctx));
		cal.add(Calendar.DAY_OF_MONTH, 6);
		endOfDay(cal);
		return cal.getTime();
	}

	/**
	 * @return the first day of this week if its number is odd, else of the previous week
	 */
	public static Date getFirstDayOfPreviousOddWeek(Context ctx, Calendar date) {
		return firstDayOfPreviousWeekWithParity(ctx, date, true);
	}

	/**
	 * @return the first day of this week if its number is even, else of the previous week
	 */
	public static Date getFirstDayOfPreviousEvenWeek(Context ctx, Calendar date) {
		return firstDayOfPreviousWeekWithParity(ctx, date, false);
	}

	private static Date firstDayOfPreviousWeekWithParity(Context ctx, Calendar date, boolean odd) {
		int firstWeekDay = Preferences.getFirstWeekDay(ctx);
		Calendar cal = firstDayOfWeek(date, firstWeekDay);
		int weekNumber = UpdateWeeksHelper.calculateLongWeek(cal.getTimeInMillis(),
				cal.get(Calendar.DAY_OF_WEEK), firstWeekDay).getWeekNumber();
		if ((weekNumber % 2 == 1) != odd) {
			cal.add(Calendar.DAY_OF_MONTH, -7);
		}
		return cal.getTime();
	}

	/**
	 * @return a new Calendar at 00:00:00.000 on the first day of the week holding the date
	 */
	private static Calendar firstDayOfWeek(Calendar date, int firstWeekDay) {
		Calendar cal = (Calendar) date.clone();
		beginningOfDay(cal);
		int daysSinceStartOfWeek = (cal.get(Calendar.DAY_OF_WEEK) - firstWeekDay + 7) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -daysSinceStartOfWeek);
		return cal;
	}
}
