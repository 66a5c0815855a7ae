/*
 * Spinner whose click opens SelectCategoryDialog instead of the standard dropdown. It turns its
 * selected position into a category key for the dialog's initial check, and it takes the position
 * tapped in the dialog as its new selection.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SelectCategorySpinner extends AppCompatSpinner implements DialogInterface.OnClickListener {

	private Context ctx;
	private CategoryAccessor categoryAccessor;
	private boolean includeSplitCategory;
	
	public SelectCategorySpinner(Context ctx,AttributeSet attr) {
		super(ctx, attr);
		this.ctx = ctx;
		// One accessor is built per spinner and passed to every dialog it opens.
		this.categoryAccessor = new CategoryAccessor(this.ctx);
	}
	
	
	
	public void setIncludeSplitCategory(boolean includeSplitCategory) {
		this.includeSplitCategory = includeSplitCategory;
	}
	

	
	@Override
	public boolean performClick() {   
		CategoryKey selectedCategory;
		int selectedItemPos = this.getSelectedItemPosition();
		
		if (selectedItemPos == 0) {
			selectedCategory = CategoryKey.UNCATEGORIZED;
		} else if (selectedItemPos == 1 && includeSplitCategory) {
			selectedCategory = CategoryKey.SPLIT_CATEGORY;
		} else {
			// Example: with the split entry, spinner position 4 maps to accessor position 3;
			// without it, 4 stays 4.
			int adjustedSelectedItemPos = includeSplitCategory ? selectedItemPos - 1 : selectedItemPos;
			selectedCategory = categoryAccessor.getIdFromListPos(adjustedSelectedItemPos);   
			if (selectedCategory == null) {
				// Positions the accessor can't map fall back to uncategorized, so the dialog
				// always gets a key to check.
				selectedCategory = CategoryKey.UNCATEGORIZED;
			}		
		}
		 
		SelectCategoryDialog dialog = new SelectCategoryDialog(ctx, categoryAccessor, includeSplitCategory, selectedCategory, this);			
		dialog.show();
		
		return true;
	}
	
	
	public void onClick(DialogInterface dialog, int listPos) {		
		// The dialog's position, split entry included, is used directly as the spinner position,
		// so the spinner's adapter must list items in the same order as the dialog.
		setSelection( listPos );
		dialog.dismiss();
	}

}
