/*
 * Scans a transaction list once to find what the exporters need for their optional columns:
 * whether any record uses a currency other than the preferred one, and which records have split
 * categories. The splits for all those records are fetched in one database query in the
 * constructor and grouped by transaction id. After construction the object is only read through
 * its public getters.
 */
package com.raldavex.moneywise_free.export;

import android.content.Context;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata sometimes needed when exporting a list of transactions.
 */
public class TransactionListMetadata {
	private boolean hasMultipleCurrencies;
	/**
	 * Keyed by transaction id, each value holds that transaction's splits in the order the query
	 * returned them.
	 */
	private Map<Long, List<SplitCategoryDO>> splitCategories = new HashMap<Long, List<SplitCategoryDO>>();
	
	/**
	 * Create meta data for the provided transaction list
	 * @param ctx
	 * @param list
	 */
	public TransactionListMetadata(Context ctx, List<TransactionDO> list) {
		Currency defaultCurrency = Preferences.getCurrency(ctx);
		// Will be used to query the database for split categories
		List<Long> ids = new ArrayList<Long>();
		
		for (TransactionDO record : list) {
			// The flag is only ever set to true, so a single record in another currency is enough.
			if (!record.getCurrency().equals(defaultCurrency)) {
				setHasMultipleCurrencies(true);
			}
			if (record.getCategoryId() == CategoryManager.SPLIT_CATEGORY_ID) {
				ids.add(record.getId());
			}
		}
		
		// Read split categories for these transactions from the DB. 
		SplitCategoryDB db = new SplitCategoryDB(ctx);
		// A single query covers all collected ids, and the database is closed right after it.
		List<SplitCategoryDO> splits = db.getSplitCategoriesForTransaction(ids.toArray(
						new Long[ids.size()]));
		db.close();
		for (SplitCategoryDO split : splits) {
			addSplitCategory(split);
		}
	}
	
	public boolean hasMultipleCurrencies() {
		return this.hasMultipleCurrencies;
	}
	
	private void setHasMultipleCurrencies(boolean yn) {
		this.hasMultipleCurrencies = yn;
	}
	
	private void addSplitCategory(SplitCategoryDO split) {
		Long id = split.getTransactionId();
		// The list for an id is created on its first split.
		if (!splitCategories.containsKey(id)) {
			splitCategories.put(id, new ArrayList<SplitCategoryDO>());
		}
		splitCategories.get(id).add(split);
	}
	
	public List<SplitCategoryDO> getSplitCategories(long transactionId) {
		List<SplitCategoryDO> list = splitCategories.get(transactionId); 
		// An absent id yields the shared immutable empty list rather than null.
		return list == null ? Collections.<SplitCategoryDO>emptyList() : list;
	}
	
	public boolean hasSplitCategories() {
		// True only when the query returned at least one split, not merely when records had the
		// split category id.
		return !splitCategories.isEmpty();
	}

}
