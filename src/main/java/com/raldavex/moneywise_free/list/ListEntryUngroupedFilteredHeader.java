/*
 * Header holding only a precomputed sum; like detailed rows, it returns a null key.
 */
package com.raldavex.moneywise_free.list;

public class ListEntryUngroupedFilteredHeader implements ListEntry {
	private float sum;

	public ListEntryUngroupedFilteredHeader(float sum) {
		this.sum = sum;
	}

	public float getSum() {
		return sum;
	}

	@Override
	public String getKey() {
		return null;
	}

}
