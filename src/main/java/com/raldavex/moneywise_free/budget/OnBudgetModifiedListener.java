/*
 * Callback pair for a budget being changed or deleted.
 */
package com.raldavex.moneywise_free.budget;

public interface OnBudgetModifiedListener {

	public void onChanged();
	
	public void onDeleted();
	
}
