/*
 * Three constant modes, DEFAULT, GRAPH and BUDGET, carrying no data or behavior.
 */
package com.raldavex.moneywise_free.filter;

public enum FilterMode {
	DEFAULT,
	GRAPH,
	BUDGET,
}
