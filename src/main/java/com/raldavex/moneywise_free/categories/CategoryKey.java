package com.raldavex.moneywise_free.categories;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A unique identifier for a category or subcategory. This is a combination of two ids: the
 * category id itself, and optionally also the subcategory id.  The identifier also has special
 * values for Uncategorized and Split categories.  If the subcategory id is -1, it indicates
 * that it's not specified.
 *
 */
public class CategoryKey {

    // special category keys
    public static final CategoryKey UNCATEGORIZED = new CategoryKey(CategoryManager.UNCATEGORIZED_ID);
    public static final CategoryKey SPLIT_CATEGORY = new CategoryKey(CategoryManager.SPLIT_CATEGORY_ID);


    private int categoryId;         // id of the category (not including subcategory)
    private int subCategoryId;      // id of subcategory (-1 if not specified)


    /**
     * Creates a category-only key. A subCategoryId of -1 means the subcategory is not specified.
     */
    public CategoryKey(int categoryId) {
        this.categoryId = categoryId;
        subCategoryId = -1;
    }

    /**
     * Passing -1 as subCategoryId gives a key equal to the one-argument form.
     */
    public CategoryKey(int categoryId, int subCategoryId) {
        this.categoryId = categoryId;
        this.subCategoryId = subCategoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSubcategoryId() {
        return subCategoryId;
    }

    public boolean isSubCategorySpecified() {
        return subCategoryId != -1;
    }

    public boolean isSplitCategory() {
        return categoryId == CategoryManager.SPLIT_CATEGORY_ID;
    }

    public boolean isUncategorized() { return categoryId == CategoryManager.UNCATEGORIZED_ID; }

    /**
     * Parses a comma-separated string of category keys into a Set object.
     */
    public static Set<CategoryKey> parseCategoryCSV(String categoryCsv) {
        // Format is the one toString writes, e.g. "3, 5:7" gives {3, 5:7}. Null or empty input
        // gives an empty set, and duplicates collapse. A non-numeric token makes Integer.parseInt
        // throw NumberFormatException.
        Set<CategoryKey> keySet = new HashSet<>();
        if (categoryCsv == null) { return keySet; }
        // StringTokenizer skips empty tokens, so "3,,4" reads as 3 and 4.
        StringTokenizer st = new StringTokenizer(categoryCsv, ",");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken().trim();
            int idx = tok.indexOf(":");
            // Only a colon after at least one digit splits the token. A leading colon goes to the
            // single-id branch.
            if (idx > 0) {
                int categoryId = Integer.parseInt(tok.substring(0, idx));
                int subCategoryId = Integer.parseInt(tok.substring(idx+1));
                keySet.add(new CategoryKey(categoryId, subCategoryId));
            } else {
                keySet.add(new CategoryKey(Integer.parseInt(tok)));
            }
        }
        return keySet;
    }

    /**
     * Creates a comma-separated string of category keys from a Collection of CategoryKey objects.
     */
    public static String toCategoryCSV(Collection<CategoryKey> categories) {
        // Null and empty collections both give "". The output order follows the collection's
        // iterator, which for a HashSet is unspecified.
        if (categories == null || categories.isEmpty()) { return ""; }

        StringBuilder buf = new StringBuilder();
        Iterator<CategoryKey> iter = categories.iterator();
        // add the first one without the preceding comma
        buf.append(iter.next());
        while (iter.hasNext()) {
            buf.append(",").append(iter.next());
        }
        return buf.toString();
    }


    /**
     * If subCatId is specified, the string contains its value in the form
     * categoryId:subCategoryId. Otherwise just the categoryId.
     */
    @Override
    public String toString() {
        if (isSubCategorySpecified()) {
            return categoryId + ":" + subCategoryId;
        }
        return Integer.toString(categoryId);
    }

    /**
     * Hash and equality both use the two ids, so keys work in HashSet lookups. 5 and 5:-1 are
     * equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + categoryId;
        result = prime * result + subCategoryId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CategoryKey other = (CategoryKey) obj;
        if (categoryId != other.categoryId)
            return false;
        return subCategoryId == other.subCategoryId;
    }
}
