/*
 * Deprecated two-tab dialog for choosing where a backup is saved: the first tab targets local
 * storage, and the second targets the external storage chosen in Preferences. Tab changes update
 * the save button's text and enabled state and swap selectedBackupManager between the local
 * manager and the external one, which exists only when Dropbox is configured. When the dialog
 * regains focus with the Dropbox manager selected and its login in progress, it completes the
 * authentication.
 */
package com.raldavex.moneywise_free.backup;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;

@Deprecated
public class OLDSaveBackupDialog extends AppCompatDialog implements View.OnClickListener, TabHost.OnTabChangeListener {
    /**
     * Field initializers run after the superclass constructor, so this holds the themed dialog
     * context and is already set when the constructor body creates the local manager.
     */
    private Context ctx = super.getContext();

    private TabHost tabHost;
    private TextView saveExternalBackupMessage;
    private Button cancelBtn;
    private Button saveBtn;

    private String externalStorageTabCaption;
    private String externalStorageButtonText;

    private boolean hasExternalStorageConfigured;

    private BackupManager localBackupManager;
    /**
     * Stays null unless Preferences selects Dropbox, so picking the second tab then leaves
     * selectedBackupManager null.
     */
    private BackupManager externalStorageBackupManager;

    /**
     * Starts as the local manager to match the initially shown first tab; changed only in
     * onTabChanged.
     */
    private BackupManager selectedBackupManager;

    public OLDSaveBackupDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
        this.localBackupManager = new LocalBackupManager(ctx);
        this.selectedBackupManager = localBackupManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_backup_dialog_old);
        setTitle(R.string.save_backup_title);
        setCancelable(true);

        tabHost = (TabHost) findViewById(R.id.save_backup_tabhost);
        saveExternalBackupMessage = (TextView) findViewById(R.id.save_external_backup_msg);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        saveBtn = (Button) findViewById(R.id.save_btn);

        cancelBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        setupTabs();

        // Sets the same text the tab 0 branch of onTabChanged would, since that listener is not
        // called for the initial tab.
        saveBtn.setText(ctx.getString(R.string.save_backup_to) + " " + ctx.getString(R.string.sd_card));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // instanceof is false while selectedBackupManager is null or local, so only an active
        // Dropbox selection reaches the login check.
        if (hasFocus && selectedBackupManager instanceof DropBoxBackupManager) {
            DropBoxBackupManager dropbox = (DropBoxBackupManager) selectedBackupManager;
            if (dropbox.isDropboxLoginInProgress()) {
                dropbox.finishAuthentication();
            }
        }
    }

    /**
     * Must run after onCreate has looked up tabHost and the message view, because
     * prepareExternalStorageTab writes to saveExternalBackupMessage and fills the caption used for
     * the second tab.
     */
    private void setupTabs() {
        // Initialize the TabHost, otherwise an exception will be thrown and the app crashes!
        tabHost.setup();

        // configure 2nd tab based on preferences
        prepareExternalStorageTab();

        // setup tab 1 (sd card)
        TabHost.TabSpec spec = tabHost.newTabSpec("localStorage");
        spec.setIndicator(ctx.getString(R.string.sd_card));
        spec.setContent(R.id.ScrollView01);
        tabHost.addTab(spec);

        // setup tab 2 (DropBox or other - depending on Preferences.getExternalStorage(ctx))
        TabHost.TabSpec spec2 = tabHost.newTabSpec("externalStorage");
        spec2.setIndicator(externalStorageTabCaption);
        spec2.setContent(R.id.ScrollView02);
        tabHost.addTab(spec2);

        tabHost.setCurrentTab(0);

        // Attached last, so building the tabs and selecting tab 0 do not trigger onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                throw new RuntimeException("ERROR!");
            case R.id.cancel_btn:
                cancel();
        }
    }

    /**
     * Based on configuration for external storage (Preferences setting), prepare 2nd tab:
     * - message
     * - title for tab
     * - the initial button text
     * - whether Save Backup button should be enabled
     */
    private void prepareExternalStorageTab() {
        // Only NONE and DROPBOX are handled; the fields set here are read later by setupTabs and
        // onTabChanged.
        ExternalStorageEnum externalStorage = Preferences.getExternalStorage(ctx);
        switch (externalStorage) {
            case NONE:
                saveExternalBackupMessage.setText(R.string.no_external_storage_configured);
                hasExternalStorageConfigured = false;
                externalStorageButtonText = ctx.getString(R.string.save);
                externalStorageTabCaption = ctx.getString(R.string.external_storage);
                break;
            case DROPBOX:
                saveExternalBackupMessage.setText(R.string.save_external_backup_msg);
                hasExternalStorageConfigured = true;
                externalStorageButtonText = ctx.getString(R.string.save_backup_to) + " DropBox";
                externalStorageTabCaption = ctx.getString(R.string.dropbox);
                externalStorageBackupManager = new DropBoxBackupManager(ctx);
                break;
        }
    }

    @Override
    public void onTabChanged(String tabId) { //id itself is a tag
        int tabIndex = tabHost.getCurrentTab();
        switch (tabIndex) {
            case 0:
                saveBtn.setText(ctx.getString(R.string.save_backup_to) + " " + ctx.getString(R.string.sd_card));
                saveBtn.setEnabled(true);
                selectedBackupManager = localBackupManager;
                break;
            case 1:
                saveBtn.setText(externalStorageButtonText);
                // With NONE the button stays visible but disabled, and the selected manager
                // becomes null.
                saveBtn.setEnabled(hasExternalStorageConfigured);
                selectedBackupManager = externalStorageBackupManager;
                break;
        }
    }
}
