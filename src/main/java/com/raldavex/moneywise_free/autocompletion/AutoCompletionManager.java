/*
 * Maps autocomplete text to the id of a transaction that can serve as a template, and keeps the
 * distinct keys in a list in the order they were first seen. Both public getters rebuild this
 * cache lazily when none exists yet or after setDirty was called. A rebuild reads up to 200
 * records from the database and keeps one id per distinct key. The map, list and flag are static,
 * so every caller shares one cache.
 */
package com.raldavex.moneywise_free.autocompletion;

import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.transaction.TransactionDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoCompletionManager {
	
	private static final int MAX_NUMBER_OF_SUGGESTIONS = 200;

	private static Map<String, Long> suggestions;
	private static List<String> keys;
	
	private static boolean dirty = false;

	public static long getTemplateTransaction(Context ctx, String key) {
		refreshIfNecessary(ctx);

		Long id = suggestions.get(key);
		if (id != null) {
			return id;
		} else {
			// A return of -1 means no recent transaction produced this key.
			return -1L;
		}
	}

	public static List<String> getAutoKeys(Context ctx) {
		refreshIfNecessary(ctx);

		// Returns the cached list itself; a rebuild replaces it with a new list and does not
		// modify this one.
		return keys;
	}

	private static void refreshIfNecessary(Context ctx) {
		if (suggestions == null || dirty) {
			refresh(ctx);
		}
	}

	private static void refresh(Context ctx) {
		// The flag is cleared before rebuilding, so the next getter call does not trigger another
		// rebuild.
		dirty = false;

		Log.d(MoneyWise.TAG, "Start building auto suggestion map.");
		DataBase db = new DataBase(ctx);

		List<TransactionDO> recents = db.getRecords(null, MAX_NUMBER_OF_SUGGESTIONS, true);
		db.close();

		suggestions = new HashMap<String, Long>();
		keys = new ArrayList<String>();

		boolean isRichAutoCompletionEnabled = Preferences.isRichAutoCompletionEnabled(ctx);
		for (TransactionDO elm : recents) {
			String key = createKey(ctx, elm, isRichAutoCompletionEnabled);

			// When keys repeat, the first record returned wins: records 7 and then 3, both
			// "Coffee", map "Coffee" to 7 and list it once.
			if (!suggestions.containsKey(key)) {
				suggestions.put(key, elm.getId());
				keys.add(key);
			}
		}
		Log.d(MoneyWise.TAG, "Done building auto suggestion map.");
	}

	private static String createKey(Context ctx, TransactionDO elm, boolean isRichAutoCompletionEnabled) {
		String key;
		if (isRichAutoCompletionEnabled) {
			// With description "Coffee" and short category name "Food", the key is "Coffee
			// [Food]", with two spaces before the bracket.
			key = elm.getDescription() + "  [" + CategoryManager.getShortCategoryName(ctx, elm.getCategory(), false) + "]";
		} else {
			key = elm.getDescription();
		}
		return key;
	}

	public static void setDirty() {
		dirty = true;
	}
}
