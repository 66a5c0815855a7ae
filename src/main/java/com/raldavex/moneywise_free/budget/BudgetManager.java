package com.raldavex.moneywise_free.budget;

import android.content.Context;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.BudgetDB;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.FilterDB;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds budget items and calculates their periods.
 */
public class BudgetManager {

	private Context ctx;

	public BudgetManager(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * @return the budget with its filter and the amount logged in the period holding budgetViewDate,
	 * or null if there is no such budget
	 */
	public BudgetItem getBudgetItem(int budgetId, Calendar budgetViewDate) {
		BudgetDB budgetDB = new BudgetDB(ctx);
		BudgetDO bdo = budgetDB.getBudget(budgetId);
		budgetDB.close();
		if (bdo == null) {
			return null;
		}

		FilterDB filterDB = new FilterDB(ctx);
		Filter filter = filterDB.getFilter(bdo.getFilterId());
		filterDB.close();

		BudgetItem item = new BudgetItem(bdo, filter);

		// sum of the period, as the budget overview lists its transactions
		Date startDate = calculateStartDate(item, budgetViewDate);
		Date endDate = calculateEndDate(item, budgetViewDate);
		Filter periodFilter = item.getFilter().clone();
		periodFilter.startDate = startDate;
		periodFilter.endDate = endDate;

		DataBase db = new DataBase(ctx);
		float sumInDefaultCurrency = db.getSumForDateInterval(startDate, endDate, periodFilter).getSum();
		db.close();

		item.setLoggedAmount(ExchangeRateManager.convert(ctx, sumInDefaultCurrency,
				Preferences.getCurrency(ctx).getCurrencyCode(), item.getCurrencyNotNull(ctx).getCurrencyCode()));
		return item;
	}

	/**
	 * @return the first day (00:00:00.000) of the budget period holding the date, null for never ending budgets
	 */
	public Date calculateStartDate(BudgetItem bi, Calendar budgetViewDate) {
		switch (bi.getPeriod()) {
			case WEEKLY:
				return DateUtil.getFirstDayOfWeek(ctx, budgetViewDate);
			case BIWEEKLY:
				return biweeklyStartDate(bi, budgetViewDate);
			case MONTHLY:
				return DateUtil.setTimeToBeginningOfDay(ShiftStartDayOfMonthHelper.getStartDate(bi, budgetViewDate.getTime()));
			case YEARLY:
				Calendar cal = Calendar.getInstance();
				cal.clear();
				cal.set(budgetViewDate.get(Calendar.YEAR), Calendar.JANUARY, 1);
				return cal.getTime();
			default:
				return null;
		}
	}

	/**
	 * @return the last day (23:59:59.999) of the budget period holding the date, null for never ending budgets
	 */
	public Date calculateEndDate(BudgetItem bi, Calendar budgetViewDate) {
		switch (bi.getPeriod()) {
			case WEEKLY:
				return DateUtil.getLastDayOfWeek(ctx, budgetViewDate);
			case BIWEEKLY:
				Calendar cal = Calendar.getInstance();
				cal.setTime(biweeklyStartDate(bi, budgetViewDate));
				cal.add(Calendar.DAY_OF_MONTH, 13);
				return DateUtil.setTimeToEndOfDay(cal.getTime());
			case MONTHLY:
				return DateUtil.setTimeToEndOfDay(ShiftStartDayOfMonthHelper.getEndDate(bi, budgetViewDate.getTime()));
			case YEARLY:
				Calendar yearEnd = Calendar.getInstance();
				yearEnd.clear();
				yearEnd.set(budgetViewDate.get(Calendar.YEAR), Calendar.DECEMBER, 31);
				return DateUtil.setTimeToEndOfDay(yearEnd.getTime());
			default:
				return null;
		}
	}

	/**
	 * A biweekly period begins on the first day of the latest week (this or the last)
	 * whose number is odd or even, as the budget says.
	 */
	private Date biweeklyStartDate(BudgetItem bi, Calendar budgetViewDate) {
		if (bi.isOddStartWeek()) {
			return DateUtil.getFirstDayOfPreviousOddWeek(ctx, budgetViewDate);
		}
		return DateUtil.getFirstDayOfPreviousEvenWeek(ctx, budgetViewDate);
	}
}
