/*
 * Abstract base for backup storage. Subclasses decide how to save, list and restore backups, while
 * this class supplies the shared helpers. Those helpers name backups by timestamp, build database
 * paths, check that a restored copy opens as SQLite, and tell open screens to reload.
 * restoreBackup(Context, File) copies the backup to a temporary file and verifies it before it
 * replaces the live database. It returns null on success or a message describing the error. After
 * a restore, propagateChange refreshes each fragment that reports an active instance.
 */
package com.raldavex.moneywise_free.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.AccountsFragment;
import com.raldavex.moneywise_free.BudgetFragment;
import com.raldavex.moneywise_free.GraphFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.RegisterFragment;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BackupManager {

	/**
	 * The pattern has no colons, so the formatted time can be used inside a file name, as in
	 * "backup yyyy-MM-dd HHmmss.mdb".
	 */
	final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HHmmss");

	abstract public void backup(SaveBackupDialog saveBackupDialog);

	abstract public void restoreBackup(final String fileName,
			final RestoreBackupDialog restoreBackupDialog);
	
	abstract public
	void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener listener);
	
	String createBackupName() {
		return "backup " + DATE_FORMAT.format(new Date()) + ".mdb";
	}

	String dbPath() {
		return dbPath("moneywise.db");
	}

	String dbPath(String fileName) {
		// Because MoneyWise is in com.raldavex.moneywise_free, dbPath() yields
		// "/data/com.raldavex.moneywise_free/databases/moneywise.db".
		return "/data/" + MoneyWise.class.getPackage().getName()
				+ "/databases/" + fileName;
	}
	
	/**
	 * Opens and close the database to see if database is ok.
	 * 
	 * @param bakUpFile Database backup file to verify 
	 * @return True if the database is accessible, false if not. 
	 */
	boolean verifyBackupToRestore(File bakUpFile) {
		SQLiteDatabase db = null;
		// A missing file returns false before any open is attempted, and nothing is logged.
		if (!bakUpFile.exists()) {
			return false;
		}

		try {
			db = SQLiteDatabase.openDatabase(bakUpFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);
			db.getVersion(); // SQLite reads the file only now: throws if it is no database
			if (db != null && db.isOpen()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			String msg = "Error restoring database file: " + e.getMessage();
			Log.w(MoneyWise.TAG, msg, e);
			return false;
		} finally {
			// Closing in finally means a checked file is not left open when the caller later
			// renames or deletes it.
			if (db != null && db.isOpen()) {
				db.close();
			}
		}	
	}

	String restoreBackup(Context ctx, File backupFile) {
		try {

			if (!backupFile.exists()) {
				return ctx.getString(R.string.backup_not_found);
			}

			// A zero-length file is rejected up front; no copy is made.
			if (backupFile.length() == 0) {
				return "Error restoring backup. Empty file.";
			}

			// The backup is first copied into the app's database directory under a separate name,
			// so the live database stays untouched until the copy passes verification.
			File dbTmpRestored = ctx.getDatabasePath("moneywise_copy.db");

			// Copy the backup to a temporary file first
			
			try (FileChannel src = new FileInputStream(backupFile).getChannel();
					FileChannel dst = new FileOutputStream(dbTmpRestored).getChannel()) {
				// This copies src.size() bytes starting at position 0. The try-with-resources
				// closes both channels before verification opens the copy.
				dst.transferFrom(src, 0, src.size());
			}
			
			// Make sure the database can be opened from the device

			boolean dbOk = verifyBackupToRestore(dbTmpRestored);
			if (dbOk) {
				// The live database is deleted first so that the verified copy can be renamed into
				// its place under DataBase.DATABASE_NAME.
				File live = ctx.getDatabasePath(DataBase.DATABASE_NAME);
				if (live.exists()) {
					live.delete();
				}
				dbTmpRestored.renameTo(ctx.getDatabasePath(DataBase.DATABASE_NAME));
			} else {
				// A copy that fails verification is removed, and the live database is left as it
				// was.
				dbTmpRestored.delete();
				return "The backup could not be restored. Aborting!";
			}
		} catch (Exception e) {
			Log.e(MoneyWise.TAG, e.getMessage(), e);
			// Any I/O or SQLite exception is turned into a returned message instead of propagating
			// to the caller.
			return "Error restoring backup: " + e.getMessage();
		}
		
		// Callers recognize success by this null; every failure path returns a non-null message.
		return null;
	}

	void propagateChange(Context ctx) {
		
		// Force the active fragments to reload their data
		
		if (RegisterFragment.hasActiveInstance()) {
			RegisterFragment.instance.updateAccountSpinner();
			RegisterFragment.instance.updateCategorySpinner();
			RegisterFragment.instance.updateSplitCategorySpinners();
			RegisterFragment.instance.clearForm();
		}

		if (ListFragment.hasActiveInstance()) {
			// The filters are refreshed before the filter buttons and the transaction list are
			// updated, so both reflect the restored data.
			FilterManager.refresh(ctx);
			ListFragment.instance.updateFilterButtonsVisibility();
			ListFragment.instance.updateTransactionsList();
		}

		if (GraphFragment.hasActiveInstance()) {
			GraphFragment.instance.updateFilterButtonsVisibility();
			GraphFragment.instance.updateGraph();
		}

		if (BudgetFragment.hasActiveInstance()) {
			// The budget and accounts fragments are reloaded by calling their onResume directly.
			BudgetFragment.instance.onResume();
		}

		if (AccountsFragment.hasActiveInstance()) {
			AccountsFragment.instance.onResume();
		}
	}
}
