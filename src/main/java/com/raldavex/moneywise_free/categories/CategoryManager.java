package com.raldavex.moneywise_free.categories;

import android.content.Context;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.DataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * CategoryManager loads all defined Categories from the database and keeps them in memory to
 * they don't need to be reloaded every time the category spinners are populated/refreshed.
 * The categories are sorted alphabetically with UNCATEGORIZED always occurring first.
 */
public class CategoryManager {

	/**
	 * The split id is never stored in the cache maps. Lookups handle it as a special case.
	 */
	public static final int SPLIT_CATEGORY_ID = -2;
	public static final int UNCATEGORIZED_ID = -1;

    // Use a list in order to keep the categories in a sorted order
    private static List<CategoryDO> categories;

    // There are two maps that refer to the same objects - one on the category name, and one on the id
    private static Map<String, CategoryDO> categoriesByName;
    /**
     * The list and both maps hold the same CategoryDO instances.
     */
    private static Map<Integer, CategoryDO> categoriesById;

    private static void refreshIfNecessary(Context ctx) {
        // Any missing structure triggers a full reload.
        if (categories == null || categoriesByName == null || categoriesById == null) {
            refresh(ctx);
        }
    }

    /**
     * This method should be called on startup, or anytime the categories have changed in the db.
     * The categories are kept in lists and maps in memory for easy access.
     */
    public static void refresh(Context ctx) {
        // Fresh instances replace the old ones. Lists returned earlier by getAllCategories keep
        // the old contents.
        categories = new ArrayList<>();
        categoriesByName = new HashMap<>();
        categoriesById = new HashMap<>();

        // Uncategorized is added before the sorted set, so it stays at index 0 whatever its name.
        // CategoryAccessor and getParentCategories rely on that.
        final CategoryDO cdo = new CategoryDO(UNCATEGORIZED_ID, ctx.getString(R.string.cat_uncategorized));
        categoriesByName.put(cdo.getName(), cdo);
        categoriesById.put(UNCATEGORIZED_ID, cdo);
        categories.add(cdo);

        DataBase db = new DataBase(ctx);
        try {
            // Add all of the required categories to the list, and organize maps
            SortedSet<CategoryDO> tmpCats = new TreeSet<>(new CategoryNameComparator());

            // This local shadows the static field, hence the qualified CategoryManager.categories
            // below.
            List<CategoryDO> categories = db.getAllCategories();
            for (CategoryDO cd : categories) {
                tmpCats.add(cd);
                categoriesByName.put(cd.getName(), cd);
                categoriesById.put(cd.getId(), cd);
            }
            CategoryManager.categories.addAll(tmpCats);
        } finally {
            db.close();
        }
    }

    // TODO - probably shouldn't return the actual structure. Not a big deal right now
	public static List<CategoryDO> getAllCategories(Context ctx) {
        refreshIfNecessary(ctx);
		// Returns the live cached list, not a copy.
		return categories;
	}

    @Deprecated
    public static int getId(Context ctx, String name) {
        refreshIfNecessary(ctx);
        final CategoryDO cdo = categoriesByName.get(name);
        // Exact, case-sensitive name match. An unknown name gives UNCATEGORIZED_ID.
        return cdo == null ? UNCATEGORIZED_ID : cdo.getId();
    }

    public static CategoryDO getCategoryById(Context ctx, int id) {
        refreshIfNecessary(ctx);
        // The split category is built fresh on each call, with no subcategories.
        if (id == SPLIT_CATEGORY_ID) {
            // special case for split categories.
            return new CategoryDO(SPLIT_CATEGORY_ID, ctx.getString(R.string.split_category));
        } else if (categoriesById.containsKey(id)) {
            // An unknown id returns the entry under key 0. That is null if no category with id 0
            // is loaded.
            return categoriesById.get(id);
        } else {
            // fall back to the category with id 0
            return categoriesById.get(0);
        }
    }

    /**
     * With includeSubCategory, gives the subcategory name alone. It falls back to the category
     * name when the subcategory id is not found.
     */
    public static String getShortCategoryName(Context ctx, CategoryKey catKey, boolean includeSubCategory) {
        refreshIfNecessary(ctx);
        String catName;
        if (catKey.getCategoryId() == SPLIT_CATEGORY_ID) {
            // special case for split categories.
            catName = ctx.getString(R.string.split_category);
        } else if (categoriesById.containsKey(catKey.getCategoryId())) {
            CategoryDO catdo = categoriesById.get(catKey.getCategoryId());

            catName = catdo.getName();

            if (includeSubCategory) {
                SubCategoryDO scdo = getSubCategoryFromList(catdo.getSubCategories(), catKey);
                if (scdo != null) {
                    catName = scdo.getName();
                }
            }
        } else {
            // use UNCATEGORIZED if we don't recognize the key
            catName = ctx.getString(R.string.cat_uncategorized);
        }
        return catName;
    }

    /**
     * Gives "Category : Subcategory" when a subcategory is set. The split id and unknown ids get
     * resource strings.
     */
    public static String getCategoryName(Context ctx, CategoryKey catKey) {
        refreshIfNecessary(ctx);
        String catName;
        if (catKey.getCategoryId() == SPLIT_CATEGORY_ID) {
            // special case for split categories.
            catName = ctx.getString(R.string.split_category);
        } else if (categoriesById.containsKey(catKey.getCategoryId())) {
            catName = categoryNameHelper(catKey);
        } else {
            // use UNCATEGORIZED if we don't recognize the key
            catName = ctx.getString(R.string.cat_uncategorized);
        }
        return catName;
    }

    private static String categoryNameHelper(CategoryKey catKey) {
        CategoryDO catdo = categoriesById.get(catKey.getCategoryId());

        String catName = catdo.getName();

        if (catKey.isSubCategorySpecified()) {
            SubCategoryDO scdo = getSubCategoryFromList(catdo.getSubCategories(), catKey);
            // An unknown subcategory id gives "Food : " with an empty tail.
            String scName = scdo == null ? "" : scdo.getName();
            catName = catName + " : " + scName;
        }
        return catName;
    }

    private static SubCategoryDO getSubCategoryFromList(List<SubCategoryDO> list, CategoryKey catKey) {
        for (SubCategoryDO scdo : list) {
            if (scdo.getId() == catKey.getSubcategoryId()) {
                return scdo;
            }
        }
        return null;
    }

    /**
     * Determine which category names contain the specified filter and return their ids.  That may
     * not seem very useful, since just checking for the existence in the set is fine.  It is
     * useful though if we are iterating over our list of transactions, since we can just check
     * the id of the transaction's category against the set. Otherwise we'd have to get the
     * category name for every transaction. This method is case insensitive.
     */
    public static Set<Integer> getCategoriesMatchingFilter(Context ctx, String filter) {
        refreshIfNecessary(ctx);
        // A null filter throws. An empty filter matches every name, Uncategorized included. Only
        // top-level category names are searched, not subcategories.
        String cleanFilter = filter.toLowerCase().trim();
        Set<Integer> filterCategories = new HashSet<>();
        for (String catName : categoriesByName.keySet()) {
            if (catName.toLowerCase().contains(cleanFilter)) {
                CategoryDO cdo = categoriesByName.get(catName);
                filterCategories.add(cdo.getId());
            }
        }
        return filterCategories;
    }

}
