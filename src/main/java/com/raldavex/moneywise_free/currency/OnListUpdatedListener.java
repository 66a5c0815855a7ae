/*
 * Callback that the exchange rate dialogs fire with a changed currency pair and its date.
 */
package com.raldavex.moneywise_free.currency;

import java.util.Date;

public interface OnListUpdatedListener {
	
	void onUpdated(ExchangeRateKey key, Date date);

}
