/*
 * Adds to the float sum the calendar position it was totalled for: a Date plus separate year, week
 * and weekday numbers, all set once in the constructor and only read afterwards.
 */
package com.raldavex.moneywise_free.data;

import java.util.Date;

public class SumByDay extends Sum {
	private Date date;
	private int year;
	private int week;
	private int weekday;

	public SumByDay(Date date, int year, int week, int weekday, float sum) {
		super(sum);
		this.date = date;
		this.year = year;
		this.week = week;
		this.weekday = weekday;
	}

	public Date getDate() {
		return this.date;
	}

	public int getYear() {
		return this.year;
	}

	public int getWeek() {
		return this.week;
	}

	public int getWeekday() {
		return this.weekday;
	}
}
