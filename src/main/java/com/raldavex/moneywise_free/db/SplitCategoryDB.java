/*
 * Stores the category splits of a transaction as extra rows in the transactions table, linked to
 * their parent by parent_id and marked with the split-category entry type. Reading collects the
 * split rows for one or more parent ids. Saving replaces all of a parent's split rows: it deletes
 * them, then inserts one row per split, copying the date fields, account, currency, flags and
 * description from the parent. The database handles come from the DataBase superclass, and the
 * inherited ctx is used for currency conversion.
 */
package com.raldavex.moneywise_free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SplitCategoryDB extends DataBase {

	public SplitCategoryDB(final Context ctx) {
		super(ctx);
	}

	
	
	/**
	 * The given ids are joined into an IN list by Util.toCSVFromLongSet. Matching rows of several
	 * parents come back in one list, in query order, and each keeps its parent id. The filter is
	 * on parent_id alone, not on entry_type.
	 */
	public List<SplitCategoryDO> getSplitCategoriesForTransaction(Long... parentTransactionIds) {
		SQLiteDatabase db = getReadableDatabase();
		List<SplitCategoryDO> splitCategories = new ArrayList<SplitCategoryDO>();
		
		Cursor c = db.query("transactions", new String[] {
				"parent_id",
				"category",
				"sub_category",
				"amount"}, 
				"parent_id IN (" + Util.toCSVFromLongSet(Arrays.asList(parentTransactionIds)) + ")", null, 
				null, null, null);
		
		// These indexes follow the order of the projection array passed to query above.
		int colParentId = 0;
		int colCategory = 1;
		int colSubCategory = 2;
		int colAmount = 3;

		while (c.moveToNext()) {
			SplitCategoryDO category = new SplitCategoryDO(
					c.getLong(colParentId),
					c.getInt(colCategory),
					c.getInt(colSubCategory),
					c.getFloat(colAmount));	
			splitCategories.add(category);
		}
		c.close();
		
		return splitCategories;
	}
	
	
	/**
	 * Existing rows with this parent id are deleted before inserting, so saving twice does not
	 * duplicate splits. An empty collection simply removes them.
	 */
	public void saveOrUpdateSplitCategories(TransactionDO tdo, Collection<SplitCategoryDO> categories) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM transactions WHERE parent_id=" + tdo.getId() );	
		
		// All split rows share one created time, the parent's created date or the current time if
		// it has none; modified_date is taken per row.
		long created = tdo.getCreatedDate() == null ? System.currentTimeMillis() : tdo.getCreatedDate().getTime();
		for (SplitCategoryDO cat : categories) {
			ContentValues cv = new ContentValues();
			cv.put("created", created);
			cv.put("modified_date", System.currentTimeMillis());
			
			// tdo.getDate() and tdo.getWeek() are dereferenced without checks, so the parent must
			// have both set.
			cv.put("date", tdo.getDate().getTime());
			cv.put("year", tdo.getYear());
			cv.put("month", tdo.getMonth());		
			cv.put("day", tdo.getWeekday());
			cv.put("week", tdo.getWeek().getLongWeekAsInt());	
			
			cv.put("parent_id", tdo.getId());
			cv.put("cleared", tdo.isCleared() ? 1 : 0);
			cv.put("is_expense", tdo.isExpense() ? 1 : 0);
			cv.put("account_id", tdo.getAccountId());

			cv.put("category", cat.getCategory().getCategoryId());
			cv.put("sub_category", cat.getCategory().getSubcategoryId());
			cv.put("amount", cat.getAmount());
			
			cv.put("currency", tdo.getCurrencyCode());
			// Each split's own amount is converted on its own to the default currency, using the
			// parent's currency code.
			cv.put("amount_default_currency", 
					ExchangeRateManager.convertToDefaultCurrency(ctx, cat.getAmount(), tdo.getCurrencyCode()));
			
			cv.put("entry_type", EntryTypeEnum.SPLIT_CATEGORY.getInt());
			cv.put("expense", tdo.getDescription());
			
			db.insert("transactions", null, cv);
		}
	}


	/**
	 * Removes every row whose parent_id equals id, whatever its entry type.
	 */
	public void deleteSplitCategories(long id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("transactions", "parent_id="+id, null);
	}


}
