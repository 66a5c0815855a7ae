/*
 * Edits one category or subcategory given by its key, prefilling the field with its short name.
 * Save writes the trimmed name to the database, refreshes the CategoryManager cache and notifies
 * the callback. Delete first asks for confirmation in an alert. On confirmation, transactions are
 * moved off the key before the row is deleted, and then filters and the cache are updated. In both
 * paths, whether the key names a subcategory decides which database call is made.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;

public class RenameCategoryDialog extends AppCompatDialog implements View.OnClickListener {

	private Context ctx;
    private OnCategoryChangedListener callback;
    private EditText categoryNameField;
    private Button deleteBtn, saveBtn, cancelBtn;
    private CategoryKey categoryKey;
    
    public RenameCategoryDialog(Context ctx, OnCategoryChangedListener callback, CategoryKey categoryKey) {
    	// Wraps the context in the dialog theme; ctx is then read back from the dialog, so the
    	// alert and the database use the themed context.
    	super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
    	this.ctx = super.getContext();   		
		this.callback = callback;
		this.categoryKey = categoryKey;
    }

    public void onCreate(Bundle savedInstanceState)	{			
		super.onCreate(savedInstanceState);					
		
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.rename_category_popup);
		setTitle(R.string.rename_category_title);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
		setCancelable(true);
		
		categoryNameField = (EditText) findViewById(R.id.new_category);
		deleteBtn = (Button) findViewById(R.id.delete_btn);
		saveBtn = (Button) findViewById(R.id.save_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		
		deleteBtn.setOnClickListener( this );
		saveBtn.setOnClickListener( this );
		cancelBtn.setOnClickListener( this );
		
		categoryNameField.setText( CategoryManager.getShortCategoryName(ctx, categoryKey, true) );		
    }
	
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.save_btn: { 				
				rename();
				// Save closes the dialog even when a blank name meant nothing was renamed; cancel
				// and delete leave closing to cancel() and to the alert.
				this.dismiss();
				break;
			}					
			case R.id.cancel_btn: {		
				cancel();
				break;						
			}		
			case R.id.delete_btn: {				
				delete();
				break;						
			}			
		}
	}

	private void rename() {
		
		DataBase db;
		String categoryName = categoryNameField.getText().toString().trim();
		
		// An empty or whitespace-only name is ignored: there is no database write, no refresh and
		// no callback.
		if (categoryName.length() > 0) {
			db = new DataBase(ctx);
			if (categoryKey.isSubCategorySpecified()) {
				db.renameSubcategory(categoryKey.getSubcategoryId(), categoryName);
			} else {
				db.renameCategory(categoryKey.getCategoryId(), categoryName);
			}
			db.close();
			
			// The cache is refreshed before the callback, so listeners that re-read categories see
			// the new name.
			CategoryManager.refresh(ctx);
			callback.onCategoryChanged();
					
		} 	
		
	}
	

	private void delete() {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		String categoryName = CategoryManager.getShortCategoryName(ctx, categoryKey, true);
		
		// The NAME placeholder in the localized message is replaced with the category's short
		// name.
		alertbox.setMessage( ctx.getString(R.string.delete_category_alert).replace("NAME", categoryName) );
		
		alertbox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Do nothing
			}
		});
		
		// set a positive/yes button and create a listener
		alertbox.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// The order is delete, notify, then close; the negative button leaves this dialog
				// open.
				deleteHelper();
				callback.onCategoryChanged();
				dismiss();
			}
		});
		alertbox.show();
	}
	
	private void deleteHelper() {
		DataBase db;
		
		db = new DataBase(ctx);
		if (categoryKey.isSubCategorySpecified()) {
			// If subcategory specified, update to top-level category only
			db.updateCategories(categoryKey, new CategoryKey(categoryKey.getCategoryId()) );
			db.deleteSubcategory(categoryKey.getSubcategoryId());
		} else {
			// If no subcategory specified, update to uncategorized
			db.updateCategories(categoryKey, CategoryKey.UNCATEGORIZED);
			db.deleteCategory(categoryKey.getCategoryId());
		}	
		db.close();

		// Update filters and category cache
		FilterManager.updateFiltersAfterDeletedCategory(ctx, categoryKey);		
		// Filters are adjusted for the deleted key before the category cache is rebuilt.
		CategoryManager.refresh(ctx);
		
	}
	
}
