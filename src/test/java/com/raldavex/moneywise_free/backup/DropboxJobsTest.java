/*
 * Robolectric tests of Dropbox backup, the Dropbox tab of Restore backup, and unlinking, with the
 * Dropbox SDK's requests answered by LocalDropboxServer from a temporary folder. Before each test,
 * system properties name that server and its folder, the client cached in DropboxClientFactory is
 * cleared by reflection, and AsyncTasks run inline. A credential is stored together with settings
 * choosing Dropbox and keeping two backups, and After removes the properties again. The server
 * keeps the Dropbox folder /backups as the plain directory files/backups, so tests seed and
 * inspect backups directly as files.
 */
package com.raldavex.moneywise_free.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.server.LocalDropboxServer;
import com.raldavex.moneywise_free.AppTest;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J28: Dropbox backup, list, restore and unlink, against the Dropbox server stand-in (stubs/com/dropbox/server). */
public class DropboxJobsTest extends AppTest {

    /**
     * The access token stored as the credential. The unlink test later checks that the server
     * refuses it.
     */
    private static final String TOKEN = "token-from-sign-in";

    /**
     * A new folder for each test, so each server starts with no files and no revoked tokens.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    /**
     * The server-side directory for the Dropbox path /backups, because the server stores every
     * path under files.
     */
    private File backups;

    @Before
    public void signedInToDropbox() throws Exception {
        System.setProperty("moneywise.dropbox.requestor", LocalDropboxServer.class.getName());
        System.setProperty("dropbox.server.folder", server.getRoot().getPath());
        backups = new File(server.getRoot(), "files/backups");
        // A new process has no Dropbox client yet
        java.lang.reflect.Field client = DropboxClientFactory.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        // The background tasks run as soon as they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        android.content.Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.setDropBoxCredentials(ctx, new DbxCredential(TOKEN));
        // The keep count is stored as the string "2". With two backups kept, the first test
        // expects one deletion out of three files.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("external_storage", "Dropbox").putString("number_of_backups_to_keep", "2").commit();
    }

    @After
    public void signedOut() {
        // Clearing the properties keeps later tests in the same JVM from reaching this test's
        // folder.
        System.clearProperty("moneywise.dropbox.requestor");
        System.clearProperty("dropbox.server.folder");
    }

    /**
     * Backups dated 2020 and 2021 by last-modified time, plus one new upload, make three. Keeping
     * two deletes only the 2020 file, which matches the single deletion named in the message.
     */
    @Test
    public void backupIsUploadedAndTheOldestBeyondTheKeptNumberDeleted() throws Exception {
        oldBackup("backup 2020-01-01 100000.mdb", 2020);
        File older = oldBackup("backup 2021-01-01 100000.mdb", 2021);
        start();

        menu(R.id.menu_save_backup);
        latestDialog().findViewById(R.id.save_external_backup).performClick();
        // Advances the looper by the controller's wait before it manages old backups, so the
        // deletion has run when the folder is read.
        ShadowLooper.idleMainLooper(BackupController.TIME_TO_SLEEP_BEFORE_BACKUP_MANAGEMENT, TimeUnit.MILLISECONDS);

        String[] names = backups.list();
        // After sorting, the test expects the kept 2021 file first and the new upload second.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertEquals(older.getName(), names[0]);
        // The uploaded file must match the local database byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath(DataBase.DATABASE_NAME).toPath()),
                Files.readAllBytes(new File(backups, names[1]).toPath()));
        assertEquals("Backup saved to DropBox. One old backup was deleted.", message(latestDialog()));
    }

    /**
     * The 2021 backup is a copy of the database taken after "Saved" was stored. "Later" is saved
     * afterwards, so restoring that copy brings back "Saved" and drops "Later".
     */
    @Test
    public void dropboxTabListsTheBackupsAndRestoringOneReplacesTheDatabase() throws Exception {
        start();
        save("Saved");
        backups.mkdirs();
        Files.copy(app.getDatabasePath(DataBase.DATABASE_NAME).toPath(), new File(backups, "backup 2021-01-01 100000.mdb").toPath());
        oldBackup("backup 2020-01-01 100000.mdb", 2020);
        // notes.txt is not a backup and must not appear in the list.
        Files.write(new File(backups, "notes.txt").toPath(), "not a backup".getBytes());
        save("Later");

        Dialog dialog = openDropboxTabOfRestoreBackup();
        ViewGroup list = dialog.findViewById(R.id.backups_list_02);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        // Only the two backups are listed, the 2021 one first. notes.txt is left out.
        assertEquals(Arrays.asList("backup 2021-01-01 100000.mdb", "backup 2020-01-01 100000.mdb"), shown);

        restoreFirst(dialog);

        assertEquals("The backup backup 2021-01-01 100000.mdb was restored.", message(latestDialog()));
        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Saved'"));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Later'"));
    }

    /**
     * Unlinking must both forget the local credential and revoke the token on the server.
     */
    @Test
    public void choosingNoExternalStorageRevokesTheTokenAndClearsTheCredential() throws Exception {
        start();
        // Dropbox is in use in this process: its tab of Restore backup lists the backups
        openDropboxTabOfRestoreBackup().dismiss();

        menu(R.id.menu_settings);
        // Robolectric does not launch started activities, so the settings screen is built from the
        // started intent.
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = settings.getListView();
        // Finds the external_storage preference's row by identity in the list adapter and clicks
        // it, which opens its choice dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference("external_storage"))
                list.performItemClick(null, i, i);
        // The first choice is taken to be no external storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The list dialog posts its own dismiss (which reports the choice) to its window, where Robolectric does not run it
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();

        assertNull(SharedPreferencesManager.getDropBoxCredentials(app));
        try {
            // A new client using the old token must be refused. This shows the token was revoked
            // on the server, not only dropped from preferences.
            new DbxClientV2(DropboxClientFactory.buildDbxRequestConfig(), TOKEN).files().listFolder("");
            fail("the token still works");
        } catch (InvalidAccessTokenException expected) {
        }
    }

    /**
     * Tab 1 of the Restore backup dialog is the Dropbox one. Idling lets its listing arrive before
     * the dialog is returned.
     */
    private Dialog openDropboxTabOfRestoreBackup() {
        menu(R.id.menu_restore_backup);
        ((TabHost) latestDialog().findViewById(R.id.save_backup_tabhost)).setCurrentTab(1);
        idle();
        return latestDialog();
    }

    /** Picks the first backup of the list, OK, and confirms. */
    private void restoreFirst(Dialog dialog) {
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.backups_list_02)).getChildAt(0)).getChildAt(0).performClick();
        dialog.findViewById(R.id.ok_btn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the restore. The extra looper time covers the controller's wait before it
        // reports the result.
        idle();
        ShadowLooper.idleMainLooper(BackupController.TIME_TO_SLEEP_BEFORE_BACKUP_MANAGEMENT, TimeUnit.MILLISECONDS);
    }

    /**
     * The bytes written are not a real database. The last-modified time is set to 1 January of the
     * given year, in the local time zone, so the file looks that old to any age-based logic.
     */
    private File oldBackup(String name, int year) throws Exception {
        backups.mkdirs();
        File file = new File(backups, name);
        Files.write(file.toPath(), ("database of " + year).getBytes());
        file.setLastModified(new GregorianCalendar(year, 0, 1).getTimeInMillis());
        return file;
    }

    private void save(String description) {
        // Reads the single value of the query through count; here that value is an account id, not
        // a count.
        int accountId = (int) count("SELECT _id FROM accounts");
        // Saves a transaction of -10 with the given description, so a restore can be checked
        // through the expense column.
        TransactionManager.saveTransaction(app, new TransactionDO(app, new Date(), new CategoryKey(1, -1), description, -10f,
                "USD", true, accountId, true, EntryTypeEnum.TRANSACTION, ""), new HashSet<Integer>());
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message view of an alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
