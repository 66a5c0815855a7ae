/*
 * Shows an upgrade prompt whose body is HTML read from the "upgrade.html" asset, with buttons to
 * back up local data, open the store page of another package, or close. onCreate builds the window
 * and wires all three buttons to onClick, which sends each click by view id. Backup runs only
 * after the permission helper reports that write-storage access is held.
 */
package com.raldavex.moneywise_free.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raldavex.moneywise_free.PermissionsHelper;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.backup.LocalBackupManager;
import com.raldavex.moneywise_free.util.HtmlUtil;

public class UpgradeDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept for loading the asset, starting the store activity and building the permission and
     * backup helpers.
     */
    private Context ctx;

    private TextView htmlField;
    private Button backupBtn;
    private Button marketBtn;
    private Button closeBtn;


    public UpgradeDialog(Context context) {
        super(context);
        ctx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws; the icon
        // drawable is set only after the layout exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.upgrade);
        setTitle(R.string.upgrade);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        setCancelable(true);

        htmlField = (TextView)findViewById(R.id.upgrade_html);

        backupBtn = (Button)findViewById(R.id.upgrade_backup_btn);
        marketBtn = (Button)findViewById(R.id.upgrade_market_btn);
        closeBtn = (Button)findViewById(R.id.upgrade_close_btn);

        backupBtn.setOnClickListener(this);
        marketBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        // Runs after htmlField is looked up, since injectHtml writes into it.
        injectHtml();

        // Numbers the steps in order, so a label "X" from the layout shows as "1. X".
        backupBtn.setText("1. " + backupBtn.getText());
        marketBtn.setText("2. " + marketBtn.getText());
    }

    private void injectHtml() {
        String html = HtmlUtil.getAsset(ctx, "upgrade.html");
        Spanned spannedContent = Html.fromHtml( html );
        // SPANNABLE keeps the styled spans that Html.fromHtml built from the markup.
        htmlField.setText(spannedContent, TextView.BufferType.SPANNABLE);
    }


    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.upgrade_backup_btn:
                backupClicked();
                break;

            case R.id.upgrade_market_btn:
                // The package id here has no "_free" suffix, so this opens a different app's store
                // listing.
                Uri uri = Uri.parse("market://details?id=com.raldavex.moneywise");
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                dismiss();
                break;

            case R.id.upgrade_close_btn:
                dismiss();
                break;
        }
    }

    private void backupClicked() {
        // If the helper returns false, nothing more happens on this click and the dialog stays
        // open.
        PermissionsHelper p = new PermissionsHelper(ctx);
        // 102 is the request code for the storage permission
        if(p.verifyHasPermissionOrRequest(102, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            LocalBackupManager lbm = new LocalBackupManager(ctx);
            lbm.backup(null);
        }
    }

}
