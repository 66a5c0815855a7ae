/*
 * Wraps a BackupManager so that backup and restore run behind a non-cancelable "please wait"
 * dialog. Each operation shows the dialog, then posts the manager call to a Handler with a 600 ms
 * delay. The task dismisses the dialog once that call returns. Listing backups is passed straight
 * through to the manager, with no dialog and no delay.
 */
package com.raldavex.moneywise_free.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.raldavex.moneywise_free.R;

public class BackupController {

	/**
	 * This value is in milliseconds, because postDelayed takes its delay in milliseconds.
	 */
	public static final int TIME_TO_SLEEP_BEFORE_BACKUP_MANAGEMENT = 600;

	Context ctx;
	BackupManager backupManager;
	Handler handler;

	public BackupController(Context ctx, BackupManager backupManager) {
		this.ctx = ctx;
		this.backupManager = backupManager;
		// A Handler made with no arguments binds to the Looper of the constructing thread, so
		// every posted task runs on that thread.
		this.handler = new Handler();
	}
	
	public BackupManager getBackupManager() {
		return backupManager;
	}

	/**
	 * Shows a progress dialog and schedules the backup after a short delay.
	 * 
	 * @param saveBackupDialog
	 */
	public void backup(final SaveBackupDialog saveBackupDialog) {
		final ProgressDialog progressDialog = createProgressDialog();
		progressDialog.show();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				backupManager.backup(saveBackupDialog);
				progressDialog.dismiss();
			}
		};

		// The delay lets the looper draw the dialog before the task occupies the same thread.
		handler.postDelayed(task, TIME_TO_SLEEP_BEFORE_BACKUP_MANAGEMENT);
	}
	
	public void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener callback) {
		backupManager.findBackupsSortedByLastModified(callback);
	}

	/**
	 * Shows a progress dialog and schedules the restore after a short delay.
	 * 
	 * @param fileName
	 * @param dlg
	 */
	public void restoreBackup(final String fileName, final RestoreBackupDialog dlg) {
		final ProgressDialog progressDialog = createProgressDialog();
		progressDialog.show();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				backupManager.restoreBackup(fileName, dlg);
				progressDialog.dismiss();
			}
		};

		handler.postDelayed(task, TIME_TO_SLEEP_BEFORE_BACKUP_MANAGEMENT);
	}
	
	private ProgressDialog createProgressDialog() {
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setMessage(ctx.getString(R.string.please_wait));
		// Because the dialog is not cancelable, the back key cannot close it; only the task's
		// dismiss call does.
		pd.setCancelable(false);
		return pd;
	}
}
