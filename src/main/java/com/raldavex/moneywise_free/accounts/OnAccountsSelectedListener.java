/*
 * Receives the set of account ids chosen in a multiple-choice account dialog.
 */
package com.raldavex.moneywise_free.accounts;

import java.util.Set;

public interface OnAccountsSelectedListener {
	void onUpdate(Set<Integer> selectedAccountIds);
}
