/*
 * Lists backup files in two tabs, local storage and the external storage chosen in Preferences,
 * and restores the one the user picks. Each tab change clears the selection and list, builds a
 * BackupController over that tab's manager and asks it for file names; the shared listener stores
 * them in fileNamesInTheList and redraws the views of whichever tab is current. Tapping a row
 * records selectedFileName and rebuilds the rows, which enables OK. OK asks for confirmation when
 * the database already holds transactions, then restores through the current controller, passing
 * this dialog so it can be dismissed.
 */
package com.raldavex.moneywise_free.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.util.Util;

import java.util.Collections;
import java.util.List;

public class RestoreBackupDialog extends AppCompatDialog implements View.OnClickListener, TabHost.OnTabChangeListener {

    /**
     * Initialized after the superclass constructor, so it holds the themed dialog context.
     */
    private Context ctx = super.getContext();

    private TabHost tabHost;
    private LinearLayout backupsListView_01;
    private LinearLayout backupsListView_02;
    private TextView restoreBackupMsg_01;
    private TextView restoreBackupMsg_02;
    private Button cancelBtn;
    private Button helpBtn;
    private Button okBtn;

    /**
     * Starts empty so populateList can run before any manager has answered.
     */
    private List<String> fileNamesInTheList = Collections.emptyList();

    private String externalStorageTabCaption;
    private boolean hasExternalStorageConfigured;
    /**
     * Set only for DROPBOX and false otherwise; resetDialog and onTabChanged both check it for the
     * second tab.
     */
    private boolean hasInternetAccess;

    private BackupManager localBackupManager;
    private BackupManager externalStorageBackupManager;

    /**
     * Null until a row is tapped and reset to null on every tab change; OK is enabled only while
     * it is set.
     */
    private String selectedFileName;

    /**
     * Replaced on tab changes; confirmRestoreBackup restores through whichever controller was set
     * last.
     */
    private BackupController backupController;

    /**
     * Shared by both tabs and does not check which tab asked, so names are drawn into the tab that
     * is current when they arrive.
     */
    private final OnReceivedFileNamesToShowListener fileNamesToShowListener = new OnReceivedFileNamesToShowListener() {
        @Override
        public void showFileNames(List<String> filenames) {
            fileNamesInTheList = filenames;
            populateList();
        }
    };

    public RestoreBackupDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_backup_dialog);
        setTitle(R.string.restore_backup_title);
        setCancelable(true);

        tabHost = (TabHost) findViewById(R.id.save_backup_tabhost);
        restoreBackupMsg_01 = (TextView) findViewById(R.id.restore_backup_msg_01);
        backupsListView_01 = (LinearLayout) findViewById(R.id.backups_list_01);
        restoreBackupMsg_02 = (TextView) findViewById(R.id.restore_backup_msg_02);
        backupsListView_02 = (LinearLayout) findViewById(R.id.backups_list_02);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        helpBtn = (Button) findViewById(R.id.help_btn);
        okBtn = (Button) findViewById(R.id.ok_btn);

        findViewById(R.id.select_from_file_browser).setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        localBackupManager = new LocalBackupManager(ctx);
        backupController = new BackupController(ctx, localBackupManager);
        // Asked before setupTabs adds any tab; until tab 1 is current, populateList draws into the
        // first tab's views.
        backupController.findBackupsSortedByLastModified(fileNamesToShowListener);

        setupTabs();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_btn:
                HelpRestoreBackupDialog helpRestoreBackupDialog = new HelpRestoreBackupDialog(ctx);
                helpRestoreBackupDialog.show();
                break;
            case R.id.ok_btn:
                confirmRestoreBackup(selectedFileName);
                break;
            case R.id.select_from_file_browser:
                // Leaves for SelectBackupFromFileBrowserActivity and dismisses this dialog, so its
                // selection is discarded.
                getContext().startActivity(new Intent(getContext().getApplicationContext(), SelectBackupFromFileBrowserActivity.class));
                this.dismiss();
                break;
            case R.id.cancel_btn:
                cancel();
                break;
        }
    }

    /**
     * Must run after onCreate has looked up tabHost, since prepareExternalStorageTab fills the
     * caption used for the second tab.
     */
    private void setupTabs() {
        // Initialize the TabHost, otherwise an exception will be thrown and the app crashes!
        tabHost.setup();

        // configure tab based on preferences
        prepareExternalStorageTab();

        // setup Local Storage tab
        TabHost.TabSpec spec = tabHost.newTabSpec("localStorage");
        spec.setIndicator(ctx.getString(R.string.sd_card));
        spec.setContent(R.id.Tab_Content_01);
        tabHost.addTab(spec);

        // setup 2nd tab (external etc depending on Preferences.getExternalStorage(ctx))
        TabHost.TabSpec spec2 = tabHost.newTabSpec("externalStorage");
        spec2.setIndicator(externalStorageTabCaption);
        spec2.setContent(R.id.Tab_Content_02);
        tabHost.addTab(spec2);

        tabHost.setCurrentTab(0);

        // Attached after selecting tab 0, so setup does not call onTabChanged; the first tab's
        // list comes from the request made in onCreate.
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Based on configuration for external storage (Preferences setting), prepare 2nd tab:
     * - whether external storage is configured and reachable
     * - title for tab
     */
    private void prepareExternalStorageTab() {
        ExternalStorageEnum externalStorage = Preferences.getExternalStorage(ctx);
        switch (externalStorage) {
            case NONE:
                hasExternalStorageConfigured = false;
                externalStorageTabCaption = ctx.getString(R.string.external_storage);
                break;
            case DROPBOX:
                hasExternalStorageConfigured = true;
                // Connectivity is checked only here, and this method runs only from setupTabs in
                // onCreate, so the result holds for the dialog's whole life.
                hasInternetAccess = Util.isOnline(ctx);
                externalStorageTabCaption = ctx.getString(R.string.dropbox);
                externalStorageBackupManager = new DropBoxBackupManager(ctx);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // backupController is null before onCreate, and only a Dropbox manager has a login to
            // finish.
            if (backupController != null &&
                    backupController.getBackupManager() instanceof DropBoxBackupManager) {
                DropBoxBackupManager dropbox = (DropBoxBackupManager) backupController.getBackupManager();
                if (dropbox.isDropboxLoginInProgress()) {
                    dropbox.finishAuthentication();
                }
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) { //id itself is a tag
        int tabIndex = tabHost.getCurrentTab();
        // Clearing first keeps the previous tab's names and selection from being shown or restored
        // on the new tab.
        resetDialog(tabIndex);
        switch (tabIndex) {
            case 0:
                backupController = new BackupController(ctx, localBackupManager);
                backupController.findBackupsSortedByLastModified(fileNamesToShowListener);
                helpBtn.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Without configuration or connectivity no request is made and backupController
                // keeps its previous value, while the message set by resetDialog stays shown.
                if (hasExternalStorageConfigured && hasInternetAccess) {
                    backupController = new BackupController(ctx, externalStorageBackupManager);
                    // The request is queued on the view's message queue and runs after this
                    // callback returns.
                    tabHost.post(new Runnable() {
                        @Override
                        public void run() {
                            backupController.findBackupsSortedByLastModified(fileNamesToShowListener);
                        }
                    });
                }
                helpBtn.setVisibility(View.GONE);
                break;
        }
    }

    private void resetDialog(int tab) {
        okBtn.setEnabled(false);
        this.selectedFileName = null;
        fileNamesInTheList = Collections.emptyList();
        populateList();

        // Message precedence on tab 1 is not configured, then offline, then loading; tab 0 always
        // shows loading. Either way this replaces the no-backups text populateList just set.
        if (tab == 1 && !hasExternalStorageConfigured) {
            restoreBackupMsg_02.setText(ctx.getString(R.string.no_external_storage_configured));
        } else if (tab == 1 && !hasInternetAccess) {
            restoreBackupMsg_02.setText(ctx.getString(R.string.no_internet));
        } else {
            getCurrentMessageTextView().setText(ctx.getString(R.string.loading_file_list));
        }
        getCurrentMessageTextView().setVisibility(View.VISIBLE);
    }

    private TextView getCurrentMessageTextView() {
        // Any index other than 1, including the index before tabs exist, maps to the first tab's
        // views.
        return (tabHost.getCurrentTab() == 1 ? restoreBackupMsg_02 : restoreBackupMsg_01);
    }

    private LinearLayout getCurrentListView() {
        return (tabHost.getCurrentTab() == 1 ? backupsListView_02 : backupsListView_01);
    }

    private void populateList() {
        if (fileNamesInTheList.isEmpty()) {
            getCurrentMessageTextView().setVisibility(View.VISIBLE);
            getCurrentMessageTextView().setText(R.string.no_backups);
            getCurrentListView().setVisibility(View.GONE);
        } else {
            getCurrentMessageTextView().setVisibility(View.GONE);
            getCurrentListView().setVisibility(View.VISIBLE);
            // Rows are rebuilt from scratch each time, so the checked state always comes from
            // selectedFileName.
            getCurrentListView().removeAllViews();
            for (final String fileName : fileNamesInTheList) {
                getCurrentListView().addView(buildListRow(fileName));
            }
        }
        okBtn.setEnabled(selectedFileName != null);
    }

    private View buildListRow(final String fileName) {
        final boolean checked = (selectedFileName != null && selectedFileName.equals(fileName));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each radio button sits in its own LinearLayout rather than a RadioGroup, so only the
        // rebuild in populateList keeps a single row checked.
        RadioButton row = new RadioButton(getContext());
        row.setText(fileName);
        row.setTextSize(17);
        row.setChecked(checked);
        row.setOnClickListener(v -> {
            selectedFileName = fileName;
            populateList();
        });
        int padding = Util.dp(getContext(),5) * 2;
        row.setPaddingRelative(0,padding,0,padding);
        LinearLayout wrappingLayout = new LinearLayout(getContext());
        wrappingLayout.setLayoutParams(layoutParams);
        wrappingLayout.addView(row);
        return wrappingLayout;
    }

    public void confirmRestoreBackup(String fileName) {
        // The database is opened only to count transactions and is closed before any restore.
        DataBase base = new DataBase(ctx);
        //check whether there is at least one transaction
        int numberOfTransactions = base.getNumberOfTransactions();
        base.close();
        // With zero transactions the restore runs at once; otherwise the user must confirm in an
        // AlertDialog whose message names the file.
        if (numberOfTransactions > 0) {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.restore_backup_title)
                    .setMessage(ctx.getString(R.string.backup_confirm_restore).replace("NAME", fileName))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> backupController.restoreBackup(fileName, RestoreBackupDialog.this))
                    .create().show();
        } else {
            backupController.restoreBackup(fileName, RestoreBackupDialog.this);
        }
    }
}
