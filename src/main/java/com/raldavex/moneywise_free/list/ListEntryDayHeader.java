/*
 * Wraps a per-day sum as a list header whose getters read through to it.
 */
package com.raldavex.moneywise_free.list;

import com.raldavex.moneywise_free.data.SumByDay;

import java.util.Date;

public class ListEntryDayHeader implements ListEntry {
	private SumByDay sumByDay;
	private String key;

	public ListEntryDayHeader(SumByDay sumByDay) {
		this.sumByDay = sumByDay;
		// The key joins year, week and weekday with underscores and is built once at construction;
		// for example, week 5 and weekday 3 give year_5_3.
		this.key = String.valueOf(sumByDay.getYear()) + "_"
				+ String.valueOf(sumByDay.getWeek()) + "_"
				+ String.valueOf(sumByDay.getWeekday());
	}

	@Override
	public String getKey() {
		return key;
	}

	// ------------------------ Getters ------------------------ //

	public int getYear() {
		return sumByDay.getYear();
	}

	public int getWeek() {
		return sumByDay.getWeek();
	}

	public int getWeekday() {
		return sumByDay.getWeekday();
	}

	public Date getDate() {
		return sumByDay.getDate();
	}

	public float getSum() {
		return sumByDay.getSum();
	}
}
