/*
 * Turns a TransactionListModel into list rows. getView takes the entry at a position and checks
 * its runtime class to build either a header row (month, week, day or filtered records) or a
 * transaction row. A transaction row is compact or detailed, depending on a preference read each
 * time a row is bound. A recycled view is reused only when its row-type tag matches the row being
 * built, and a holder stored under a second tag caches its child views. Header rows ask the model
 * for their group to pick a plus or minus icon, while transaction rows look up account, category
 * and split-category names as they bind.
 */
package com.raldavex.moneywise_free.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.LongWeek;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;
import com.raldavex.moneywise_free.util.Util;

import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.List;

public class TransactionsListAdapter extends BaseAdapter {

	private Context ctx;
	/**
	 * Read once in the constructor, so changing the theme needs a new adapter; it picks light or
	 * dark odd/even row backgrounds in getRowDrawable.
	 */
	private boolean isLightTheme;
	private TransactionListModel model;

	private static final char SPACE = ' ';
	private static final String DASH = "-";

	private static final String SEPARATOR = " " + "|" + " ";

	/**
	 * Formats the second date line of detailed rows, independent of the user's preferred date
	 * format used by day headers and compact rows.
	 */
	private static SimpleDateFormat DATE_FORMAT_MMM_D = new SimpleDateFormat("MMM d");

	/**
	 * Read once in the constructor; when true, detailed rows show Cleared or Pending and compact
	 * rows append " *" to pending entries, otherwise detailed rows show Expense or Income instead.
	 */
	private boolean isClearedEnabled;

	/**
	 * Indexed directly by weekday values from headers and transactions, so those values must be
	 * valid indexes into this array.
	 */
	private static String[] SHORT_WEEKDAYS = Util.getWeekdaysArray();

	// tag to distinguish the cached view by its type
	private static int ROW_TYPE_TAG = R.id.row;
	/**
	 * ROW_TYPE_TAG holds the TransactionListRowType that decides whether a recycled view can be
	 * reused, and VIEW_HOLDER_TAG holds the holder built for that type; the two ids must stay
	 * distinct.
	 */
	private static int VIEW_HOLDER_TAG = R.id.transaction;

	public TransactionsListAdapter(Context ctx, TransactionListModel model) {
		this.ctx = ctx;
		this.model = model;
		this.isClearedEnabled = Preferences.isClearedEnabled(ctx);
		this.isLightTheme = Preferences.useLightTheme(ctx);
	}

	@Override
	public int getCount() {
		return model.getRowCount();
	}

	@Override
	public Object getItem(int position) {
		return model.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, so item ids cannot tell rows apart.
		return -1;
	}

	@Override
	public View getView(int position, View recycleView, ViewGroup parent) {

		Object o = getItem(position);

		if (o instanceof ListEntryMonthHeader) {
			return createMonthHeaderView(parent, recycleView, (ListEntryMonthHeader) o);
		}
		else if (o instanceof ListEntryWeekHeader) {
			return createWeekHeaderView(parent, recycleView, (ListEntryWeekHeader) o);
		}
		else if (o instanceof ListEntryDayHeader) {
			return createDayHeaderView(parent, recycleView, (ListEntryDayHeader) o);
		}
		else if (o instanceof ListEntryUngroupedFilteredHeader) {
			return createUngroupedFilteredHeaderView(parent, recycleView, (ListEntryUngroupedFilteredHeader) o);
		}
		else if (o instanceof ListEntryDetailedRowUngrouped) {
			// Both detailed-row branches make the same call and cast, so their order does not
			// change the result; any other class throws instead of returning a view.
			return createRowView(parent, recycleView, (ListEntryDetailedRow) o);
		}
		else if (o instanceof ListEntryDetailedRow) {
			return createRowView(parent, recycleView, (ListEntryDetailedRow) o);
		}
		else {
			throw new RuntimeException("Unknown item type in list: " + o.getClass().getName());
		}
	}

	/* Row type: MONTH_HEADER */
	private View createMonthHeaderView(ViewGroup parent, View recycleView, ListEntryMonthHeader o) {
		// Header text is the year, a space, then the localized month name.
		return createHeaderHelper(parent, recycleView, o, o.getYear() + " " + DateUtil.getMonthName(ctx, o.getMonth()), o.getSum());
	}

	/* Row type: WEEK_HEADER */
	private View createWeekHeaderView(ViewGroup parent, View recycleView, ListEntryWeekHeader o) {
		LongWeek lw = o.getLongWeek();
		return createHeaderHelper(parent, recycleView, o, lw.getYear() + " " + ctx.getString(R.string.week) + " " + lw.getWeekNumber(), o.getSum());
	}

	/* Row type: DAY_HEADER */
	private View createDayHeaderView(ViewGroup parent, View recycleView, ListEntryDayHeader o) {
		// Shows the short weekday name taken from SHORT_WEEKDAYS, followed by the date in the
		// user's preferred format.
		return createHeaderHelper(parent, recycleView, o, SHORT_WEEKDAYS[o.getWeekday()] + " "
				+ Preferences.dateFormat(ctx).format(o.getDate()), o.getSum());
	}

	/* Row type: UNGROUPED_FILTERED_HEADER */
	private View createUngroupedFilteredHeaderView(ViewGroup parent, View recycleView, ListEntryUngroupedFilteredHeader o) {
		return createHeaderHelper(parent, recycleView, o, ctx.getString(R.string.filtered_records), o.getSum());
	}

	/**
	 * Creates/populates the view for month, week, day, and ungrouped filter headers.
	 */
	private View createHeaderHelper(ViewGroup parent, View recycleView, ListEntry o, String headerStr, float totalSum) {
		HeaderRowViewHolder holder;
		View v;

		// use recycler view if types match
		if (recycleView != null && recycleView.getTag(ROW_TYPE_TAG) == TransactionListRowType.HEADER_ROW) {
			v = recycleView;
			holder = (HeaderRowViewHolder) v.getTag(VIEW_HOLDER_TAG);
		} else {
			LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false applies the XML layout params without adding
			// the view; the list attaches it itself.
			v = vi.inflate(R.layout.transaction_list_header_row, parent, false);
			v.setTag(ROW_TYPE_TAG, TransactionListRowType.HEADER_ROW);

			// create and populate view holder
			holder = new HeaderRowViewHolder();
			holder.expandCollapseBtn = (ImageView) v.findViewById(R.id.expand_collapse_btn);
			holder.headerField = (TextView) v.findViewById(R.id.header);
			holder.sumField = (TextView) v.findViewById(R.id.sum);
			v.setTag(VIEW_HOLDER_TAG, holder);
		}

		// A header with no key shows the pixel drawable, keeping the button slot but hiding the
		// icon. Every other header's key must resolve to a group in the model, or the lookup below
		// fails.
		if (isHeaderForUngrouped(o)) {
			holder.expandCollapseBtn.setImageResource(R.drawable.pixel);
		} else {
			boolean groupExpanded = model.getGroup(o.getKey()).isExpanded();
			holder.expandCollapseBtn.setImageResource(groupExpanded ? R.drawable.expand_collapse_minus : R.drawable.expand_collapse_plus);
		}

		holder.headerField.setText(headerStr);
		String f = "<small>" + ctx.getString(R.string.sum) + ":</small> ";
		// The label is shrunk through the <small> tag in Html.fromHtml. The sum uses the preferred
		// currency, not any single transaction's currency.
		holder.sumField.setText(Html.fromHtml(f + CurrencyUtil.formatAmount(ctx, totalSum, Preferences.getCurrency(ctx))));

		return v;
	}

	/**
	 * Headers without a group key belong to the ungrouped (filtered) list and cannot be expanded/collapsed.
	 */
	private static boolean isHeaderForUngrouped(ListEntry listEntryObj) {
		return listEntryObj.getKey() == null;
	}

	private View createRowView(ViewGroup parent, View recycleView, ListEntryDetailedRow listEntry) {
		// Because the preference is checked per row, a layout switch shows on the next bind;
		// recycled views of the other layout carry a different tag and are re-inflated.
		if (Preferences.useCompactListLayout(ctx)) {
			return createCompactRowView(parent, recycleView, listEntry);
		} else {
			return createDetailedRowView(parent, recycleView, listEntry);
		}
	}

	/* Row type: DETAILED_ROW */
	private View createDetailedRowView(ViewGroup parent, View recycleView, ListEntryDetailedRow listEntry) {
		DetailedRowViewHolder holder;
		View v;

		TransactionDO transactionDO = listEntry.getTransactionDO();

		// use recycler view if types match
		if (recycleView != null && recycleView.getTag(ROW_TYPE_TAG) == TransactionListRowType.DETAILED_ROW) {

			v = recycleView;
			holder = (DetailedRowViewHolder) v.getTag(VIEW_HOLDER_TAG);

		} else {

			LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.transaction_list_detailed_row, parent, false);
			v.setTag(ROW_TYPE_TAG, TransactionListRowType.DETAILED_ROW);

			// create and populate view holder
			holder = new DetailedRowViewHolder();
			holder.row = (RelativeLayout) v.findViewById(R.id.row);
			holder.dateFirstRowField = (TextView) v.findViewById(R.id.date_first_row);
			holder.dateSecondRowField = (TextView) v.findViewById(R.id.date_second_row);
			holder.topTextField = (TextView) v.findViewById(R.id.top_text_field);
			holder.amountField = (TextView) v.findViewById(R.id.amount);
			holder.clearedField = (TextView) v.findViewById(R.id.cleared);
			holder.accountBalanceField = (TextView) v.findViewById(R.id.account_balance);
			holder.bottomTextField = (TextView) v.findViewById(R.id.bottom_text_field);

			v.setTag(VIEW_HOLDER_TAG, holder);
		}

		// Rows alternate background by listEntry.isOdd(), with the theme choosing light or dark
		// variants.
		Drawable background = getRowDrawable(listEntry);
		holder.row.setBackgroundDrawable(background);

		holder.dateFirstRowField.setText(SHORT_WEEKDAYS[transactionDO.getWeekday()]);
		holder.dateSecondRowField.setText(DATE_FORMAT_MMM_D.format(transactionDO.getDate()));

		// Balance-setting entries hide the status field. Other rows must set it VISIBLE again,
		// because a recycled view may still be GONE.
		if (transactionDO.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			holder.clearedField.setVisibility(View.GONE);
		} else {
			holder.clearedField.setVisibility(View.VISIBLE);

			if (isClearedEnabled) {
				if (transactionDO.isCleared()) {
					holder.clearedField.setText(ctx.getString(R.string.cleared));
					holder.clearedField.setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
				} else {
					holder.clearedField.setText(ctx.getString(R.string.pending));

					// set background color, too, when not cleared
					holder.clearedField.setBackgroundColor(ctx.getResources().getColor(R.color.red_light));
					holder.clearedField.setPadding(2, 0, 2, 0);
				}
			} else {
				// show Expense/Income instead of Cleared/Pending when cleared is not enabled
				holder.clearedField.setText(transactionDO.isExpense() ? R.string.expense : R.string.income);
			}
		}

		// Balance-setting entries have no amount to show, so a black dash stands in.
		if (transactionDO.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			holder.amountField.setText(DASH);
			holder.amountField.setTextColor(ctx.getResources().getColor(android.R.color.black));
		} else {
			holder.amountField.setText(getFormattedAmount(transactionDO));
			holder.amountField.setTextColor(ctx.getResources().getColor(transactionDO.isExpense() ? R.color.expense_btn_text : R.color.income_btn_text));
		}

		String accountName = AccountManager.getAccount(ctx, transactionDO.getAccountId()).getName();
		float balance = transactionDO.getAccountBalance();
		String balanceStr = CurrencyUtil.formatAmount(ctx, balance, Preferences.getCurrency(ctx));
		// Shows text such as "Checking | $1,200.00": the account name, then the transaction's
		// stored account balance in the preferred currency.
		holder.accountBalanceField.setText(accountName + SEPARATOR + balanceStr);
		// The yellow highlight marks only the entry the model flags as the most recent non-future
		// transaction; all others are reset to transparent.
		int accountBalanceBg = listEntry.isMostRecentNonFutureTransaction()? R.color.yellow_light_semi_transparent : android.R.color.transparent;
		holder.accountBalanceField.setBackgroundResource(accountBalanceBg);

		CharSequence description = getDescription(transactionDO);

		// Example with category-first off: a description of "Lunch" with category Food puts Lunch
		// on top and Food below. If both description and note are empty, Food goes on top and the
		// bottom line is hidden.
		if (Preferences.showCategoryAsFirstRowInListElements(ctx) || transactionDO.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			// Set balance transactions have no "stored" description to display at all.
			holder.topTextField.setText(getCategory(transactionDO));
			if (description.length() > 0) {
				holder.bottomTextField.setText(description);
				holder.bottomTextField.setVisibility(View.VISIBLE);
			} else {
				holder.bottomTextField.setVisibility(View.GONE);
			}
		} else if (description.length() > 0) {
			holder.topTextField.setText(description);
			holder.bottomTextField.setText(getCategory(transactionDO));
			holder.bottomTextField.setVisibility(View.VISIBLE);
		} else {
			holder.topTextField.setText(getCategory(transactionDO));
			holder.bottomTextField.setVisibility(View.GONE);
		}

		return v;
	}

	private Drawable getRowDrawable(ListEntryDetailedRow listEntry) {
		int drawableId;
		if (listEntry.isOdd()) {
			drawableId = isLightTheme?
					R.drawable.list_row_odd_light :
					R.drawable.list_row_odd_dark;
		} else {
			drawableId = isLightTheme?
					R.drawable.list_row_even_light :
					R.drawable.list_row_even_dark;
		}
		// Resolves one of four drawables: odd or even, times light or dark.
		return ctx.getResources().getDrawable(drawableId);
	}

	/* Row type: COMPACT_ROW */
	private View createCompactRowView(ViewGroup parent, View recycleView, ListEntryDetailedRow listEntry) {
		CompactRowViewHolder holder;
		View v;

		TransactionDO transactionDO = listEntry.getTransactionDO();

		// use recycler view if types match
		if (recycleView != null && recycleView.getTag(ROW_TYPE_TAG) == TransactionListRowType.COMPACT_ROW) {

			v = recycleView;
			holder = (CompactRowViewHolder) v.getTag(VIEW_HOLDER_TAG);

		} else {

			LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.transaction_list_compact_row, parent, false);
			v.setTag(ROW_TYPE_TAG, TransactionListRowType.COMPACT_ROW);

			// create and populate view holder
			holder = new CompactRowViewHolder();
			holder.row = (LinearLayout) v.findViewById(R.id.row);
			holder.dateField = (TextView) v.findViewById(R.id.date);
			holder.descriptionField = (TextView) v.findViewById(R.id.description);
			holder.amountField = (TextView) v.findViewById(R.id.amount);

			v.setTag(VIEW_HOLDER_TAG, holder);
		}

		Drawable rowDrawable = getRowDrawable(listEntry);
		holder.row.setBackgroundDrawable(rowDrawable);

		// Compact rows use the user's date format on a single line, unlike the two date lines of
		// detailed rows.
		holder.dateField.setText(Preferences.dateFormat(ctx).format(transactionDO.getDate()));
		holder.descriptionField.setText(getOldStyleDescription(transactionDO));

		if (transactionDO.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			holder.amountField.setText(DASH);
			holder.amountField.setTextColor(ctx.getResources().getColor(android.R.color.black));
		} else {
			holder.amountField.setText(getFormattedAmount(transactionDO));
			holder.amountField.setTextColor(ctx.getResources().getColor(transactionDO.isExpense() ? R.color.expense_btn_text : R.color.income_btn_text));
		}

		return v;
	}

	private String getFormattedAmount(TransactionDO transactionDO) {
		float amount = transactionDO.getAmount();
		// In color-blind mode the signed amount is shown, so direction is readable without color;
		// otherwise the absolute value is shown and the text color carries the direction. For
		// example, -12.5 shows as 12.5, or as -12.5 in color-blind mode.
		float displayAmount = Preferences.useColorBlindMode(ctx)?
				amount : Math.abs(amount);
		// Uses the transaction's own currency code, while balances and header sums use the
		// preferred currency.
		return CurrencyUtil.formatAmount(ctx, displayAmount, Currency.getInstance(transactionDO.getCurrencyCode()));
	}

	private CharSequence getCategory(TransactionDO transactionDO) {
		if (transactionDO.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			return ctx.getString(R.string.setting_account_balance);
		} else if (transactionDO.getCategoryId() == CategoryManager.SPLIT_CATEGORY_ID) {
			// it's a split transaction, load the categories up
			SplitCategoryDB splitCategoryDB = new SplitCategoryDB(ctx);
			// A database handle is opened and closed on every bind of a split row.
			List<SplitCategoryDO> splitList = splitCategoryDB.getSplitCategoriesForTransaction(transactionDO.getId());
			splitCategoryDB.close();
			String categoryText = "";
			// For splits Food and Rent this builds "Food, Rent, ", which the trim below cuts to
			// "Food, Rent"; an empty split list stays "".
			for (SplitCategoryDO scdo : splitList) {
				categoryText += CategoryManager.getCategoryName(ctx, scdo.getCategory()) + ", ";
			}
			// remove the extra ", " at the end
			if (categoryText.length() >= 2)
				categoryText = categoryText.substring(0, categoryText.length()-2);
			return categoryText;
		} else {
			return CategoryManager.getCategoryName(ctx, transactionDO.getCategory());
		}
	}

	private CharSequence getDescription(TransactionDO transactionDO) {
		if (transactionDO.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
			return "";
		} else if (transactionDO.getDescription().length() > 0) {
			return transactionDO.getDescription();
		} else {
			return transactionDO.getNote();
		}
	}

	private CharSequence getOldStyleDescription(TransactionDO transactionDO) {
		String desc = transactionDO.getDescription();
		// Unlike getDescription, a whitespace-only description falls back to the category name
		// here, and the note is never used.
		if (desc.trim().length() == 0) {
			desc = CategoryManager.getCategoryName(ctx, transactionDO.getCategory());
		}
		// append " *" (1 blank space) to indicate NOT CLEARED (pending).
		if (isClearedEnabled && !transactionDO.isCleared())
			desc += SPACE + "*";
		return desc;
	}

	/**
	 * Cached child views of a header row, stored under VIEW_HOLDER_TAG and valid only for views
	 * tagged HEADER_ROW.
	 */
	private static class HeaderRowViewHolder {
		ImageView expandCollapseBtn;
		TextView headerField;
		TextView sumField;
	}

	private static class DetailedRowViewHolder {
		RelativeLayout row;
		TextView dateFirstRowField;
		TextView dateSecondRowField;
		TextView topTextField;
		TextView amountField;
		TextView clearedField;
		TextView accountBalanceField;
		TextView bottomTextField;
	}

	private static class CompactRowViewHolder {
		LinearLayout row;
		TextView dateField;
		TextView descriptionField;
		TextView amountField;
	}

}
