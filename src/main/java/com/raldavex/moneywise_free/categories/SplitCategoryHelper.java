/*
 * Builds one display string listing each split part as its absolute formatted amount followed by
 * its category name, with the separator between parts.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;

import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.util.Currency;
import java.util.List;

public class SplitCategoryHelper {

	public static String prettyPrintSplitCategories(Context ctx, List<SplitCategoryDO> splitCategories, Currency currency, String separator) {				
		String amountString;
		StringBuffer buf = new StringBuffer();
		// The flag puts the separator before every part except the first; an empty list yields an
		// empty string.
		boolean firstCategoryFinished = false;
		String categoryName;
		
		for (SplitCategoryDO splitCategory : splitCategories) {  	
			if (firstCategoryFinished) {
				buf.append(separator);
			} else {
				firstCategoryFinished = true;
			}		
			categoryName = CategoryManager.getCategoryName(ctx, splitCategory.getCategory());
			amountString = CurrencyUtil.formatAmount(ctx, Math.abs(splitCategory.getAmount()), currency);
			// Example: two parts joined by a newline give four spaces, amount, space, name on each
			// of two lines.
			buf.append("    ").append(amountString).append(" ").append(categoryName);		
		}		
		return buf.toString();	
	}
}
