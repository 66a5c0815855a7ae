package com.raldavex.moneywise_free.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialogue for selecting a filter that can drop in to any activity and
 * simply listen for the updated selection.
 */
public class FilterQuickSelectDialog {
	private Context ctx;
	private OnFilterUpdatedListener callback;
	private Dialog dialog;

	public FilterQuickSelectDialog(Context ctx, OnFilterUpdatedListener callback) {
		this.ctx = ctx;
		this.callback = callback;
		createDialog();
	}

	private void createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.select_filter);
		builder.setItems(options(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Position 0 is the "[no filter]" entry that options() puts first, so the listener
				// receives null.
				if (position == 0) { // no filter option
					callback.onUpdate(null);
				} else {
					// The name is found by rebuilding the same option list. Position n is filter
					// name n-1 from the cache.
					Filter activatedFilter = FilterManager.getFilterByName(ctx,
							options()[position]);
					callback.onUpdate(activatedFilter);
				}
			}
		});

		dialog = builder.create();
	}

	public void show() {
		dialog.show();
	}

	/** Returns the String options as they should be presented to the user */
	private String[] options() {
		List<String> presentedOptions = new ArrayList<String>();
		presentedOptions.add("[" + ctx.getString(R.string.no_filter) + "]");
		presentedOptions.addAll(FilterManager.getAllFilterNames(ctx));
		String[] allFilterNames = presentedOptions
				.toArray(new String[presentedOptions.size()]);
		return allFilterNames;
	}
}
