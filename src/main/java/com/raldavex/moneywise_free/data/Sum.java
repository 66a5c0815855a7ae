/*
 * Holds one float amount for a summary row; getKey always returns null here.
 */
package com.raldavex.moneywise_free.data;

public class Sum {

	protected float sum;

	public Sum(float sum) {
		this.sum = sum;
	}

	public float getSum() {
		return this.sum;
	}

	public String getKey() {
		return null;
	}

}
