/*
 * Delivers the balance and date the user confirmed in the set-balance dialog.
 */
package com.raldavex.moneywise_free.accounts;

import java.util.Date;

public interface SetAccountBalanceCallback {
	void accountBalanceSet(float balance, Date date);
}
