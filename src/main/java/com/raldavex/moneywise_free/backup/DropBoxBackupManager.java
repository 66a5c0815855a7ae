/*
 * Backs up, lists and restores the app database in a Dropbox folder. Each public entry point
 * records the pending operation and its arguments in fields, then calls authenticate. Once a
 * usable credential exists, continueOperation starts the AsyncTask for that operation. The task
 * does its network work in the background and updates dialogs on the UI thread. When no credential
 * is available, authenticate starts the Dropbox OAuth2 PKCE login and sets dropboxLoginInProgress;
 * the pending operation resumes only when finishAuthentication is called after the login returns.
 */
package com.raldavex.moneywise_free.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.util.FileUtil;
import com.raldavex.moneywise_free.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DropBoxBackupManager extends BackupManager {

    private Context ctx;
    private final boolean isMoneyWiseFree;
    private OnReceivedFileNamesToShowListener listFilesWhenAuthenticatedCallback;
    private SaveBackupDialog saveBackupDialog;
    private RestoreBackupDialog restoreBackupDialog;
    /**
     * Set by the three entry points and read by continueOperation, possibly much later from
     * finishAuthentication. After a successful upload it is set back to NONE, so a later
     * continueOperation call does not upload again.
     */
    private OperationEnum operationInProgress;
    /**
     * Held here because the restore may not start until finishAuthentication runs after the login.
     */
    private String fileToRestoreWhenAuthenticated;
    /**
     * True only while a login started by authenticate has not finished. finishAuthentication
     * clears it, and so does authenticate whenever it finds a credential.
     */
    private boolean dropboxLoginInProgress;

    private enum OperationEnum {
        NONE, BACKUP, LIST_FILES, RESTORE_BACKUP
    }

    public DropBoxBackupManager(Context ctx) {
        this.ctx = ctx;
        isMoneyWiseFree = Util.isMoneyWiseFree(ctx);
    }

    /**
     * The folder depends on the app edition. Every task calls this again, so all listing, upload,
     * pruning and download use the same path.
     */
    private String getBackupFolder() {
        if (isMoneyWiseFree)
            return "/backups";
        else
            return "/Apps/MoneyWise/backups";
    }

    @Override
    public void backup(SaveBackupDialog saveBackupDialog) {
        operationInProgress = OperationEnum.BACKUP;
        this.saveBackupDialog = saveBackupDialog;
        authenticate();
    }

    @Override
    public void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener listFilesWhenAuthenticatedCallback) {
        operationInProgress = OperationEnum.LIST_FILES;
        this.listFilesWhenAuthenticatedCallback = listFilesWhenAuthenticatedCallback;
        authenticate();
    }

    @Override
    public void restoreBackup(String fileToRestoreWhenAuthenticated, RestoreBackupDialog restoreBackupDialog) {
        operationInProgress = OperationEnum.RESTORE_BACKUP;
        this.fileToRestoreWhenAuthenticated = fileToRestoreWhenAuthenticated;
        this.restoreBackupDialog = restoreBackupDialog;
        authenticate();
    }

    /**
     * Does nothing if no client was ever built. Revoking the token is a network call, so it runs
     * on a background task.
     */
    public void unlinkDropbox() {
        if (DropboxClientFactory.hasClientBeenInitialized())
            new UnlinkDropboxTask().execute(null, null, null);
    }

    private class UnlinkDropboxTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Unlink the user.
            DbxUserAuthRequests authRequests = DropboxClientFactory.getClient().auth();
            // The token is revoked only when the client returns an auth request object; a failed
            // revoke is logged and not reported to the user.
            if (authRequests != null) {
                try {
                    authRequests.tokenRevoke();
                    Log.i(MoneyWise.TAG, "Access token has been revoked");
                } catch (DbxException e) {
                    Log.w(MoneyWise.TAG, "Error revoking access token: " + e.getMessage(), e);
                }
            }
            return null;
        }
    }

    /**
     * Decides how to get a working client before any task runs. When offline, it shows a dialog
     * and no operation starts. With a cached client and a stored credential that is not about to
     * expire, it continues at once. Otherwise it prefers the stored credential and falls back to
     * one from a just-finished login, saving that one. It rebuilds the client with whichever
     * credential it has and continues. With no credential at all, it starts the login.
     */
    private void authenticate() {
        if (!Util.isOnline(ctx)) {
            Util.showDialog(ctx, "ERROR: " + ctx.getString(R.string.no_internet), R.string.backup_title);
            return;
        }

        DbxCredential credential = SharedPreferencesManager.getDropBoxCredentials(ctx);
        // Example: the client exists but the stored credential is about to expire. The check
        // fails, so the client is rebuilt with the stored credential before continuing.
        if (DropboxClientFactory.hasClientBeenInitialized() && ( ( credential != null && !credential.aboutToExpire() ) )) {
            dropboxLoginInProgress = false;
            continueOperation();
        } else {
            if (credential == null) {
                credential = Auth.getDbxCredential();
                if (credential != null)
                    SharedPreferencesManager.setDropBoxCredentials(ctx, credential);
            }
            if (credential != null) {
                DropboxClientFactory.init(credential);
                dropboxLoginInProgress = false;
                continueOperation();
            } else {
                Log.d(MoneyWise.TAG, "---Starting login to dropbox flow");
                dropboxLoginInProgress = true;
                String appKey = isMoneyWiseFree ? ctx.getString(R.string.DROPBOX_APP_KEY_MW_FREE) : ctx.getString(R.string.DROPBOX_APP_KEY_MWP);
                // Returns at once; nothing else runs until finishAuthentication is called.
                Auth.startOAuth2PKCE(ctx, appKey, DropboxClientFactory.buildDbxRequestConfig());
            }
        }
    }

    public boolean isDropboxLoginInProgress() {
        return dropboxLoginInProgress;
    }

    /**
     * Completes a login started by authenticate. On success it saves the credential, builds the
     * client and resumes the pending operation. On failure the pending operation is dropped and an
     * error dialog is shown, with the restore title whatever the operation.
     */
    public void finishAuthentication() {
        DbxCredential credential = Auth.getDbxCredential();
        if (credential != null) {
            SharedPreferencesManager.setDropBoxCredentials(ctx, credential);
            DropboxClientFactory.init(credential);
            continueOperation();
        } else {
            Util.showDialog(ctx, "DropBox authentication failed", R.string.restore_backup_title);
        }

        dropboxLoginInProgress = false;
    }

    /**
     * NONE, the value after a successful backup, starts nothing.
     */
    private void continueOperation() {
        switch (operationInProgress) {
            case BACKUP:
                new SaveBackupTask().execute();
                break;
            case LIST_FILES:
                new FindBackupsSortedByLastModifiedTask(listFilesWhenAuthenticatedCallback).execute();
                break;
            case RESTORE_BACKUP:
                new RestoreBackupTask().execute(fileToRestoreWhenAuthenticated);
                break;
            default:
                break;
        }
    }

    /**
     * getMetadata throws for a missing path, so any DbxException here is taken to mean the folder
     * is absent and creation is attempted. If creation fails, its exception reaches the calling
     * task.
     */
    private void verifyExistsBackupFolder() throws DbxException {
        boolean folderExists = false;
        try {
            if (DropboxClientFactory.getClient().files().getMetadata( getBackupFolder()) != null)
                folderExists = true;
        }
        catch (DbxException dx) {
            Log.i(MoneyWise.TAG, "Checking if DropBox folder exists -- it does not: " + getBackupFolder(), dx);
        }
        if (!folderExists) {
            Log.d("HN", "---creating folder: " + getBackupFolder());
            DropboxClientFactory.getClient().files().createFolderV2(getBackupFolder());
        }
    }

    /**
     * Handed from the background thread to onPostExecute; a null errorMessage means the upload
     * succeeded.
     */
    private static class SaveBackupResult {
        private boolean deletedAnOldFile;
        private String errorMessage;
    }

    private class SaveBackupTask extends AsyncTask<Integer, Integer, SaveBackupResult> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ctx, ctx.getString(R.string.backup_title), ctx.getString(R.string.saving_to).replaceAll("NAME", ctx.getString(R.string.dropbox)));
        }

        @Override
        protected SaveBackupResult doInBackground(Integer... ints) {
            SaveBackupResult result = new SaveBackupResult();

            File extDbFile =  ctx.getDatabasePath(DataBase.DATABASE_NAME);

            if (extDbFile.exists()) {
                FileInputStream fis = null;
                try {
                    verifyExistsBackupFolder();

                    fis = new FileInputStream(extDbFile);
                    // The file name comes from the base class. OVERWRITE replaces a backup that
                    // already has the same name instead of failing.
                    String newBackupName = getBackupFolder() + "/" + DropBoxBackupManager.super.createBackupName();
                    DropboxClientFactory.getClient().files().uploadBuilder(newBackupName)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(fis);
                    Log.i(MoneyWise.TAG, "File uploaded to DropBox: " + newBackupName);
                    operationInProgress = OperationEnum.NONE;
                } catch (DbxException e) {
                    Log.e(MoneyWise.TAG, "Something went wrong while uploading to DropBox.", e);
                    result.errorMessage = "ERROR: Something went wrong while uploading to DropBox: " + e.getMessage();
                } catch (IOException e) {
                    Log.e(MoneyWise.TAG, e.getMessage(), e);
                    result.errorMessage = "ERROR: Something went wrong while uploading to DropBox: " + e.getMessage();
                } finally {
                    if (fis != null)
                        try {fis.close();} catch (IOException ioe) {}
                }
                // Pruning runs even when the upload failed, but its outcome appears only in the
                // success message.
                result.deletedAnOldFile = deleteOldBackups();
            }
            else {
                result.errorMessage = "ERROR: Unable to find existing database!";
            }

            return result;
        }

        /**
         * Keeps the newest numBackupsToKeep files, going by client-modified date. A negative
         * setting keeps everything. Returns true if at least one file was deleted. Example: keep 3
         * with 5 files present; the set sorts newest first, and the loop deletes the last entry
         * twice, leaving 3.
         */
        private boolean deleteOldBackups() {
            boolean deletedFile = false;
            int numBackupsToKeep = Preferences.getNumberOfBackupsToKeep(ctx);
            if (numBackupsToKeep < 0) {
                return false;
            }
            try {
                ListFolderResult listFolderResult = DropboxClientFactory.getClient().files().listFolder(getBackupFolder());
                // The size check counts every entry in the folder, but only file entries go into
                // the set and can be deleted.
                if (listFolderResult.getEntries().size() > numBackupsToKeep) {
                    // Newest first, so the oldest backups are at the end of the set
                    SortedSet<Metadata> sortedFileSet = new TreeSet<>(new Comparator<Metadata>() {
                        @Override
                        public int compare(Metadata metadata1, Metadata metadata2) {
                            Date date1 = ((FileMetadata) metadata1).getClientModified();
                            Date date2 = ((FileMetadata) metadata2).getClientModified();
                            // same date: order by path, so that neither backup is dropped from the set
                            return date2.equals(date1) ? metadata1.getPathLower().compareTo(metadata2.getPathLower()) : date2.compareTo(date1);
                        } }
                    );
                    for (Metadata md : listFolderResult.getEntries()) {
                        if (md instanceof FileMetadata)
                            sortedFileSet.add(md);
                        else
                            Log.e(MoneyWise.TAG, "Error deleting backups: not instanceof FileMetadata!!!!");
                    }
                    // A DbxException thrown mid-loop stops further deletions; files already
                    // removed still count in the returned flag.
                    while (sortedFileSet.size() > numBackupsToKeep) {
                        Metadata fileToDelete = sortedFileSet.last();
                        DropboxClientFactory.getClient().files().deleteV2(fileToDelete.getPathLower());
                        sortedFileSet.remove(fileToDelete);
                        deletedFile = true;
                        Log.d(MoneyWise.TAG, "Deleted file from DropBox: " + fileToDelete.getPathLower());
                    }
                }
            }
            catch (DbxException e) {
                Log.e(MoneyWise.TAG, "Unable to delete file from DropBox", e);
            }

            return deletedFile;
        }

        @Override
        protected void onPostExecute(SaveBackupResult saveBackupResult) {
            // Runs on the UI thread. It closes the progress dialog and the caller's save dialog
            // before showing the outcome.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (saveBackupDialog != null && saveBackupDialog.isShowing())
                saveBackupDialog.dismiss();
            if (saveBackupResult.errorMessage == null) {
                String alertMsg = saveBackupResult.deletedAnOldFile ? " " + ctx.getString(R.string.one_file_deleted) : "";
                alertMsg = ctx.getString(R.string.backup_done_external).replace("NAME", "DropBox") + alertMsg;
                Util.showDialog(ctx, alertMsg, R.string.backup_title);
            }
            else {
                Util.showDialog(ctx, saveBackupResult.errorMessage, R.string.backup_title);
            }
        }
    }

    /**
     * fileNames is always set, and is an empty list when listing fails.
     */
    private static class FindBackupsResult {
        private String errorMessage;
        private List<String> fileNames;
    }

    private class FindBackupsSortedByLastModifiedTask extends AsyncTask<String, Integer, FindBackupsResult> {

        private OnReceivedFileNamesToShowListener callback;

        public FindBackupsSortedByLastModifiedTask (OnReceivedFileNamesToShowListener callback) {
            this.callback = callback;
        }

        @Override
        protected FindBackupsResult doInBackground(String... strings) {
            FindBackupsResult retVal = new FindBackupsResult();
            List<String> lstFileNames = new LinkedList<>();
            try {
                verifyExistsBackupFolder();

                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder( getBackupFolder());
                List<FileMetadata> backups = new LinkedList<>();
                for (Metadata md : result.getEntries()) {
                    String fileName = md.getName();
                    // Only files ending in .mdb or .db are offered; folders and other files are
                    // ignored.
                    if (md instanceof FileMetadata && (fileName.endsWith(".mdb") || fileName.endsWith(".db"))) {
                        backups.add((FileMetadata) md);
                    }
                }
                // newest first
                Collections.sort(backups, (md1, md2) -> md2.getClientModified().compareTo(md1.getClientModified()));
                for (FileMetadata md : backups) {
                    lstFileNames.add(md.getName());
                }
            }
            catch (DbxException dbxException) {
                Log.e(MoneyWise.TAG, "Error listing files from DropBox", dbxException);
                retVal.errorMessage = "ERROR: " + dbxException.getMessage();
            }

            retVal.fileNames = lstFileNames;
            return retVal;
        }

        @Override
        protected void onPostExecute(FindBackupsResult result) {
            // On error the dialog is shown and the callback still runs, receiving the empty list.
            if (result.errorMessage != null) {
                Util.showDialog(ctx, result.errorMessage, R.string.restore_backup_title);
            }

            callback.showFileNames( result.fileNames );
        }
    }

    private static class RestoreBackupResult {
        private String fileName;
        private String errorMessage;
    }

    private class RestoreBackupTask extends AsyncTask<String, Integer, RestoreBackupResult> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ctx, ctx.getString(R.string.restore_backup_title), ctx.getString(R.string.loading_from).replaceAll("NAME", ctx.getString(R.string.dropbox)));
        }

        @Override
        protected RestoreBackupResult doInBackground(String... fileNameToRestore) {
            RestoreBackupResult retVal = new RestoreBackupResult();
            retVal.fileName = fileNameToRestore[0];
            Metadata metadataToRestore = null;
            try {
                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder( getBackupFolder());
                for (Metadata md : result.getEntries()) {
                    if (md.getName().equals(fileNameToRestore[0])) {
                        metadataToRestore = md;
                    }
                }
            } catch (DbxException e) {
                Log.e(MoneyWise.TAG, "Error listing files in DropBox", e);
                retVal.errorMessage = "ERROR: " + e.getMessage();
                return retVal;
            }

            if (metadataToRestore == null) {
                Log.e(MoneyWise.TAG, "Error retrieving metadata for file in DropBox. metedata=null");
                retVal.errorMessage = "Error retrieving metadata for file in DropBox. Can't restore backup";
                return retVal;
            }

            File tmpFile = new File(FileUtil.tempDirectoryPath() + fileNameToRestore[0]);
            try (FileOutputStream outputStream = new FileOutputStream(tmpFile)) {
                DropboxClientFactory.getClient().files().download(metadataToRestore.getPathLower()).download(outputStream);
            } catch (IOException e) {
                Log.e(MoneyWise.TAG, "Error restoring file from DropBox: " + e.getMessage(), e);
                retVal.errorMessage = "Internal error: " + e.getMessage();
            } catch (DbxException e) {
                Log.e(MoneyWise.TAG, "Error restoring file from DropBox: " + e.getMessage(), e);
                retVal.errorMessage = "Internal error: " + e.getMessage();
            }
            // The base-class restore runs only if the download raised no error.
            if (retVal.errorMessage == null) {
                String err = DropBoxBackupManager.super.restoreBackup(ctx, tmpFile);
                if (err != null)
                    retVal.errorMessage = err;
            }


            return retVal;
        }

        @Override
        protected void onPostExecute(RestoreBackupResult result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (restoreBackupDialog != null && restoreBackupDialog.isShowing())
                restoreBackupDialog.dismiss();

            if (result.errorMessage != null) {
                Util.showDialog(ctx, result.errorMessage, R.string.restore_backup_title);
                return;
            }

            // After a successful restore the cached accounts and categories are reloaded before
            // the change is propagated, so screens read the restored data.
            AccountManager.refresh(ctx);
            CategoryManager.refresh(ctx);
            DropBoxBackupManager.super.propagateChange(ctx);
            Util.showDialog(ctx, ctx.getString(R.string.backup_restored_alert).replace("NAME", result.fileName), R.string.restore_backup_title);
        }
    }


}
