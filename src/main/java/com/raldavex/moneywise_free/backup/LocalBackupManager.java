/*
 * Keeps copies of the app database as files in the backup directory and restores the database from
 * them. backupWithResponse copies the live database file into a newly named file there, then lists
 * the directory newest-first and prunes it to the count set in Preferences, reporting the outcome
 * through dialogs. The same newest-first listing feeds the file-name listener and
 * restoreTheMostRecentBackup. The restore methods hand a chosen file to the superclass restore,
 * then refresh the account and category managers and propagate the change. createTemporaryBackup
 * writes an extra copy to the temp directory and reports only through its return value.
 */
package com.raldavex.moneywise_free.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.util.FileUtil;
import com.raldavex.moneywise_free.util.FileUtil2;
import com.raldavex.moneywise_free.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LocalBackupManager extends BackupManager {

    /**
     * Used for the database path, the backup directory and every dialog shown here, including the
     * AlertDialog built in restoreBackupFromFileBrowser.
     */
    private Context ctx;

    public LocalBackupManager(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void backup(SaveBackupDialog dialog) {
        // Drops the success flag; callers that need it call backupWithResponse directly.
        this.backupWithResponse(dialog);
    }

    /**
     * Returns true only after both the copy and the pruning finish; a missing database or any
     * exception shows an error dialog and returns false before the passed dialog is dismissed, so
     * that dialog stays open.
     */
    public boolean backupWithResponse(SaveBackupDialog dialog) {
        boolean extraDeleted;
        try {
            File currentDB = ctx.getDatabasePath(DataBase.DATABASE_NAME);
            File backupDB = new File(FileUtil.backupDirectoryPath(ctx), createBackupName());
            if (currentDB.exists()) {
                // Copies the database file byte for byte through channels; try-with-resources
                // closes both channels, and a failed copy falls to the catch below.
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            } else {
                Util.showDialog(ctx, "ERROR: Unable to find existing database!", R.string.backup_title);
                return false;
            }

            // The just-written copy has the newest modification time, so it normally sorts first
            // and survives pruning unless the keep count is zero.
            File[] arrFiles = findBackupsSortedByLastModifiedHelper();
            extraDeleted = deleteOldBackupsFromLocalStorageCard(arrFiles);

        } catch (Exception e) {
            Util.showDialog(ctx, "Error storing backup to local file storage: " + e.getMessage(), R.string.backup_title);
            Log.e(MoneyWise.TAG, e.getMessage(), e);
            return false;
        }
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        // extraDeleted is true whenever pruning removed at least one file, however many were
        // removed.
        String addMsg = extraDeleted ? " " + ctx.getString(R.string.one_file_deleted) : "";
        Util.showDialog(ctx, ctx.getString(R.string.backup_done_sd_card) + addMsg, R.string.backup_title);
        Log.d("HN", "---Backup SAVED successfully");
        return true;
    }

    /**
     * Copies the current database into the temp directory.
     *
     * @return the copy, or null if the database is missing or copying failed
     */
    public File createTemporaryBackup() {
        try {
            // Waits before copying; an interrupt only cuts the wait short and is logged, and the
            // copy still goes ahead.
            Thread.sleep(BackupController.TIME_TO_SLEEP_BEFORE_BACKUP_MANAGEMENT);
        } catch (InterruptedException e) {
            Log.w(MoneyWise.TAG, e);
        }
        try {
            File currentDB = ctx.getDatabasePath(DataBase.DATABASE_NAME);
            // Same copy as backupWithResponse, but into the temp directory, with no pruning and no
            // dialogs.
            File backupDB = new File(FileUtil.tempDirectoryPath(), createBackupName());
            if (currentDB.exists()) {
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                return backupDB;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(MoneyWise.TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener listener) {
        // A null listing, for example when the backup directory does not exist, becomes an empty
        // list, so the listener is always called.
        File[] sortedBackupFiles = findBackupsSortedByLastModifiedHelper();
        List<String> items = new ArrayList<>();
        if (sortedBackupFiles != null) {
            for (File curr : sortedBackupFiles)
                items.add(curr.getName());
        }
        listener.showFileNames(items);
    }

    private File[] findBackupsSortedByLastModifiedHelper() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only files ending in .mdb or .db count as backups; other files in the directory
                // are neither listed nor pruned.
                return (file.getName().endsWith(".mdb") || file.getName().endsWith(".db"));
            }
        };
        File file = new File(FileUtil.backupDirectoryPath(ctx));
        // listFiles gives null if the path is not a directory or cannot be read, and that null is
        // returned as is.
        File files[] = file.listFiles(fileFilter);

        if (files != null) {
            // Newest first: comparing f2 to f1 reverses the natural order, so with times 100 and
            // 200 the file modified at 200 comes first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    //descending order
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
        }
        return files;

    }

    private boolean deleteOldBackupsFromLocalStorageCard(File[] arrFiles) {
        boolean extraDeleted = false;
        // A negative setting turns pruning off; zero or more is the number of newest files kept.
        int numberOfBackupsToKeep = Preferences.getNumberOfBackupsToKeep(ctx);
        if (numberOfBackupsToKeep >= 0) {
            if (arrFiles.length > numberOfBackupsToKeep) {
                // Because the array is newest-first, indexes from the keep count upward are the
                // oldest files; keeping 3 of 5 deletes indexes 3 and 4.
                for (int i = numberOfBackupsToKeep; i < arrFiles.length; i++) {
                    arrFiles[i].delete();
                }
                extraDeleted = true;
            }
        }
        return extraDeleted;
    }

    /**
     * Restores one of the files found in the backup directory.
     *
     * @param selectedFileName name of the backup file
     * @param dialog           dialog to dismiss afterwards, may be null
     */
    @Override
    public void restoreBackup(String selectedFileName, RestoreBackupDialog dialog) {

        // The name is resolved inside the backup directory, the same directory
        // findBackupsSortedByLastModified lists.
        File backupDbFile = new File(FileUtil.backupDirectoryPath(ctx), selectedFileName);

        // The superclass returns an error message, or null on success; on error nothing is
        // refreshed and the passed dialog stays open.
        String error = super.restoreBackup(ctx, backupDbFile);
        if (error != null) {
            Util.showDialog(ctx, error, R.string.restore_backup_title);
            return;
        }

        // Clear AccountManager, etc, so that it reloads:
        AccountManager.refresh(ctx);
        CategoryManager.refresh(ctx);

        super.propagateChange(ctx);

        Util.showDialog(ctx,
                ctx.getString(R.string.backup_restored_alert).replace("NAME", selectedFileName),
                R.string.restore_backup_title);
        // Dismissed only after a successful restore.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void restoreBackupFromFileBrowser(Uri uri, Activity act) throws IOException {
        // Turns the chosen Uri into a File through FileUtil2; an IOException there reaches the
        // caller before any restore is attempted.
        File backupDbFile = FileUtil2.from(ctx, uri);

        String error = super.restoreBackup(ctx, backupDbFile);
        if (error != null) {
            Util.showDialog(ctx, error, R.string.restore_backup_title);
            return;
        }

        // Clear AccountManager, etc, so that it reloads:
        AccountManager.refresh(ctx);
        CategoryManager.refresh(ctx);

        super.propagateChange(ctx);

        // The name shown in the message comes from the Uri, not from backupDbFile.
        String filename = FileUtil2.getFileName(ctx, uri);
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.restore_backup_title)
                .setMessage(ctx.getString(R.string.backup_restored_alert).replace("NAME", filename))
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    // The hosting activity is closed only when the user acknowledges success; on
                    // error it stays open.
                    act.finish();
                })
                .create().show();
    }


    /**
     * Restores the most recently modified backup from the backup directory, if it verifies.
     */
    public boolean restoreTheMostRecentBackup() {
        final File[] backupFilesSortedDescending = findBackupsSortedByLastModifiedHelper();
        if (backupFilesSortedDescending == null || backupFilesSortedDescending.length == 0)
            return false;
        // Index 0 is the newest backup; older ones are never tried if it fails verification.
        String restoreDBfromName = backupFilesSortedDescending[0].getName();
        Log.i(MoneyWise.TAG, "Trying to restore the most recent backup: " + restoreDBfromName);
        if (verifyBackupToRestore(backupFilesSortedDescending[0])) {
            // A true result means the newest file passed verifyBackupToRestore and a restore was
            // started; an error inside restoreBackup shows a dialog but does not change the return
            // value.
            restoreBackup(restoreDBfromName, null);
            Log.d(MoneyWise.TAG, "Backup restored");
            return true;
        }
        return false;
    }
}
