/*
 * Asks how many parts to split into, passes the chosen count to the listener and closes.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;

public class SplitCategoryDialog extends AppCompatDialog implements View.OnClickListener {

	private OnSplitCategoriesListener callback;
	
	
    public SplitCategoryDialog(Context ctx, OnSplitCategoriesListener callback) {
    	super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
    	this.callback = callback;
    }
    

    public void onCreate(Bundle savedInstanceState)	{			
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.split_category_dialog);
		setTitle(R.string.split_category);
		findViewById(R.id.split_1_btn).setOnClickListener(this);
		findViewById(R.id.split_2_btn).setOnClickListener(this);
		findViewById(R.id.split_3_btn).setOnClickListener(this);
		findViewById(R.id.split_4_btn).setOnClickListener(this);
    }


	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
			// The first button sends 0, the same value the back key sends to turn splitting off,
			// not 1.
			case R.id.split_1_btn: callback.onSplitCategories(0); break;
			case R.id.split_2_btn: callback.onSplitCategories(2); break;
			case R.id.split_3_btn: callback.onSplitCategories(3); break;
			case R.id.split_4_btn: callback.onSplitCategories(4); break;
		}
		dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true for every key consumes all key presses; only back acts, sending 0 and
	    // closing.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	callback.onSplitCategories(0); // disable split category
	    	dismiss();
	    }
	    return true;
	}
}
