/*
 * Tells a dialog that categories were renamed or deleted, so it reloads its list.
 */
package com.raldavex.moneywise_free.categories;

public interface OnCategoryChangedListener {

	public void onCategoryChanged();
	
}
