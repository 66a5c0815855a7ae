/*
 * Mutable holder for one pie slice: a label, its amount in the default currency, a percent share
 * and an optional color.
 */
package com.raldavex.moneywise_free.diagram;

public class PieItem {
	public float percent;

	// Value in the default currency
	public float amountInDefaultCurrency;
	public int color;
	public String label;
	
	public PieItem(String label, float value) {
		this.label = label;
		this.amountInDefaultCurrency = value;
	}
	
	public PieItem(String label, float value, int color) {
		this(label, value);
		this.color = color;
	}
	
	/**
	 * Zero means no color was given; the two-argument constructor leaves it at zero.
	 */
	public boolean isColorSet() {
		return color != 0;
	}
}
