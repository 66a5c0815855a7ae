package com.raldavex.moneywise_free.db;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Typed access to the values the app keeps in its own preferences file
 * (see SharedPreferencesWrapper).
 */
public class SharedPreferencesManager {

	private static final String HAS_VALID_IAP = "has_valid_iap";
	private static final String STICKY_REGISTER_ACCOUNT_INDEX = "sticky_register_account_index";
	private static final String STICKY_CURRENCY = "sticky_currency";
	private static final String LAST_PICKED_CURRENCY = "last_picked_currency";
	private static final String STICKY_FILTER = "sticky_filter";
	private static final String STICKY_LIST_GROUPING_INDEX = "sticky_list_grouping_index";
	private static final String STICKY_EXPANDED_LIST_ROWS = "sticky_expanded_list_rows";
	private static final String STICKY_GRAPH_TYPE_INDEX = "sticky_graph_type_index";
	private static final String STICKY_PIE_CHART_LABELS_OUTSIDE = "sticky_pie_chart_labels_outside";
	private static final String STICKY_BUDGET_VIEW_PERIOD = "sticky_budget_view_period";
	private static final String LAST_EXPORT_DATE = "last_export_date";
	private static final String DROPBOX_CREDENTIAL = "dropbox_credential";

	private static final String SET_SEPARATOR = ",";

	private static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
		return SharedPreferencesWrapper.getInt(ctx, key, defaultValue ? 1 : 0) == 1;
	}

	private static void putBoolean(Context ctx, String key, boolean value) {
		SharedPreferencesWrapper.putInt(ctx, key, value ? 1 : 0);
	}

	public static boolean hasValidIap(Context ctx) {
		return getBoolean(ctx, HAS_VALID_IAP, false);
	}

	public static void setHasValidIap(Context ctx, boolean hasValidIap) {
		putBoolean(ctx, HAS_VALID_IAP, hasValidIap);
	}

	public static int getStickyRegisterAccountIndex(Context ctx) {
		return SharedPreferencesWrapper.getInt(ctx, STICKY_REGISTER_ACCOUNT_INDEX, 0);
	}

	public static void setStickyRegisterAccountIndex(Context ctx, int index) {
		SharedPreferencesWrapper.putInt(ctx, STICKY_REGISTER_ACCOUNT_INDEX, index);
	}

	public static String getStickyCurrency(Context ctx) {
		return SharedPreferencesWrapper.getString(ctx, STICKY_CURRENCY, Preferences.getCurrency(ctx).getCurrencyCode());
	}

	public static void setStickyCurrency(Context ctx, String currencyCode) {
		SharedPreferencesWrapper.putString(ctx, STICKY_CURRENCY, currencyCode);
	}

	public static void notifyCurrencyPicked(Context ctx, String currencyCode) {
		SharedPreferencesWrapper.putString(ctx, LAST_PICKED_CURRENCY, currencyCode);
	}

	public static long getStickyFilter(Context ctx) {
		return SharedPreferencesWrapper.getLong(ctx, STICKY_FILTER, -1L);
	}

	public static void setStickyFilter(Context ctx, long filterId) {
		SharedPreferencesWrapper.putLong(ctx, STICKY_FILTER, filterId);
	}

	public static int getStickyListGroupingIndex(Context ctx) {
		return SharedPreferencesWrapper.getInt(ctx, STICKY_LIST_GROUPING_INDEX, 0);
	}

	public static void setStickyListGroupingIndex(Context ctx, int index) {
		SharedPreferencesWrapper.putInt(ctx, STICKY_LIST_GROUPING_INDEX, index);
	}

	public static Set<String> getStickyExpandedListRows(Context ctx) {
		Set<String> rows = new HashSet<String>();
		String joined = SharedPreferencesWrapper.getString(ctx, STICKY_EXPANDED_LIST_ROWS, "");
		if (joined == null) {
			return rows;
		}
		for (String row : joined.split(SET_SEPARATOR)) {
			if (row.length() > 0) {
				rows.add(row);
			}
		}
		return rows;
	}

	public static void setStickyExpandedListRows(Context ctx, Set<String> rows) {
		StringBuilder sb = new StringBuilder();
		for (String row : rows) {
			if (sb.length() > 0) {
				sb.append(SET_SEPARATOR);
			}
			sb.append(row);
		}
		SharedPreferencesWrapper.putString(ctx, STICKY_EXPANDED_LIST_ROWS, sb.toString());
	}

	public static int getStickyGraphTypeIndex(Context ctx) {
		return SharedPreferencesWrapper.getInt(ctx, STICKY_GRAPH_TYPE_INDEX, 0);
	}

	public static void setStickyGraphTypeIndex(Context ctx, int index) {
		SharedPreferencesWrapper.putInt(ctx, STICKY_GRAPH_TYPE_INDEX, index);
	}

	public static boolean getStickyPieChartLabelsOutside(Context ctx) {
		return getBoolean(ctx, STICKY_PIE_CHART_LABELS_OUTSIDE, false);
	}

	public static void setStickyPieChartLabelsOutside(Context ctx, boolean labelsOutside) {
		putBoolean(ctx, STICKY_PIE_CHART_LABELS_OUTSIDE, labelsOutside);
	}

	public static int getStickyBudgetViewPeriod(Context ctx) {
		return SharedPreferencesWrapper.getInt(ctx, STICKY_BUDGET_VIEW_PERIOD, 0);
	}

	public static void setStickyBudgetViewPeriod(Context ctx, int period) {
		SharedPreferencesWrapper.putInt(ctx, STICKY_BUDGET_VIEW_PERIOD, period);
	}

	public static Date getLastExportDate(Context ctx) {
		if (!SharedPreferencesWrapper.contains(ctx, LAST_EXPORT_DATE)) {
			return null;
		}
		return new Date(SharedPreferencesWrapper.getLong(ctx, LAST_EXPORT_DATE, 0));
	}

	public static void setLastExportDate(Context ctx, Date date) {
		SharedPreferencesWrapper.putLong(ctx, LAST_EXPORT_DATE, date.getTime());
	}

	public static DbxCredential getDropBoxCredentials(Context ctx) {
		String serialized = SharedPreferencesWrapper.getString(ctx, DROPBOX_CREDENTIAL, null);
		if (serialized == null) {
			return null;
		}
		try {
			return DbxCredential.Reader.readFully(serialized);
		} catch (JsonReadException e) {
			Log.w(MoneyWise.TAG, "Can't read the stored Dropbox credential: " + e.getMessage());
			return null;
		}
	}

	public static void setDropBoxCredentials(Context ctx, DbxCredential credential) {
		SharedPreferencesWrapper.putString(ctx, DROPBOX_CREDENTIAL, DbxCredential.Writer.writeToString(credential));
	}

	public static void clearDropBoxAccessToken(Context ctx) {
		// a null value removes the key
		SharedPreferencesWrapper.putString(ctx, DROPBOX_CREDENTIAL, null);
	}

}
