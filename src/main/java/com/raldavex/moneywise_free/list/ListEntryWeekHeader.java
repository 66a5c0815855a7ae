/*
 * Wraps a per-week sum as a list header whose getters read through to it.
 */
package com.raldavex.moneywise_free.list;

import com.raldavex.moneywise_free.data.SumByWeek;
import com.raldavex.moneywise_free.transaction.LongWeek;

public class ListEntryWeekHeader implements ListEntry {
	private SumByWeek sumByWeek;
	private String key;

	public ListEntryWeekHeader(SumByWeek sumByWeek) {
		this.sumByWeek = sumByWeek;
		// The key is the decimal string of the week's getLongWeekAsInt value, taken once at
		// construction.
		this.key = String.valueOf(sumByWeek.getWeek().getLongWeekAsInt());
	}

	@Override
	public String getKey() {
		return key;
	}

	// ------------------------ Getters ------------------------ //

	public LongWeek getLongWeek() {
		return sumByWeek.getWeek();
	}

	public float getSum() {
		return sumByWeek.getSum();
	}

}
