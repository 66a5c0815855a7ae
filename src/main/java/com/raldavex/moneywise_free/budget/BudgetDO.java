package com.raldavex.moneywise_free.budget;

import java.util.Date;

/**
 * Data object of a row in the budget table.
 */
public class BudgetDO {

	private int budgetId;
	private String name;
	private float amount;
	private String currencyCode;
	private int filterId;
	private BudgetPeriodEnum period;
	private int shiftMonthStart;
	private Boolean oddStartWeek;
	private Date validFromDate;
	private Date validToDate;
	private boolean includeInBudgetTotal;

	public BudgetDO(int budgetId, String name, float amount, String currencyCode, int filterId, BudgetPeriodEnum period,
			int shiftMonthStart, Boolean oddStartWeek, Date validFromDate, Date validToDate, boolean includeInBudgetTotal) {
		this.budgetId = budgetId;
		this.name = name;
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.filterId = filterId;
		this.period = period;
		this.shiftMonthStart = shiftMonthStart;
		this.oddStartWeek = oddStartWeek;
		this.validFromDate = validFromDate;
		this.validToDate = validToDate;
		this.includeInBudgetTotal = includeInBudgetTotal;
	}

	public int getBudgetId() {
		return budgetId;
	}

	public String getName() {
		return name;
	}

	public float getAmount() {
		return amount;
	}

	/**
	 * @return the currency code, null or "" for the default currency
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	public int getFilterId() {
		return filterId;
	}

	public BudgetPeriodEnum getPeriod() {
		return period;
	}

	public int getShiftMonthStart() {
		return shiftMonthStart;
	}

	/**
	 * @return true if a biweekly period starts in an odd week; false if it is not set
	 */
	public boolean isOddStartWeek() {
		return oddStartWeek != null && oddStartWeek;
	}

	public Date getValidFromDate() {
		return validFromDate;
	}

	public Date getValidToDate() {
		return validToDate;
	}

	public boolean isIncludeInBudgetTotal() {
		return includeInBudgetTotal;
	}
}
