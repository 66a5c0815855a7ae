package com.raldavex.moneywise_free.categories;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to obscure from the calling class the details of how categories
 * are represented in a list (subcategories are tree children of a top-level category).  From the
 * calling class' perspective, it sees simply a flat list of categories, and works by simply
 * giving the list position of the category/subcategory it is interested in.  This way, the calling
 * class has no need for knowledge of the category/subcategory tree structure.
 */
public class CategoryAccessor {

    private Context ctx;

    public CategoryAccessor(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Get a list of all categories and subcategories in a list, as strings.
     */
    public List<String> getAllCategoriesFormatted() {
        // Each category becomes one row, followed by one indented row per subcategory. Categories
        // A (subs a1, a2) and B give rows 0 "A ...", 1 "     - a1", 2 "     - a2", 3 "B". The row
        // order must match getListPosFromId and getIdFromListPos.
        List<String> catList = new ArrayList<>();

        for (CategoryDO cdo : CategoryManager.getAllCategories(ctx)) {
            if (cdo.hasSubCategories()) {
                catList.add(cdo.getName() + " ...");
            } else {
                catList.add(cdo.getName());
            }
            for (SubCategoryDO sdo : cdo.getSubCategories()) {
                catList.add("     - " + sdo.getName());
            }
        }

        return catList;
    }

    /**
     * Get the position of the specified CategoryKey in the flattened categories list.  Position 0
     * is equivalent to UNCATEGORIZED, so in many cases -1 should be subtracted from this return
     * value when passing the value to a non-category-aware class (such as a spinner for example).
     * If the specified id doesn't exist in the list, returns -1.
     */
    public int getListPosFromId(CategoryKey catKey) {
        // itemFound works as a flag; counter counts the rows before the match.
        int itemFound = 0;
        int counter = 0;
        for (CategoryDO cdo : CategoryManager.getAllCategories(ctx)) {
            if (cdo.getId() == catKey.getCategoryId()) {
                if (catKey.isSubCategorySpecified()) {
                    // Adds one for the parent's own row plus the subcategory's index. With the
                    // rows above, a2 gives 0 + 1 + 1 = 2.
                    counter += getSubCategoryPositionInList(cdo.getSubCategories(), catKey) + 1;
                }
                itemFound = 1;
                break;
            }
            // Skips this category's row and all of its subcategory rows.
            counter++;
            if (cdo.hasSubCategories()) {
                counter += cdo.getSubCategories().size();
            }
        }

        if (itemFound == 0) {
            counter = -1;
        }
        return counter;
    }


    /**
     * Determine the positional index of the passed subcategory within it's sub-category list.
     * Returns 0 if the subcategory is not in the list.
     */
    private int getSubCategoryPositionInList(List<SubCategoryDO> list, CategoryKey catKey) {
        int counter = 0;
        while(counter < list.size()) {
            if (list.get(counter).getId() == catKey.getSubcategoryId()) {
                return counter;
            }
            counter++;
        }
        return 0;
    }


    /**
     * To be called on a value retrieved from (for example) a spinner, size value.  It provides the
     * id of the category or subcategory (returned as a CategoryKey object) that corresponds to the
     * passed integer, based on where in the flattened list it occurs.
     */
    public CategoryKey getIdFromListPos(int pos) {
        CategoryKey catKey = null;
        int counter = 0;
        for(CategoryDO cdo : CategoryManager.getAllCategories(ctx)) {
            // pos is this category's own row.
            if (pos == counter) {
                catKey = new CategoryKey(cdo.getId());
                break;
            }

            if (cdo.hasSubCategories()) {
                // pos falls in this category's subcategory rows, counter+1 to counter+size.
                // counter is bumped past the parent row so pos - counter is zero-based. With
                // counter 0 and pos 2, the index is 1.
                if (pos <= (counter + cdo.getSubCategories().size())) {
                    counter++;
                    SubCategoryDO scdo = cdo.getSubCategories().get(pos - counter);
                    catKey = new CategoryKey(cdo.getId(), scdo.getId());
                    break;
                } else {
                    counter += cdo.getSubCategories().size();
                }
            }
            counter++;
        }

        // Stays null when pos lies beyond the last row.
        return catKey;
    }
}
