/*
 * Wraps a per-month sum as a list header, and its getters read through to that sum.
 */
package com.raldavex.moneywise_free.list;

import com.raldavex.moneywise_free.data.SumByMonth;

public class ListEntryMonthHeader implements ListEntry {
	private SumByMonth sumByMonth;
	private String key;

	public ListEntryMonthHeader(SumByMonth sumByMonth) {
		this.sumByMonth = sumByMonth;
		// Year and month are joined with an underscore, so month 4 gives year_4.
		this.key = String.valueOf(sumByMonth.getYear()) + "_"
				+ String.valueOf(sumByMonth.getMonth());
	}

	@Override
	public String getKey() {
		return key;
	}

	// ------------------------ Getters ------------------------ //

	public int getYear() {
		return sumByMonth.getYear();
	}

	public int getMonth() {
		return sumByMonth.getMonth();
	}

	public float getSum() {
		return sumByMonth.getSum();
	}

}
