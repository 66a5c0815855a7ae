package com.raldavex.moneywise_free.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.raldavex.moneywise_free.MoneyWise;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class Util {

	private static final String MONEYWISE_FREE_PACKAGE = "com.raldavex.moneywise_free";

	/**
	 * @return the ints joined by "," (no spaces), "" if empty
	 */
	public static String toCSV(Collection<Integer> ints) {
		return joinCSV(ints);
	}

	/**
	 * @return the longs joined by "," (no spaces), "" if empty
	 */
	public static String toCSVFromLongSet(Collection<Long> longs) {
		return joinCSV(longs);
	}

	private static String joinCSV(Collection<? extends Number> numbers) {
		StringBuilder sb = new StringBuilder();
		Iterator<? extends Number> iter = numbers.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Inverse of toCSV.
	 *
	 * @return a new mutable set, empty for null or ""
	 */
	public static Set<Integer> parseCSV(String csv) {
		Set<Integer> result = new HashSet<Integer>();
		if (csv == null) {
			return result;
		}
		StringTokenizer st = new StringTokenizer(csv, ",");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken().trim();
			if (tok.length() > 0) {
				result.add(Integer.parseInt(tok));
			}
		}
		return result;
	}

	public static String commaSeparate(List<String> strings) {
		return TextUtils.join(", ", strings);
	}

	/**
	 * Formats a float with the decimal separator of the locale, no grouping and at least two decimals.
	 */
	public static String format(float f) {
		BigDecimal value = new BigDecimal(Float.toString(f));
		if (value.scale() < 2) {
			value = value.setScale(2);
		}
		return value.toPlainString().replace('.', decimalSeparator());
	}

	/**
	 * Formats a float with a fixed number of decimals, the decimal separator of the locale and no grouping.
	 * CurrencyUtil.textToFloat reads it back.
	 */
	public static String format(float f, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", f).replace('.', decimalSeparator());
	}

	/**
	 * The decimal separator of the locale: ',' or '.' (the only ones the amount fields accept).
	 */
	private static char decimalSeparator() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator() == ',' ? ',' : '.';
	}

	/**
	 * @return short weekday names indexed by Calendar.DAY_OF_WEEK (1..7), index 0 unused
	 */
	public static String[] getWeekdaysArray() {
		return DateFormatSymbols.getInstance().getShortWeekdays();
	}

	/**
	 * @return the index of value in array, or defaultPos if not found
	 */
	public static int getPositionInArray(String value, String[] array, int defaultPos) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				return i;
			}
		}
		return defaultPos;
	}

	public static int dpToPx(Context ctx, int dp) {
		return dp(ctx, dp);
	}

	public static int dp(Context ctx, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics()));
	}

	/**
	 * Compares two sets of tag ids. Null counts as an empty set.
	 */
	public static boolean equals(Set<Integer> a, Set<Integer> b) {
		Set<Integer> setA = a == null ? Collections.<Integer>emptySet() : a;
		Set<Integer> setB = b == null ? Collections.<Integer>emptySet() : b;
		return setA.equals(setB);
	}

	/**
	 * Compares two amounts, allowing for float rounding errors.
	 */
	public static boolean equals(float a, float b) {
		float tolerance = 0.0005f + 4 * Math.ulp(Math.max(Math.abs(a), Math.abs(b)));
		return Math.abs(a - b) < tolerance;
	}

	public static void closeSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void openSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Shows a message with a title and an OK button.
	 */
	public static void showDialog(Context ctx, String message, int titleResId) {
		new AlertDialog.Builder(ctx)
			.setTitle(titleResId)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(MoneyWise.TAG, "Unable to read the version code", e);
			return 0;
		}
	}

	/**
	 * @return true if this is the free build (package com.raldavex.moneywise_free), whether or not the upgrade is bought
	 */
	public static boolean isMoneyWiseFree(Context ctx) {
		return MONEYWISE_FREE_PACKAGE.equals(ctx.getPackageName());
	}
}
