/*
 * Single-choice category picker opened by SelectCategorySpinner. It lists the formatted
 * categories, optionally with a bracketed split entry inserted at index 1, and checks the current
 * selection. A tap forwards the tapped position, counting the inserted entry, to the
 * DialogInterface listener, which decides whether to dismiss. The manage button opens
 * ManageCategoriesDialog and rebuilds the list when categories change; cancel only dismisses.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoryDialog extends AppCompatDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context ctx;
    private DialogInterface.OnClickListener spinnerClickListener;
    private ListView listView;
    private Button manageCategoriesBtn;
    private CategoryAccessor categoryAccessor;
    private CategoryKey selectedCategory;
    private List<String> categories;
    private boolean includeSplitCategory;
    
	
    public SelectCategoryDialog(Context ctx, CategoryAccessor categoryAccessor, boolean includeSplitCategory, 
    		CategoryKey selectedCategory, DialogInterface.OnClickListener spinnerClickListener) {
    	super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
    	this.ctx = super.getContext();
		this.categoryAccessor = categoryAccessor;
		this.includeSplitCategory = includeSplitCategory;
		this.selectedCategory = selectedCategory;
		this.spinnerClickListener = spinnerClickListener;
    }
    
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int listPos, long id) {   	
    	// With no listener, a tap only moves the check and the dialog stays open.
    	if (this.spinnerClickListener != null) {
    		// listPos counts the split entry when it is shown, so every later position is one
    		// higher than the accessor's, and the receiver has to undo that offset.
    		this.spinnerClickListener.onClick(SelectCategoryDialog.this, listPos);
    	}
	}
    

    public void onCreate(Bundle savedInstanceState)	{			
		super.onCreate(savedInstanceState);					
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.select_category);
		setTitle(R.string.category);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
				
		listView = (ListView) findViewById(R.id.category_selection_list);
		manageCategoriesBtn = (Button) findViewById(R.id.manage_categories_btn);
		
		listView.setOnItemClickListener( this );
		manageCategoriesBtn.setOnClickListener( this );
		findViewById(R.id.cancel_btn).setOnClickListener( this );
		
		populateTable();

    }

	public void onClick(View v) {		
		switch (v.getId()) {
			case R.id.cancel_btn: {		
				dismiss();
				break;					
			}				
			case R.id.manage_categories_btn: {		
				ManageCategoriesDialog dialog = new ManageCategoriesDialog(ctx, createOnCategoryChangedListener());
				dialog.show();
				break;					
			}							 	
		}
	}
	
	
	private void populateTable() {
		
		ArrayAdapter<String> adapter;
		
		// The list is copied into a new ArrayList, so inserting the split entry leaves the
		// accessor's list untouched.
		categories = new ArrayList<String>(categoryAccessor.getAllCategoriesFormatted());
		
		if (includeSplitCategory) {
			// Index 1 puts the entry right after index 0, which checkSelectedCategory treats as
			// uncategorized.
			categories.add(1, "[" + ctx.getString(R.string.split_category) + "]" );
		}
		
		adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_single_choice, categories);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter( adapter );
		checkSelectedCategory();
		
	}

	private OnCategoryChangedListener createOnCategoryChangedListener() {
		return new OnCategoryChangedListener() {

			@Override
			public void onCategoryChanged() {
				// The rebuild re-checks the selectedCategory passed in at construction, not a row
				// tapped since.
				populateTable();				
			}	
			
		};		
	}
	
	private void checkSelectedCategory() {
		int listPos = 0;	
		int topLevelCategoryId = selectedCategory.getCategoryId();
		
		switch (topLevelCategoryId) {
			// Uncategorized and split sit at the fixed positions 0 and 1; the split case assumes
			// the entry was inserted.
			case CategoryManager.UNCATEGORIZED_ID: listPos = 0; break;
			case CategoryManager.SPLIT_CATEGORY_ID: listPos = 1; break;
			default: {
				int splitCategoryOffset = includeSplitCategory ? 1 : 0;
				// Example: with the split entry shown, a category the accessor puts at 3 appears
				// at 4.
				listPos = categoryAccessor.getListPosFromId(selectedCategory) + splitCategoryOffset;
			}
		}
		listView.setItemChecked(listPos, true);	
		listView.setSelection( listPos );
	}
	
	
}
