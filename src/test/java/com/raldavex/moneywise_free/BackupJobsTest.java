/*
 * Drives the backup jobs end to end through the options menu and its dialogs: saving a local
 * backup, restoring one from the backup list or from a document picked in a file browser, sending
 * one by mail, and refusing a file that is no database. Helpers seed transactions through
 * TransactionManager, plant files with chosen modification times in the backup folder, and read
 * either the live database or a backup file directly with SQL. Saving and restoring run on a
 * delay, so both helpers advance the main looper by a second before the test looks at files or
 * rows.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raldavex.moneywise_free.backup.SelectBackupFromFileBrowserActivity;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/** J23-J26: local backup, restore from the list or a file browser, mail a backup. */
public class BackupJobsTest extends AppTest {

    /**
     * Saves the transaction on the account whose _id comes first in the query, which is the only
     * account in a fresh database.
     */
    private void enter(String description, float amount) {
        int accountId = (int) count("SELECT _id FROM accounts");
        TransactionDO t = new TransactionDO(app, new Date(), new CategoryKey(1, -1), description, amount, "USD", true, accountId, true, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
    }

    /** Save backup, local: the backup controller runs the backup after a short delay. */
    private void saveLocalBackup() {
        menu(R.id.menu_save_backup);
        latestDialog().findViewById(R.id.save_local_backup).performClick();
        // Advances the main looper's clock by one second so the delayed backup has run before the
        // caller lists or reads the backup folder.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A backup file in the backup folder, modified the given days ago. */
    private File backupFile(String name, int daysAgo, String content) throws Exception {
        File f = new File(FileUtil.backupDirectoryPath(app), name);
        Files.write(f.toPath(), content.getBytes());
        // The L suffix keeps the product in long arithmetic, so 3 days is 259200000 ms; the ages
        // decide which planted files count as oldest.
        f.setLastModified(System.currentTimeMillis() - daysAgo * 86400000L);
        return f;
    }

    /** The row'th entry of the Restore backup dialog's list. */
    private static RadioButton listed(int row) {
        LinearLayout list = latestDialog().findViewById(R.id.backups_list_01);
        // Each list row is a LinearLayout whose first child is the RadioButton showing the
        // backup's file name.
        return (RadioButton) ((LinearLayout) list.getChildAt(row)).getChildAt(0);
    }

    /** Picks a listed backup, OK, and confirms; the restore runs after a short delay. */
    private void restore(RadioButton listed) {
        listed.performClick();
        latestDialog().findViewById(R.id.ok_btn).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is an AppCompat AlertDialog; after its positive button, one second of
        // looper time lets the delayed restore finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String queryFile(File db, String sql) {
        // Opens the backup file read-only on its own, so its rows can be checked without going
        // through the app's database; it returns the first column of the first row, or null.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = d.rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        d.close();
        return value;
    }

    @Test
    public void savesLocalBackupOfTheDatabaseAndRemovesTheOldestBeyondTheKeptNumber() throws Exception {
        start();
        enter("Lunch", -10f);
        // Three planted backups aged 1, 2 and 3 days; with three kept, the new backup should push
        // out only the 3-day-old one.
        for (int i = 1; i <= 3; i++) {
            backupFile("backup old " + i + ".mdb", i, "old");
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number_of_backups_to_keep", "3").commit();

        saveLocalBackup();

        // The TreeSet sorts the names, and the dated name sorts before any 'backup old ...' name
        // because a digit precedes 'o'; so first is the new backup and last is 'backup old 2.mdb'.
        TreeSet<String> names = new TreeSet<>();
        for (File f : new File(FileUtil.backupDirectoryPath(app)).listFiles()) {
            names.add(f.getName());
        }
        assertEquals(3, names.size());
        assertEquals("backup old 2.mdb", names.last());
        assertTrue(names.first().matches("backup \\d{4}-\\d\\d-\\d\\d \\d{6}\\.mdb") && names.contains("backup old 1.mdb"));
        // The new file is a copy of the live database, holding the single Lunch row.
        assertEquals("Lunch", queryFile(new File(FileUtil.backupDirectoryPath(app), names.first()), "SELECT expense FROM transactions"));
    }

    @Test
    public void restoresThePickedBackupNewestFirstAndReloadsTheTabs() throws Exception {
        start();
        backupFile("backup old.mdb", 2, "old");
        enter("Before", -10f);
        // The saved backup holds Before only; After is entered later and must vanish on restore.
        saveLocalBackup();
        enter("After", -20f);

        menu(R.id.menu_restore_backup);
        assertEquals(2, ((LinearLayout) latestDialog().findViewById(R.id.backups_list_01)).getChildCount());
        // Newest first: the backup just saved is row 0 and the two-day-old file is row 1.
        assertEquals("backup old.mdb", listed(1).getText());
        restore(listed(0));

        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Before'"));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE expense = 'After'"));
        // The Accounts tab's total is reloaded to the restored balance of -10.
        TextView total = AccountsFragment.instance.getView().findViewById(R.id.total_balance);
        assertEquals(CurrencyUtil.formatAmount(app, -10f, Preferences.getCurrency(app)), total.getText().toString());
    }

    @Test
    public void restoresTheBackupPickedInAFileBrowser() throws Exception {
        start();
        enter("Before", -10f);
        saveLocalBackup();
        // Bytes of the backup just saved, served later as the picked document's content.
        byte[] picked = Files.readAllBytes(new File(FileUtil.backupDirectoryPath(app)).listFiles()[0].toPath());
        enter("After", -20f);

        menu(R.id.menu_restore_backup);
        latestDialog().findViewById(R.id.select_from_file_browser).performClick();
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(SelectBackupFromFileBrowserActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SelectBackupFromFileBrowserActivity> browser = Robolectric.buildActivity(SelectBackupFromFileBrowserActivity.class, started).setup();
        Intent request = shadowOf(browser.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The %20 in the document URI must come back decoded as a space in the confirmation
        // message.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/my%20backup.mdb");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picked));
        // Delivers the picker's result to the browser activity, which restores from the stream
        // registered for the URI.
        shadowOf(browser.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Before'"));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE expense = 'After'"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().contains("my backup.mdb"));
        // Confirming the success dialog finishes the browser activity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void mailsABackupThroughTheFileProvider() throws Exception {
        start();
        enter("Lunch", -10f);

        menu(R.id.menu_save_backup);
        // Exporting starts a chooser that wraps an ACTION_SEND intent carrying the backup as its
        // attachment.
        latestDialog().findViewById(R.id.export_backup).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Reads the attachment as a database to show that it is a backup holding Lunch.
        assertEquals("Lunch", queryFile(ExportJobsTest.attachment(send), "SELECT expense FROM transactions"));
    }

    @Test
    public void refusesToRestoreAFileThatIsNoDatabaseAndKeepsTheLiveOne() throws Exception {
        start();
        enter("Lunch", -10f);
        // A text file aged 0 days is the newest and only listed entry.
        backupFile("backup broken.mdb", 0, "no database here, just text");

        menu(R.id.menu_restore_backup);
        restore(listed(0));

        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Lunch'"));
        // The live database keeps its Lunch row and the error dialog reports the abort.
        assertEquals("The backup could not be restored. Aborting!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
