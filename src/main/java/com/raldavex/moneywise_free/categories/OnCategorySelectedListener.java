/*
 * Callback taking the list position of one selected category.
 */
package com.raldavex.moneywise_free.categories;

public interface OnCategorySelectedListener {

	public void onCategorySelected(int listPos);
	
}
