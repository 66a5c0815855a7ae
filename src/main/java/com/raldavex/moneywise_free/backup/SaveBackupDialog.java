/*
 * Shows the save-backup choices: a local backup, a Dropbox backup, mailing a backup, or cancel. In
 * onCreate a DropBoxBackupManager is built only when the external storage preference is Dropbox,
 * and whether that field is null is the single test that later enables the external button, allows
 * its click and completes a pending login. Each backup click wraps the chosen manager in a new
 * BackupController and passes this dialog to its backup call. When the window regains focus, a
 * Dropbox login that is still in progress is completed.
 */
package com.raldavex.moneywise_free.backup;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.export.MailExport;

public class SaveBackupDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * Field initializers run after the superclass constructor, so this holds the dialog's own
     * context from the theme wrapper built in the constructor.
     */
    private Context ctx = super.getContext();
    private Button saveExternalBackupBtn;
    private TextView saveExternalBackupMessage;
    /**
     * Stays null unless the Dropbox preference is set in onCreate, and hasDropBoxConfigured relies
     * only on that null test.
     */
    private DropBoxBackupManager dropBoxBackupManager;

    public SaveBackupDialog(Context context) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setupView, because setupExternalStorage decides the external
        // button's text and enabled state from whether this manager exists.
        if (Preferences.getExternalStorage(ctx) == ExternalStorageEnum.DROPBOX) {
            dropBoxBackupManager = new DropBoxBackupManager(ctx);
        }

        // The layout has to be set before setupView looks up its widgets with findViewById.
        setContentView(R.layout.save_backup_dialog);

        setTitle(R.string.save_backup_title);
        setCancelable(true);

        setupView();
    }

    private void setupView() {
        Button localBackupBtn = (Button)findViewById(R.id.save_local_backup);
        saveExternalBackupBtn = (Button)findViewById(R.id.save_external_backup);
        saveExternalBackupMessage = (TextView) findViewById(R.id.save_external_backup_msg);
        View emailExportBtn = findViewById(R.id.export_backup);
        View cancelBtn = findViewById(R.id.cancel_btn);

        localBackupBtn.setOnClickListener(this);
        saveExternalBackupBtn.setOnClickListener(this);
        emailExportBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // The label is built from two string resources joined by a space.
        localBackupBtn.setText(ctx.getString(R.string.save_backup_to) + " " + ctx.getString(R.string.sd_card));

        setupExternalStorage();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Complete a pending Dropbox login once the dialog regains focus
        if (hasFocus && hasDropBoxConfigured() && dropBoxBackupManager.isDropboxLoginInProgress()) {
            dropBoxBackupManager.finishAuthentication();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_local_backup:
                // Each click builds a fresh controller around the chosen manager and hands it this
                // dialog.
                BackupController lController = new BackupController(ctx, new LocalBackupManager(ctx));
                lController.backup(this);
                break;
            case R.id.save_external_backup:
                // The button is already disabled when Dropbox is not set up, and this check also
                // keeps a null manager out of the controller.
                if (hasDropBoxConfigured()) {
                    BackupController dController = new BackupController(ctx, dropBoxBackupManager);
                    dController.backup(this);
                }
                break;
            case R.id.export_backup:
                new MailExport(ctx).sendMailWithBackup();
                break;
            case R.id.cancel_btn:
                this.cancel();
                break;
        }
    }

    /**
     * The external button is enabled only for Dropbox; otherwise it shows the generic external
     * storage label with a "not configured" message and stays disabled.
     */
    private void setupExternalStorage() {
        if (hasDropBoxConfigured()) {
            saveExternalBackupMessage.setText(R.string.save_external_backup_msg);
            saveExternalBackupBtn.setText(ctx.getString(R.string.save_backup_to) + " DropBox");
            saveExternalBackupBtn.setEnabled(true);
        }
        else {
            saveExternalBackupMessage.setText(R.string.no_external_storage_configured);
            saveExternalBackupBtn.setText(ctx.getString(R.string.save_backup_to) + " " + ctx.getString(R.string.external_storage));
            saveExternalBackupBtn.setEnabled(false);
        }
    }

    private boolean hasDropBoxConfigured() {
        return (dropBoxBackupManager != null);
    }
}
