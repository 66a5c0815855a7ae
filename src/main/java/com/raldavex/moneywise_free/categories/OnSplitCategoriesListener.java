/*
 * Receives the split count chosen in SplitCategoryDialog; 0 turns splitting off.
 */
package com.raldavex.moneywise_free.categories;

public interface OnSplitCategoriesListener {

	public void onSplitCategories(int numSplits);
	
}
