package com.raldavex.moneywise_free.budget;

import android.content.Context;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.filter.Filter;

import java.util.Currency;

/**
 * A budget together with its filter and the amount logged in one period.
 */
public class BudgetItem extends BudgetDO {

	private Filter filter;
	private float loggedAmount;

	public BudgetItem(BudgetDO bdo, Filter filter) {
		super(bdo.getBudgetId(), bdo.getName(), bdo.getAmount(), bdo.getCurrencyCode(), bdo.getFilterId(), bdo.getPeriod(),
				bdo.getShiftMonthStart(), bdo.isOddStartWeek(), bdo.getValidFromDate(), bdo.getValidToDate(),
				bdo.isIncludeInBudgetTotal());
		this.filter = filter == null ? new Filter() : filter;
	}

	/**
	 * @return the budget currency, or the default currency if none is set
	 */
	public Currency getCurrencyNotNull(Context ctx) {
		if (getCurrencyCode() == null || getCurrencyCode().length() == 0) {
			return Preferences.getCurrency(ctx);
		}
		return Currency.getInstance(getCurrencyCode());
	}

	public Filter getFilter() {
		return filter;
	}

	/**
	 * @return the sum of the matching transactions in the period, in the budget currency (expenses negative)
	 */
	public float getLoggedAmount() {
		return loggedAmount;
	}

	void setLoggedAmount(float loggedAmount) {
		this.loggedAmount = loggedAmount;
	}

	/**
	 * @return for income-only budgets the logged amount minus the target (negative = still left to save),
	 * otherwise the amount plus the (negative) logged expenses (negative = overdrawn)
	 */
	public float calculateAmountLeft() {
		if (filter.income && !filter.expenses) {
			return loggedAmount - getAmount();
		}
		return getAmount() + loggedAmount;
	}
}
