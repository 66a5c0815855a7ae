package com.raldavex.moneywise_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raldavex.moneywise_free.backup.RestoreBackupDialog;
import com.raldavex.moneywise_free.backup.SelectBackupFromFileBrowserActivity;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.DataBase;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** J23-J26: local backup, restore from the list or a file browser, mail a backup. */
public class BackupJobsTest extends AppTest {

    private void enter(String description, float amount) {
        int accountId = (int) count("SELECT _id FROM accounts");
        TransactionDO t = new TransactionDO(app, new Date(), new CategoryKey(1, -1), description, amount, "USD", true, accountId, true, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
    }

    /** Save backup, local: the backup controller runs the backup after a short delay. */
    private void saveLocalBackup() {
        menu(R.id.menu_save_backup);
        latestDialog().findViewById(R.id.save_local_backup).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static File[] backups() {
        return new File(FileUtil.backupDirectoryPath(org.robolectric.RuntimeEnvironment.getApplication())).listFiles();
    }

    /** An older backup file, i days old. */
    private static File oldBackup(File dir, int i) throws Exception {
        File f = new File(dir, "backup old " + i + ".mdb");
        Files.write(f.toPath(), new byte[] {1});
        f.setLastModified(System.currentTimeMillis() - i * 86400000L);
        return f;
    }

    private static String queryFile(File db, String sql) {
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
        File dir = new File(FileUtil.backupDirectoryPath(app));
        for (int i = 1; i <= 3; i++) {
            oldBackup(dir, i);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number_of_backups_to_keep", "3").commit();

        saveLocalBackup();

        List<String> names = new ArrayList<>();
        File backup = null;
        for (File f : backups()) {
            names.add(f.getName());
            if (!f.getName().startsWith("backup old")) {
                backup = f;
            }
        }
        assertEquals(3, names.size());
        assertTrue(names.contains("backup old 1.mdb") && names.contains("backup old 2.mdb"));
        assertNotNull(backup);
        assertEquals("Lunch", queryFile(backup, "SELECT expense FROM transactions"));
    }

    @Test
    public void restoresThePickedBackupNewestFirstAndReloadsTheTabs() throws Exception {
        start();
        oldBackup(new File(FileUtil.backupDirectoryPath(app)), 2);
        enter("Before", -10f);
        saveLocalBackup();
        enter("After", -20f);

        menu(R.id.menu_restore_backup);
        RestoreBackupDialog dialog = (RestoreBackupDialog) latestDialog();
        LinearLayout list = dialog.findViewById(R.id.backups_list_01);
        assertEquals(2, list.getChildCount());
        RadioButton newest = (RadioButton) ((LinearLayout) list.getChildAt(0)).getChildAt(0);
        assertTrue(newest.getText().toString().startsWith("backup 2"));
        assertEquals("backup old 2.mdb", ((RadioButton) ((LinearLayout) list.getChildAt(1)).getChildAt(0)).getText());
        newest.performClick();
        dialog.findViewById(R.id.ok_btn).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Before'"));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE expense = 'After'"));
        TextView total = AccountsFragment.instance.getView().findViewById(R.id.total_balance);
        assertEquals(CurrencyUtil.formatAmount(app, -10f, Preferences.getCurrency(app)), total.getText().toString());
    }

    @Test
    public void restoresTheBackupPickedInAFileBrowser() throws Exception {
        start();
        enter("Before", -10f);
        saveLocalBackup();
        byte[] picked = Files.readAllBytes(backups()[0].toPath());
        enter("After", -20f);

        menu(R.id.menu_restore_backup);
        latestDialog().findViewById(R.id.select_from_file_browser).performClick();
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(SelectBackupFromFileBrowserActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SelectBackupFromFileBrowserActivity> browser = Robolectric.buildActivity(SelectBackupFromFileBrowserActivity.class, started).setup();
        Intent request = shadowOf(browser.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/my%20backup.mdb");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(picked));
        shadowOf(browser.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Before'"));
        assertEquals(0, count("SELECT COUNT(*) FROM transactions WHERE expense = 'After'"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().contains("my backup.mdb"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void mailsABackupThroughTheFileProvider() throws Exception {
        start();
        enter("Lunch", -10f);

        menu(R.id.menu_save_backup);
        latestDialog().findViewById(R.id.export_backup).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Lunch", queryFile(ExportJobsTest.attachment(send), "SELECT expense FROM transactions"));
    }

    @Test
    public void refusesToRestoreAFileThatIsNoDatabaseAndKeepsTheLiveOne() throws Exception {
        start();
        enter("Lunch", -10f);
        Files.write(new File(FileUtil.backupDirectoryPath(app), "backup broken.mdb").toPath(), "no database here, just text".getBytes());

        menu(R.id.menu_restore_backup);
        RestoreBackupDialog dialog = (RestoreBackupDialog) latestDialog();
        ((LinearLayout) ((LinearLayout) dialog.findViewById(R.id.backups_list_01)).getChildAt(0)).getChildAt(0).performClick();
        dialog.findViewById(R.id.ok_btn).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(1, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Lunch'"));
        assertEquals("The backup could not be restored. Aborting!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
