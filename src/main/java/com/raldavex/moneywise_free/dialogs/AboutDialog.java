/*
 * Shows the app's About dialog: a titled window with an icon, HTML from bundled assets for the
 * about text and the change history, and three buttons. Whether the app is the free build decides
 * the title, which about asset is loaded, and whether the upgrade button is visible and what it
 * opens. Each button's action ends by dismissing the dialog.
 */
package com.raldavex.moneywise_free.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.UpgradeActivity;
import com.raldavex.moneywise_free.util.HtmlUtil;

public class AboutDialog extends AppCompatDialog {

    /**
     * Host activity, used to load assets and strings and to start the upgrade or store intents.
     */
    private Activity activity;

	public AboutDialog(Activity a) {
		super(a);
		this.activity = a;
	}
	
	private TextView htmlField;
	private TextView htmlChangeHistory;
	private Button rateBtn, okBtn, upgradeBtn;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; the left icon is then set for
		// that requested feature.
		requestWindowFeature(Window.FEATURE_LEFT_ICON); 
		setContentView(R.layout.about);
		setTitle(title());
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon); 
		setCancelable(true);
		
		htmlField = (TextView)findViewById(R.id.about_html);
		htmlChangeHistory = (TextView)findViewById(R.id.change_history_html);
		
		upgradeBtn = (Button)findViewById(R.id.about_upgrade_btn);
		rateBtn = (Button)findViewById(R.id.about_rate_btn);
		okBtn = (Button)findViewById(R.id.about_ok_btn);
		
		// In the free build this button opens the upgrade screen; otherwise it gets the store
		// listener, and it is hidden just below.
		upgradeBtn.setOnClickListener(
				AppType.isFree(getContext()) ? upgradeBtnClickListener() : marketBtnClickListener()
			);
		rateBtn.setOnClickListener(rateBtnClickListener());
		okBtn.setOnClickListener(okBtnClickListener());
		
		if (!AppType.isFree(getContext())) {
			upgradeBtn.setVisibility(View.GONE);
		}
		
		// Both inject methods write into the TextViews looked up above, so they must run after
		// those lookups.
		injectHtml();
		injectChangeHistoryHtml();
	}
	
	private void injectHtml() {
		// Html.fromHtml turns the asset markup into styled text. The SPANNABLE buffer and
		// LinkMovementMethod make the links in it clickable.
		CharSequence sequence = Html.fromHtml(HtmlUtil.getAsset(
				activity, AppType.isFree(getContext()) ? "about_free.html" : "about.html"));
	    htmlField.setText(sequence, TextView.BufferType.SPANNABLE);  
	    htmlField.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void injectChangeHistoryHtml() {
		// The same change-history asset is shown in both builds.
		CharSequence sequence = Html.fromHtml(HtmlUtil.getAsset(activity, "change_history.html"));
	    htmlChangeHistory.setText(sequence, TextView.BufferType.SPANNABLE);  
	    htmlChangeHistory.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private String title() {
		if (AppType.isFree(getContext())) {
			return activity.getString(R.string.about_title_free);
		}
		return activity.getString(R.string.about_title);
	}
	
 	private View.OnClickListener upgradeBtnClickListener() {
 		return new View.OnClickListener() {
 			public void onClick(View v) {
 	            // Starts the activity described by UpgradeActivity's request intent, then closes
 	            // the dialog.
 	            activity.startActivity(UpgradeActivity.buildRequestIntent(activity));
 				dismiss();
 			}
 		};
 	}
 	
	private View.OnClickListener marketBtnClickListener() {
 		return new View.OnClickListener() {
 			public void onClick(View v) {
 	 	         // Opens the app's store listing through an ACTION_VIEW intent on a store URI.
 	 	         Uri uri = Uri.parse( "market://details?id=com.raldavex.moneywise_free" );
 	             activity.startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
 				dismiss();
 			}
 		};
 	}
 	
 	private View.OnClickListener rateBtnClickListener() {
 		return new View.OnClickListener() {
 			public void onClick(View v) {
 	 	         // Opens the same store listing as the market listener; the rating itself is done
 	 	         // there.
 	 	         Uri uri = Uri.parse( "market://details?id=com.raldavex.moneywise_free" );
 	             activity.startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
 				dismiss();
 			}
 		};
 	}
 	
 	private View.OnClickListener okBtnClickListener() {
 		return new View.OnClickListener() {
 			public void onClick(View v) {
 				// Only closes the dialog. Back does the same, since the dialog is cancelable.
 				dismiss();
 			}
 		};
 	}
}
