/*
 * Holds one category's id, display name and its own growable list of subcategories, which starts
 * empty and is filled through addSubCategory. Equality and hashing cover all three fields, so two
 * categories with the same id and name but different subcategories are not equal.
 */
package com.raldavex.moneywise_free.categories;

import java.util.ArrayList;
import java.util.List;

public class CategoryDO{
    private int id;
    private String name;
    private List<SubCategoryDO> subCategories;

    public CategoryDO(int id, String name) {
        this.id = id;
        this.name = name;
        this.subCategories = new ArrayList<>();
    }

    public void addSubCategory(SubCategoryDO subcat) {
        subCategories.add(subcat);
    }

    public boolean hasSubCategories() {
        return !subCategories.isEmpty();
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds or removes changes this
     * category, including its hashCode and equals results.
     */
    public List<SubCategoryDO> getSubCategories() { return subCategories; }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes id, then name, then the subcategory list with the usual multiply-by-31 scheme.
        // Because the list can still grow, the hash of a category changes after addSubCategory.
        result = prime * result + id;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((subCategories == null) ? 0 : subCategories.hashCode());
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
        CategoryDO other = (CategoryDO) obj;
        if (id != other.id)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (subCategories == null) {
            return other.subCategories == null;
        } else return subCategories.equals(other.subCategories);
    }
}
