/*
 * Holds one category's share of an amount, linked to a transaction by its id, and returns the
 * category as a CategoryKey.
 */
package com.raldavex.moneywise_free.transaction;

import com.raldavex.moneywise_free.categories.CategoryKey;

public class SplitCategoryDO {

    private long transactionId;

    private int categoryId, subCategoryId;

    private float amount;

    public SplitCategoryDO(CategoryKey category, float amount) {
        // Stores -1 as the transaction id; only the other constructor sets a real one.
        this(-1, category.getCategoryId(), category.getSubcategoryId(), amount);
    }

    public SplitCategoryDO(long transactionId, int categoryId, int subCategoryId, float amount) {
        this.transactionId = transactionId;
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
        this.amount = amount;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public CategoryKey getCategory() {
        // Builds a new key on each call.
        return new CategoryKey(categoryId, subCategoryId);
    }

    public float getAmount() {
        return amount;
    }
}
