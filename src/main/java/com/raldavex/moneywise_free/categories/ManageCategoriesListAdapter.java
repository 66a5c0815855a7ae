/*
 * Feeds a ListView with one row per formatted category name from the accessor. Tapping a row asks
 * the dialog callback for a rename listener, and the row's delete button asks it for a delete
 * listener, both bound to that row's key. The name list is read once in the constructor, so a
 * changed category set needs a new adapter. With no categories, a single plain text row holding
 * the no-categories string is shown instead.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldavex.moneywise_free.R;

import java.util.List;

public class ManageCategoriesListAdapter extends BaseAdapter {

	private Context ctx;
	private List<String> categories;
	private CategoryAccessor categoryAccessor;
	private ManageCategoriesDialog callback;
	
	
	public ManageCategoriesListAdapter(Context ctx, CategoryAccessor categoryAccessor, ManageCategoriesDialog callback) {				
		this.categoryAccessor = categoryAccessor;
		this.categories = categoryAccessor.getAllCategoriesFormatted();
		this.ctx = ctx;
		this.callback = callback;
	}
	
	@Override
	public int getCount() {
		// Reports one row for an empty list so getView can return the placeholder text view at
		// position 0.
		return categories.isEmpty() ? 1 : categories.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		if (categories.isEmpty()) {
			TextView noCategoryText = new TextView(ctx);
			noCategoryText.setText(R.string.no_categories);
			return noCategoryText;
		}
		
		String categoryName;
		LayoutInflater layoutInflater;
		RelativeLayout layout;
		TextView text;
		CategoryKey selectedCategoryKey;
		
		layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		categoryName = categories.get( position );
		// The accessor maps the row position to a key; a null key leaves the row without click
		// listeners, so that row can be neither renamed nor deleted.
		selectedCategoryKey = categoryAccessor.getIdFromListPos(position);
		
		// A fresh row is inflated on every call; convertView is not reused.
		layout = (RelativeLayout) layoutInflater.inflate(R.layout.manage_categories_row, null);
		
		if (selectedCategoryKey != null) {
			layout.setOnClickListener( callback.onRenameClickListener(selectedCategoryKey) );
			View deleteBtn = layout.findViewById(R.id.delete_btn);
			deleteBtn.setOnClickListener( callback.deleteBtnClickListener(selectedCategoryKey) );
		}
		
		text = (TextView) layout.findViewById(R.id.text);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setText(categoryName);
			
		return layout;
	}

}
