/*
 * Multi-choice dialog that lists every formatted category and checks the keys passed in at start.
 * OK returns the checked keys through the listener, Clear returns an empty set, and both close the
 * dialog. The manage button opens ManageCategoriesDialog. When categories change there, the
 * current checks are read back into keys and the list is rebuilt, so checks follow each key rather
 * than its old position. The exclude flag only picks the title.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectCategoriesDialog extends AppCompatDialog implements View.OnClickListener {

	private Context ctx;
    private OnCategoriesSelectedListener callbackMultiple;
    private boolean exclude;
    private ListView listView;
    private Button okBtn, manageCategoriesBtn, clearBtn;
    private CategoryAccessor categoryAccessor;
    private List<String> categories;
    /**
     * The constructor replaces this with the caller's set, held by reference until a category
     * change swaps in a fresh set from getSelectedCategories.
     */
    private Set<CategoryKey> selectedCategories = new HashSet<CategoryKey>();
    
	
    public SelectCategoriesDialog(Context ctx, CategoryAccessor categoryAccessor, Set<CategoryKey> selectedCategories, 
			OnCategoriesSelectedListener callbackMultiple, boolean exclude) {
    	super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
    	this.ctx = super.getContext();
		this.categoryAccessor = categoryAccessor;
		this.selectedCategories = selectedCategories;
		this.callbackMultiple = callbackMultiple;
		this.exclude = exclude;
    }

    public void onCreate(Bundle savedInstanceState)	{			
		super.onCreate(savedInstanceState);					
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.select_categories);
		setTitle(exclude ? R.string.select_categories_to_exclude : R.string.select_categories_to_filter);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
				
		listView = (ListView) findViewById(R.id.category_selection_list);
		okBtn = (Button) findViewById(R.id.ok_btn);	
		manageCategoriesBtn = (Button) findViewById(R.id.manage_categories_btn);
		clearBtn = (Button) findViewById(R.id.clear_btn);
		
		okBtn.setOnClickListener( this );		
		manageCategoriesBtn.setOnClickListener( this );
		clearBtn.setOnClickListener( this );
		
		populateTable();

    }

	public void onClick(View v) {		
		switch (v.getId()) {
			case R.id.ok_btn: {		
				callbackMultiple.onUpdate( getSelectedCategories() );
				SelectCategoriesDialog.this.dismiss();
				break;					
			}				
			case R.id.manage_categories_btn: {		
				ManageCategoriesDialog dialog = new ManageCategoriesDialog(ctx, createOnCategoryChangedListener());
				dialog.show();
				break;					
			}							 	
			case R.id.clear_btn: {	
				callbackMultiple.onUpdate( new HashSet<CategoryKey>() );
				SelectCategoriesDialog.this.dismiss();
				break;					
			}		
		}
	}
		
	
	private void populateTable() {
		
		ArrayAdapter<String> adapter;
		
		// Names are re-read on each call, so a rebuild after managing categories shows renamed or
		// removed entries; positions must match the accessor's getIdFromListPos mapping.
		categories = categoryAccessor.getAllCategoriesFormatted();
		adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_multiple_choice, categories);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter( adapter );
		// Checks are applied after the new adapter is set, so they index into the current list.
		checkSelectedCategories();
		
	}

	
	
	private OnCategoryChangedListener createOnCategoryChangedListener() {
		return new OnCategoryChangedListener() {

			@Override
			public void onCategoryChanged() {
				// Checked positions are turned into keys while the old list is still in place, and
				// populateTable then checks those keys at their new positions.
				selectedCategories = getSelectedCategories();
				populateTable();				
			}	
			
		};		
	}
	

	private void checkSelectedCategories() {
		int listPos;	
		
		for (CategoryKey categoryKey : selectedCategories) {  				
			// setSelection also scrolls, so the list ends on whichever key the HashSet yields
			// last, and that order is unspecified.
			listPos = categoryAccessor.getListPosFromId(categoryKey);
			listView.setItemChecked(listPos, true);	
			listView.setSelection( listPos );
		}
	}
	
	
	private Set<CategoryKey> getSelectedCategories() {
		SparseBooleanArray checkedItems;
		Set<CategoryKey> selectedCategories = new HashSet<CategoryKey>();
		
		checkedItems = listView.getCheckedItemPositions();
		
	    // Only positions inside the current list are read, and positions the accessor maps to no
	    // key are skipped.
	    for(int i=0; i<categories.size(); i++) {	            
            if( checkedItems.get(i) == true) {	
            	CategoryKey categoryKey = categoryAccessor.getIdFromListPos(i);
            	if (categoryKey != null) {
            		selectedCategories.add( categoryKey );	
            	}	        
            }
        }
		
		return selectedCategories;	
	}
	
	
	
}
