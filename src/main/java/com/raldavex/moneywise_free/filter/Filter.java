/*
 * Holds the criteria a user picks to filter transactions: sets of account, tag and category ids,
 * flags for transaction type, status and transfers, a text search and a date range. The has*
 * checks report which kinds of criteria are active, and hasFilterSettings combines them.
 * prettyPrint uses those same checks to build a one-line HTML summary, looking up display names
 * through AccountManager, CategoryManager and DataBase. getTextsearchAsSqlFilter turns the text
 * search into a SQL LIKE pattern with the help of wash. equals and hashCode compare every field,
 * including id.
 */
package com.raldavex.moneywise_free.filter;

import android.content.Context;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model that holds the filters specified by the user for filtering
 * transactions.
 * 
 * WARNING: When you add new fields make sure you add them to the clone()
 * method to keep the copying functionality.
 */
public class Filter {
	/**
	 * SQL LIKE wildcard that matches any run of characters.
	 */
	private static final char PERCENT = '%';

	public long id;
	/**
	 * An empty or null set means no restriction of that kind, as hasAccountFilter, hasTagFilter
	 * and hasCategoryFilter show.
	 */
	public Set<Integer> accounts = new HashSet<Integer>();
	public Set<Integer> tags = new HashSet<Integer>();
	public Set<CategoryKey> categories = new HashSet<CategoryKey>();
	/**
	 * All flags default to true, which means include everything. hasMoreFilterOptions treats any
	 * flag set to false as an active filter.
	 */
	public boolean expenses = true; // Default
	public boolean income = true; // Default
	public boolean cleared = true; // Default
	public boolean pending = true; // Default
	public boolean includeTransfers = true; // Default
	/**
	 * An empty string or a lone "*" means no text search. It must not be null, because
	 * getTextsearchAsSqlFilter and prettyPrint call length() on it.
	 */
	public String textsearch = "";
	public Date startDate;
	public Date endDate;
	public String name; // filter name, if saved
	public boolean excludeCategories;
	public boolean excludeTags;
	public boolean isBudgetFilter;

	public Filter() {
	}

	public boolean hasAccountFilter() {
		return (accounts != null && !accounts.isEmpty());
	}

	public boolean hasTagFilter() {
		return (tags != null && !tags.isEmpty());
	}

	public boolean hasCategoryFilter() {
		return (categories != null && !categories.isEmpty());
	}

	public boolean hasDateFilter() {
		return (startDate != null || endDate != null);
	}

	public boolean hasMoreFilterOptions() {
		// This checks the converted pattern, not the raw text, so a search of just "*" or only
		// spaces does not count as an active option.
		return (!expenses || !income || !cleared || !pending || !includeTransfers || this.getTextsearchAsSqlFilter().length() > 0);
	}

	/**
	 * Returns the text search as a SQL LIKE pattern, wrapped in '%' wildcards,
	 * or an empty string if there is no text search.
	 */
	public String getTextsearchAsSqlFilter() {
		// A lone "*" would only become "%", which matches every row, so it is treated as no search
		// at all.
		if (this.textsearch.length() == 0 || this.textsearch.equals("*")) {
			return "";
		}
		// turn '*' and '?' wildcards into SQL '%'; single quotes become '%' too
		String s = Filter.wash(this.textsearch).trim().replaceAll("'", "%").toLowerCase();
		// Text made only of spaces trims to empty and is returned as "" without wildcards.
		if (s.length() > 0) {
			// A pattern that already starts or ends with a wildcard is not given a second one, so
			// "*foo" becomes "%foo%" rather than "%%foo%".
			if (s.charAt(0) != PERCENT) {
				s = "%" + s;
			}
			if (s.charAt(s.length() - 1) != PERCENT) {
				s = s + "%";
			}
		}
		return s;
	}

	private static String wash(String s) {
		// The characters are swapped in a copied array and a new string is built, so the caller's
		// string is unchanged.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '*' || chars[i] == '?') {
				chars[i] = PERCENT;
			}
		}
		return String.valueOf(chars);
	}

	/**
	 * Resets all values. Does not reset the name.
	 */
	public void clear() {
		// The sets are emptied in place, so any code holding these same set objects sees them
		// empty. Sets copied by clone are not affected. Besides name, id and isBudgetFilter also
		// keep their values.
		accounts.clear();
		categories.clear();
		tags.clear();
		expenses = true;
		income = true;
		pending = true;
		cleared = true;
		startDate = null;
		endDate = null;
		textsearch = "";
		includeTransfers = true;
		excludeCategories = false;
		excludeTags = false;
	}

	/**
	 * Returns a one line description of all the filter settings.
	 */
	public String prettyPrint(Context context, DataBase db) {
		// Parts are separated with "&nbsp;" entities, so the result is meant to be shown as HTML,
		// not plain text.
		StringBuilder sb = new StringBuilder();

		if (this.hasAccountFilter()) {
			sb.append("&nbsp;&nbsp;" + context.getString(R.string.accounts) + ": [");
			List<String> accountNames = new ArrayList<String>();
			for (Integer accountId : this.accounts) {
				accountNames.add(AccountManager.getAccount(context, accountId).getName());
			}
			sb.append(Util.commaSeparate(accountNames));
			sb.append("]");
		}

		if (this.hasCategoryFilter()) {
			sb.append("&nbsp;&nbsp;" + context.getString(R.string.category) + ": [");
			List<String> categoryNames = new ArrayList<String>();
			for (CategoryKey catId : this.categories) {
				categoryNames.add(CategoryManager.getCategoryName(context, catId));
			}
			sb.append(Util.commaSeparate(categoryNames));
			sb.append("]");
		}
	    
		if (this.hasTagFilter()) {
			sb.append("&nbsp;&nbsp;" + context.getString(R.string.tags) + ": [");
			List<String> tagsList = new ArrayList<String>();
			// All tag ids are resolved with one database call instead of one lookup per id.
			for (Tag tag : db.findTags(this.tags)) {
				tagsList.add(tag.getName());
			}
			sb.append(Util.commaSeparate(tagsList));
			sb.append("]");
		}

		if (this.hasMoreFilterOptions()) {
			// A message appears only when exactly one of the pair is true. If both are false,
			// nothing is printed for that pair, even though hasMoreFilterOptions counted it.
			if (this.income && !expenses) {
				sb.append("&nbsp;&nbsp;");
				sb.append(context.getString(R.string.only_cap) + " " + context.getString(R.string.income).toLowerCase());
				sb.append(".");
			} else if (this.expenses && !income) {
				sb.append("&nbsp;&nbsp;");
				sb.append(context.getString(R.string.only_cap) + " " + context.getString(R.string.expense).toLowerCase());
				sb.append(".");
			}
			if (this.cleared && !pending) {
				sb.append("&nbsp;&nbsp;");
				sb.append(context.getString(R.string.only_cap) + " " + context.getString(R.string.cleared).toLowerCase());
				sb.append(".");
			} else if (this.pending && !cleared) {
				sb.append("&nbsp;&nbsp;");
				sb.append(context.getString(R.string.only_cap) + " " + context.getString(R.string.pending).toLowerCase());
				sb.append(".");
			}

			// The raw text is shown as the user typed it, with its "*" and "?" wildcards
			// unchanged.
			if (this.textsearch.length() > 0) {
				sb.append("&nbsp;&nbsp;");
				sb.append(context.getString(R.string.text_search) + " " + this.textsearch);
				sb.append(".");
			}
		}

		if (this.hasDateFilter()) {
			sb.append("&nbsp;&nbsp;");
			sb.append(context.getString(R.string.start_date) + ": ");
			// A missing end of the range is printed as "-", so a filter with only a start date
			// reads "Start date: x  End date: -".
			sb.append(this.startDate == null ? "-" : Preferences.dateFormat(context).format(this.startDate));
			sb.append("&nbsp;&nbsp;");
			sb.append(context.getString(R.string.end_date) + ": ");
			sb.append(this.endDate == null ? "-" : Preferences.dateFormat(context).format(this.endDate));
			sb.append(".");
		}

		return sb.toString();
	}

	/**
	 * True if there are any filter type options that are selected. False
	 * otherwise.
	 */
	public boolean hasFilterSettings() {
		return (this.hasAccountFilter() ||
				this.hasTagFilter() ||
				this.hasCategoryFilter() ||
				this.hasMoreFilterOptions() ||
				this.hasDateFilter());
	}

	/**
	 * Returns what should be the filter summary label. This may be the name of
	 * the filter if it is set, or it may be a default returned from a values
	 * resource.
	 */
	public String getFilterSummary(Context context) {
		// An empty name falls back to the default label, the same as a null name.
		return (this.name != null && this.name.length() > 0) ? this.name : context.getString(R.string.filtered_cap);
	}

	/**
	 * Deletes a category or subcategory from the filter. If the key specifies
	 * a subcategory, only that exact key is removed. Otherwise every key with
	 * the same category id is removed.
	 * 
	 * @return <code>true</code> if the key specifies a subcategory, or if any
	 *         key with the same category id was removed.
	 */
	public boolean deleteCategory(CategoryKey categoryParam) {
		// For a subcategory key the result is true whether or not that key was present.
		boolean alsoCategory = true;
		// deleting a specified sub category
		if (categoryParam.isSubCategorySpecified()) {
			categories.remove(categoryParam);
		} else {
			// deleting a category and any subcategories
			alsoCategory = false;
			// Matches are collected first and removed afterwards, because removing from the set
			// while iterating over it would throw a ConcurrentModificationException.
			List<CategoryKey> catsToDelete = new ArrayList<CategoryKey>();
			for (CategoryKey category : categories) {
				// Example: with keys {3, 3/7, 5/1}, deleting plain category 3 removes 3 and 3/7
				// and returns true. Deleting plain category 9 removes nothing and returns false.
				if (category.getCategoryId() == categoryParam.getCategoryId()) {
					catsToDelete.add(category);
					alsoCategory = true;
				}
			}
			categories.removeAll(catsToDelete);
		}
		return alsoCategory;
	}

	@Override
	public Filter clone() {
		Filter filter = new Filter();
		filter.name = this.name;
		// New sets are created so that changing the copy's sets does not change the original. The
		// Date fields are assigned directly, so both filters share the same Date objects.
		filter.accounts = new HashSet<Integer>(this.accounts);
		filter.categories = new HashSet<CategoryKey>(this.categories);
		filter.tags = new HashSet<Integer>(this.tags);
		filter.expenses = this.expenses;
		filter.income = this.income;
		filter.cleared = this.cleared;
		filter.pending = this.pending;
		filter.includeTransfers = this.includeTransfers;
		filter.textsearch = this.textsearch;
		filter.startDate = this.startDate;
		filter.endDate = this.endDate;
		filter.excludeCategories = this.excludeCategories;
		filter.excludeTags = this.excludeTags;
		filter.isBudgetFilter = this.isBudgetFilter;
		return filter;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier combination. Every field compared in equals is included, so
		// equal filters always produce equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accounts == null) ? 0 : accounts.hashCode());
		result = prime * result + ((categories == null) ? 0 : categories.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (cleared ? 1231 : 1237);
		result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
		result = prime * result + (excludeCategories ? 1231 : 1237);
		result = prime * result + (excludeTags ? 1231 : 1237);
		result = prime * result + (expenses ? 1231 : 1237);
		// Folds the 64-bit id into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (includeTransfers ? 1231 : 1237);
		result = prime * result + (income ? 1231 : 1237);
		result = prime * result + (isBudgetFilter ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (pending ? 1231 : 1237);
		result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime * result + ((textsearch == null) ? 0 : textsearch.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing with getClass rather than instanceof means an instance of a subclass is never
		// equal to a plain Filter.
		if (getClass() != obj.getClass())
			return false;
		Filter other = (Filter) obj;
		// Set equality compares contents, not order, so two filters with the same ids added in a
		// different order are equal.
		if (accounts == null) {
			if (other.accounts != null)
				return false;
		} else if (!accounts.equals(other.accounts))
			return false;
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (cleared != other.cleared)
			return false;
		if (endDate == null) {
			if (other.endDate != null)
				return false;
		} else if (!endDate.equals(other.endDate))
			return false;
		if (excludeCategories != other.excludeCategories)
			return false;
		if (excludeTags != other.excludeTags)
			return false;
		if (expenses != other.expenses)
			return false;
		if (id != other.id)
			return false;
		if (includeTransfers != other.includeTransfers)
			return false;
		if (income != other.income)
			return false;
		if (isBudgetFilter != other.isBudgetFilter)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (pending != other.pending)
			return false;
		if (startDate == null) {
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (textsearch == null) {
			if (other.textsearch != null)
				return false;
		} else if (!textsearch.equals(other.textsearch))
			return false;
		return true;
	}
}
