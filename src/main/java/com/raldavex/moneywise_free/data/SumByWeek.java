/*
 * Pairs a float sum with the LongWeek it was totalled for; both are fixed at construction.
 */
package com.raldavex.moneywise_free.data;

import com.raldavex.moneywise_free.transaction.LongWeek;

public class SumByWeek extends Sum {

	private LongWeek week;

	public SumByWeek(LongWeek week, float sum) {
		super(sum);
		this.week = week;
	}

	public LongWeek getWeek() {
		return this.week;
	}

}
