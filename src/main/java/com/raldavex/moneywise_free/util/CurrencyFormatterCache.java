package com.raldavex.moneywise_free.util;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * The currency formatters used by CurrencyUtil.formatAmount, one per currency.
 */
public class CurrencyFormatterCache {

	private static final Map<String, NumberFormat> cache = new HashMap<String, NumberFormat>();

	/**
	 * @return the cached formatter for the currency, created with the given number of decimals if missing
	 */
	static synchronized NumberFormat getFormatter(Currency currency, int decimals) {
		NumberFormat formatter = cache.get(currency.getCurrencyCode());
		if (formatter == null) {
			formatter = NumberFormat.getCurrencyInstance();
			formatter.setCurrency(currency);
			formatter.setMinimumFractionDigits(decimals);
			formatter.setMaximumFractionDigits(decimals);
			cache.put(currency.getCurrencyCode(), formatter);
		}
		return formatter;
	}

	/**
	 * Drops the cached formatters, e.g. after the number of decimals has changed.
	 */
	public static synchronized void refreshCache() {
		cache.clear();
	}
}
