package com.raldavex.moneywise_free.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;

import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyUtil {

	/** The configured number of decimals; -1 until first read from the preferences. */
	private static int numberOfDecimals = -1;

	/**
	 * Formats an amount with the currency symbol and the configured number of decimals, keeping the sign.
	 */
	public static String formatAmount(Context ctx, float amount, Currency currency) {
		return formatAmount(ctx, amount, currency, false);
	}

	/**
	 * @param showPlusSign prefix positive amounts with "+"
	 */
	public static String formatAmount(Context ctx, float amount, Currency currency, boolean showPlusSign) {
		NumberFormat formatter = CurrencyFormatterCache.getFormatter(currency, getNumberOfDecimals(ctx));
		String formatted;
		synchronized (formatter) {
			formatted = formatter.format(amount);
		}
		if (showPlusSign && amount > 0) {
			formatted = "+" + formatted;
		}
		return formatted;
	}

	/**
	 * Formats an amount as a plain number with the configured number of decimals, for input fields.
	 * textToFloat reads it back.
	 */
	public static String formatAmountWithNoCurrency(Context ctx, float amount) {
		return Util.format(amount, getNumberOfDecimals(ctx));
	}

	/**
	 * Parses an amount written with ',' or '.' as decimal separator.
	 *
	 * @return the amount, 0 for empty or unparsable text
	 */
	public static float textToFloat(Context ctx, String text) {
		String s = text.replaceAll("\\s", "").replace('\u2212', '-');
		int lastComma = s.lastIndexOf(',');
		int lastDot = s.lastIndexOf('.');
		if (lastComma >= 0 && lastDot >= 0) {
			// Both used: the last one is the decimal separator, the other one groups digits
			if (lastComma > lastDot) {
				s = s.replace(".", "").replace(',', '.');
			} else {
				s = s.replace(",", "");
			}
		} else if (lastComma >= 0) {
			// Only commas: one is the decimal separator, several group digits
			s = lastComma == s.indexOf(',') ? s.replace(',', '.') : s.replace(",", "");
		} else if (lastDot >= 0 && lastDot != s.indexOf('.')) {
			s = s.replace(".", "");
		}
		if (s.length() == 0) {
			return 0;
		}
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * There are no currency images among the resources.
	 *
	 * @param flag not used
	 * @return always null (no image)
	 */
	public static Drawable getCurrencyImage(Context ctx, String currencyCode, boolean flag) {
		return null;
	}

	public static boolean hasCurrencyImage(Context ctx, String currencyCode) {
		return getCurrencyImage(ctx, currencyCode, false) != null;
	}

	/**
	 * @return the text shown beside amount fields: the currency code
	 */
	public static CharSequence getCurrencyLabel(String currencyCode) {
		return currencyCode;
	}

	/**
	 * @param flag not used
	 * @return the ISO 4217 codes of the selectable currencies (R.array.currencies)
	 */
	public static String[] getAllCurrencies(Context ctx, boolean flag) {
		return ctx.getResources().getStringArray(R.array.currencies);
	}

	/**
	 * Use this number of decimals from now on (called before the new setting is stored).
	 */
	public static void refreshNumberOfDecimals(int decimals) {
		numberOfDecimals = decimals;
	}

	private static int getNumberOfDecimals(Context ctx) {
		if (numberOfDecimals < 0) {
			numberOfDecimals = Preferences.getNumberOfDecimals(ctx);
		}
		return numberOfDecimals;
	}
}
