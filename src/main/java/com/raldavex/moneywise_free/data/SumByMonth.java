package com.raldavex.moneywise_free.data;

public class SumByMonth extends Sum {
	private int year;
	private int month;

	public SumByMonth(int year, int month, float sum) {
		super(sum);
		this.year = year;
		this.month = month;
	}

	public int getYear() {
		return this.year;
	}

	public int getMonth() {
		return this.month;
	}
}
