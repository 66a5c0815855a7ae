/*
 * Keeps a static, app-wide cache of saved filters read from FilterDB, indexed both by name and by
 * id, plus the filter currently applied. The applied filter is resolved in order: the temporary
 * filter if one is set, else the in-memory active filter, else the filter whose id is stored as
 * sticky in shared preferences, else a new empty Filter. Lookups load the cache lazily on first
 * use. Each store method writes through a new FilterDB, closes it, then rebuilds the whole cache
 * so later lookups see the change, and the deletion hooks write back cached filters that
 * referenced the removed item.
 */
package com.raldavex.moneywise_free.filter;

import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.FilterDB;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterManager {
	public final static int ANONYMOUS_FILTER_ID = 0;
	/**
	 * Returned instead of null by the lookups when no Context is given; because it is shared,
	 * getActiveFilter can also store it as activeFilter.
	 */
	private final static Filter EMPTY_FILTER = new Filter();

	/**
	 * Null means not yet resolved; getActiveFilter fills it from the sticky id on demand.
	 */
	private static Filter activeFilter;
	/**
	 * Takes precedence over activeFilter while non-null; setActiveFilter resets it to null.
	 */
	private static Filter temporaryFilter;
	private static List<String> filterNames;
	private static Map<String, Filter> filtersByName;
	private static Map<Long, Filter> filtersById;

	private FilterManager() {
		// no instances
	}

	public static void setActiveFilter(Context ctx, Filter filter) {
		activeFilter = filter == null ? new Filter() : filter;
		// A null filter becomes a fresh empty Filter in memory but is persisted as sticky id -1.
		SharedPreferencesManager.setStickyFilter(ctx,
				filter == null ? -1L : filter.id);
		// Without this, a temporary filter set earlier would keep hiding the new active filter
		// from getActiveFilter.
		clearTemporaryFilter();
	}

	public static void setTemporaryFilter(Filter filter) {
		// A null argument still yields a non-null temporary filter, so the empty Filter overrides
		// the active one.
		temporaryFilter = filter == null ? new Filter() : filter;
	}

	public static void clearTemporaryFilter() {
		temporaryFilter = null;
	}

	public static Filter getActiveFilter(Context ctx) {
		if (temporaryFilter != null) {
			return temporaryFilter;
		}

		// Example: sticky id 3 with no cached filter 3 gives null here and an empty Filter below;
		// a null ctx gives the shared EMPTY_FILTER instead.
		if (activeFilter == null) {
			activeFilter = getFilterById(ctx,
					SharedPreferencesManager.getStickyFilter(ctx));
		}

		if (activeFilter == null) {
			activeFilter = new Filter();
		}

		return activeFilter;
	}

	/*
	 * A copy of the active filter without dates or text search.
	 */
	public static Filter getGraphFilter(Context ctx) {
		Filter graphFilter = getActiveFilter(ctx).clone();
		graphFilter.startDate = null;
		graphFilter.endDate = null;
		graphFilter.textsearch = "";
		return graphFilter;
	}

	public static boolean hasFilterForGraphTab(Context ctx) {
        // Looks only at the persisted sticky filter, not the temporary or in-memory active one; an
        // unknown sticky id gives false.
        Filter startingFilter = getFilterById(ctx, SharedPreferencesManager.getStickyFilter(ctx));
        if (startingFilter == null) {
             return false;
        }

		boolean hasClearedOrPendingFilter = startingFilter != null && !startingFilter.cleared
				|| !startingFilter.pending;

		return startingFilter.hasAccountFilter()
				|| startingFilter.hasTagFilter()
				|| startingFilter.hasCategoryFilter() || hasClearedOrPendingFilter;
	}

	// ------------------------ Query Methods ------------------------ //

	private static void refreshIfNecessary(Context ctx) {
		// load the cache on first use
		if (filtersByName == null) {
			// Only filtersByName is tested, since refresh assigns all three collections together.
			refresh(ctx);
		}
	}

	public static void refresh(Context ctx) {
		// With a null Context the previous cache stays in place, which may still be null.
		if (ctx == null) {
			Log.w(MoneyWise.TAG,
					"Ctx is null, can't perform operation: FilterManager.refresh");
			return;
		}

		filterNames = new ArrayList<String>();
		filtersByName = new HashMap<String, Filter>();
		filtersById = new HashMap<Long, Filter>();

		FilterDB db = new FilterDB(ctx);
		List<Filter> filters = db.getAllFilters();
		for (Filter filter : filters) {
			// Unnamed filters are reachable only by id; a repeated name is listed twice in
			// filterNames while filtersByName keeps the later filter.
			if (filter.name != null && filter.name.length() > 0) {
				filterNames.add(filter.name);
				filtersByName.put(filter.name, filter);
			}
			filtersById.put(filter.id, filter);
		}

		db.close();
	}

	public static List<String> getAllFilterNames(Context ctx) {
		refreshIfNecessary(ctx);
		// Returns the cached list itself, which each refresh replaces; null if the cache was never
		// loaded because ctx is null.
		return filterNames;
	}

	public static Filter getFilterByName(Context ctx, String name) {
		if (ctx == null) {
			Log.w(MoneyWise.TAG,
					"Ctx is null, can't perform operation: getFilterByName");
			return EMPTY_FILTER;
		}

		refreshIfNecessary(ctx);
		// Null when no saved filter has this name.
		return filtersByName.get(name);
	}

	public static Filter getFilterById(Context ctx, long id) {
		if (ctx == null) {
			Log.w(MoneyWise.TAG,
					"Ctx is null, can't perform operation: getFilterById");
			return EMPTY_FILTER;
		}

		refreshIfNecessary(ctx);
		return filtersById.get(id);
	}

	// ------------------------ Store Methods ------------------------ //

	public static int saveFilter(Context ctx, Filter filter) {
		FilterDB db = new FilterDB(ctx);
		int id = db.saveFilter(filter);
		db.close();
		// Rebuilds the cache so lookups see the saved filter; the returned id is whatever
		// FilterDB.saveFilter reports.
		refresh(ctx);
		return id;
	}

	public static void delete(Context ctx, long id) {
		FilterDB db = new FilterDB(ctx);
		db.deleteFilter(id);
		db.close();
		refresh(ctx);
	}

	public static void updateFilter(Context ctx, Filter filter) {
		// Only negative ids are rejected, so a filter with ANONYMOUS_FILTER_ID 0 can still be
		// updated.
		if (filter.id < 0) {
			throw new RuntimeException("Can't update filter with id="
					+ filter.id + ", name=" + filter.name);
		}

		FilterDB db = new FilterDB(ctx);
		db.updateFilter(filter.id, filter);
		db.close();
		refresh(ctx);
	}

	// ------------------------ Conditional Update Methods ------------------------ //

	public static void updateFiltersAfterDeletedAccount(Context ctx,
			int accountId) {
		// Forces a reload before scanning, unlike the category and tag variants, which reuse an
		// already loaded cache.
		refresh(ctx);

		// Each matching filter goes through updateFilter, which refreshes the cache; the loop
		// keeps iterating the map it started with.
		for (Filter filter : filtersById.values()) {
			if (filter.accounts != null && filter.accounts.contains(accountId)) {
				filter.accounts.remove(accountId);
				updateFilter(ctx, filter);
			}
		}
	}

	public static void updateFiltersAfterDeletedCategory(Context ctx,
			CategoryKey key) {
		refreshIfNecessary(ctx);

		for (Filter filter : filtersById.values()) {
			// Only filters for which deleteCategory returns true are written back.
			if (filter.deleteCategory(key)) {
				updateFilter(ctx, filter);
			}
		}
	}

	public static void updateFiltersAfterDeletedTag(Context ctx, int tagId) {
		refreshIfNecessary(ctx);

		for (Filter filter : filtersById.values()) {
			if (filter.tags != null && filter.tags.contains(tagId)) {
				filter.tags.remove(tagId);
				updateFilter(ctx, filter);
			}
		}
	}

}
