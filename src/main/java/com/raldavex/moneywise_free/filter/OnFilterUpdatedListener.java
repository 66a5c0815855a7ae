package com.raldavex.moneywise_free.filter;

/**
 * For use with {@link FilterQuickSelectDialog}.
 */
public interface OnFilterUpdatedListener {
	/**
	 * Receives the chosen filter, or null when "no filter" was picked.
	 */
	public void onUpdate(Filter updatedFilter);
}
