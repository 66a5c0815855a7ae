/*
 * Receives the category keys chosen in SelectCategoriesDialog; the set is empty when cleared.
 */
package com.raldavex.moneywise_free.categories;

import java.util.Set;

public interface OnCategoriesSelectedListener {

	public void onUpdate(Set<CategoryKey> categories);
	
}
