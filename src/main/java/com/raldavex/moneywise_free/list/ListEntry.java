/*
 * Common type for list items, both headers and transaction rows, each giving a string key.
 */
package com.raldavex.moneywise_free.list;

public interface ListEntry {
	public String getKey();
}
