/*
 * Drives the Settings screen end to end: each test starts the app through the inherited start(),
 * opens the Preferences activity from the options menu, taps or chooses preferences by key, and
 * leaves with closeSettings(). It then checks the main screens, the database or the next start.
 * The settings field holds the Preferences controller between openSettings() and closeSettings().
 * Meanwhile the inherited controller keeps the main activity paused and stopped, as Android does
 * for an activity in the background. PIN prompts are told apart by identity: pinDialog() returns
 * the newest PasswordDialog shown, so a test detects a new prompt by comparing it with one
 * recorded earlier.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.password.PasswordDialog;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** J29 settings and J2 PIN: preferences picked in Settings (options menu) change what the app shows. */
public class SettingsJobsTest extends AppTest {

    /**
     * Controller of the Settings activity opened last; openSettings() sets it and closeSettings()
     * destroys it, so Settings must be open before click() or choose() is called.
     */
    private ActivityController<Preferences> settings;

    @Test
    public void pinSetInSettingsBlocksTheNextStartUntilTheRightPinIsEntered() {
        start();
        openSettings();
        click("use_pin_protection");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click("pin");
        // The PIN is typed twice, as entry and then as confirmation; the next test shows that both
        // must match before anything is stored.
        type("1234");
        type("1234");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        // Lets the dialogs settle so that the newest dialog is the one carrying the password-set
        // message.
        idle();
        assertEquals(app.getString(R.string.password_was_set), message());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Recorded so later checks can tell whether a new PIN dialog appeared; the same object
        // means no new prompt was shown.
        Dialog lastInSettings = pinDialog();
        closeSettings();
        assertTrue("coming back from Settings asks no PIN", pinDialog() == lastInSettings && !lastInSettings.isShowing());

        // Destroying the activity and calling start() again stands for the next launch of the app,
        // which the saved PIN must guard.
        controller.pause().stop().destroy();
        start();
        Dialog pin = pinDialog();
        // The lock prompt must be a new dialog that is on screen and not cancelable, so Back
        // cannot skip it.
        assertTrue(pin != lastInSettings && pin.isShowing() && !shadowOf(pin).isCancelable());
        // A wrong PIN replaces the prompt with a new dialog titled with the retry text instead of
        // reusing the first one.
        type("9999");
        Dialog retry = pinDialog();
        assertTrue(retry != pin && retry.isShowing());
        assertEquals(app.getString(R.string.enter_pin_retry), shadowOf(retry).getTitle().toString());
        type("1234");
        // The right PIN closes the retry dialog and opens no further one, so pinDialog() still
        // returns that same dialog.
        assertTrue(pinDialog() == retry && !retry.isShowing());
    }

    @Test
    public void pinIsNotSetWhenTheConfirmationDiffersAndTurningProtectionOffClearsIt() {
        start();
        openSettings();
        click("use_pin_protection");
        click("pin");
        type("1234");
        // 1234 followed by 4321 gives the different-PINs error and stores nothing, so getPIN stays
        // null.
        type("4321");
        assertEquals(app.getString(R.string.error_different_pins), message());
        assertEquals(null, Preferences.getPIN(app));

        click("pin");
        type("1234");
        type("1234");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1234", Preferences.getPIN(app));
        // Two taps toggle the protection preference twice; the next assertion requires the stored
        // PIN to be gone after them.
        click("use_pin_protection");
        click("use_pin_protection");
        assertEquals(null, Preferences.getPIN(app));
        Dialog lastInSettings = pinDialog();
        closeSettings();
        controller.pause().stop().destroy();
        start();
        // The fresh start shows no new PasswordDialog, so a cleared PIN asks for nothing.
        assertTrue("no PIN asked", pinDialog() == lastInSettings);
    }

    @Test
    public void dateFormatCurrencyAndDecimalsChangeWhatTheScreensShow() {
        start();
        save(new Date(), "Lunch", -12.34f, true);
        openSettings();
        // The default date format and default currency preferences are tapped before their manual
        // entries are chosen; the assertions below require the manual values to take effect.
        click("default_dateformat");
        choose("manual_dateformat", "yyyy-MM-dd");
        click("default_currency");
        choose("manual_currency", "EUR");
        choose("number_of_decimals", "0");
        closeSettings();

        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(R.id.edit_date));
        // With zero decimals, the hint of the amount field is a bare 0.
        assertEquals("0", ((TextView) app.findViewById(R.id.edit_amount)).getHint().toString());
        app.switchTab(4);
        // Tab 4 is Accounts; the -12.34 expense is shown in euros with no decimals, which gives
        // -€12.
        assertEquals("-\u20ac12", text(R.id.total_balance));
    }

    @Test
    public void firstDayOfTheWeekRegroupsTheWeeksOfTransactions() {
        start();
        Calendar cal = Calendar.getInstance();
        // 9 and 10 March 2024 are a Saturday and the Sunday after it, so only the first week day
        // decides whether they share a week.
        cal.set(2024, Calendar.MARCH, 9, 12, 0); // a Saturday
        save(cal.getTime(), "Saturday", -1f, true);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        save(cal.getTime(), "Sunday", -1f, true);
        String weeks = "SELECT COUNT(DISTINCT week) FROM transactions";

        openSettings();
        // With Sunday first, the Sunday opens a new week and the rows hold two distinct week
        // values. With Monday first, both days lie in the week that starts on 4 March, which gives
        // one. The stored rows are regrouped while Settings is still open.
        choose("first_week_day", app.getString(R.string.sunday));
        assertEquals(2, count(weeks));
        choose("first_week_day", app.getString(R.string.monday));
        assertEquals(1, count(weeks));
    }

    @Test
    public void clearedColourBlindCompactAndEndOfMonthSettingsChangeTheRowsShown() {
        start();
        // Saved as not cleared, so before any change the row shows the pending label and an amount
        // without a sign.
        save(new Date(), "Lunch", -12.34f, false);
        app.switchTab(1);
        View row = listRow();
        assertEquals(app.getString(R.string.pending), ((TextView) row.findViewById(R.id.cleared)).getText().toString());
        assertEquals("$12.34", ((TextView) row.findViewById(R.id.amount)).getText().toString());

        openSettings();
        // These three taps are checked only by their combined effect below: the pending balance
        // row and the cleared checkbox are hidden, the label reads expense and the amount carries
        // its sign.
        click("cleared_enabled");
        click("color_blind_mode");
        click("end_of_month_balance_enabled");
        closeSettings();
        assertEquals(View.GONE, app.findViewById(R.id.total_pending_balance_row).getVisibility());
        app.switchTab(1);
        row = listRow();
        assertEquals(app.getString(R.string.expense), ((TextView) row.findViewById(R.id.cleared)).getText().toString());
        assertEquals("-$12.34", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        assertEquals(View.GONE, app.findViewById(R.id.cleared_chb).getVisibility());

        openSettings();
        // The compact layout still shows the date in the current date format, together with the
        // description.
        click("use_compact_list_layout");
        closeSettings();
        app.switchTab(1);
        row = listRow();
        assertEquals(Preferences.dateFormat(app).format(new Date()), ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("Lunch", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void csvDelimiterIsUsedInTheCsvExport() throws Exception {
        start();
        save(new Date(), "Lunch", -12.34f, true);
        openSettings();
        // With the semicolon as separator, the export must contain "Lunch;" and no "Lunch,".
        choose("csv_delimiter", app.getString(R.string.semicolon));
        closeSettings();

        menu(R.id.menu_export_data);
        // Picks the mail CSV option and confirms it; the app then starts a chooser that wraps an
        // ACTION_SEND intent.
        latestDialog().findViewById(R.id.export_mail_csv).performClick();
        latestDialog().findViewById(R.id.export_ok_btn).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Takes the first file in the temp directory as the export, so that directory must hold
        // only this file.
        File csv = new File(FileUtil.tempDirectoryPath()).listFiles()[0];
        String content = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(content, content.contains("Lunch;") && !content.contains("Lunch,"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void themeAndLanguageApplyAtTheNextStart() {
        start();
        // The de-rDE qualifiers run the app in German for Germany, so the date field starts in the
        // German short format.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(new Date()), text(R.id.edit_date));
        openSettings();
        choose("ui_theme", app.getString(R.string.dark_theme));
        choose("language", "English");
        // The language summary switches to the must-restart message at once, because the choice
        // applies only at the next start.
        assertEquals(app.getString(R.string.must_restart_the_app_message), settings.get().findPreference("language").getSummary());
        closeSettings();

        controller.pause().stop().destroy();
        start();
        save(new Date(), "Lunch", -1f, true);
        app.switchTab(1);
        // The dark theme shows in the odd-row background, which must be built from the dark
        // drawable.
        assertEquals(R.drawable.list_row_odd_dark, shadowOf(listRow().getBackground()).getCreatedFromResId());
        // The language is now English while the country stays Germany, so the date uses the en-DE
        // short format.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, new Locale("en", "DE")).format(new Date()), text(R.id.edit_date));
    }

    private void save(Date date, String description, float amount, boolean cleared) {
        // Reads the id of the only account, so this helper works only while a single account
        // exists.
        int accountId = (int) count("SELECT _id FROM accounts");
        // The sign of the amount sets the expense flag, so -12.34 is saved as an expense; the
        // category key (1, -1) and the currency USD are fixed.
        TransactionManager.saveTransaction(app, new TransactionDO(app, date, new CategoryKey(1, -1), description, amount, "USD", amount < 0, accountId, cleared, EntryTypeEnum.TRANSACTION, ""), new HashSet<Integer>());
    }

    private String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** The view of the first transaction row in the List tab. */
    private View listRow() {
        // getView with no view to reuse builds a fresh row on each call; adapter items without an
        // amount view are skipped.
        ListView list = app.findViewById(R.id.transactions_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.amount) != null) {
                return row;
            }
        }
        throw new AssertionError("no transaction row");
    }

    /** Picks Settings in the options menu and starts the activity it asks for, MoneyWise going to the background. */
    private Preferences openSettings() {
        menu(R.id.menu_settings);
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is taken here and built as an activity of its own.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // MoneyWise is paused and stopped before Settings is set up, the order Android follows
        // when another activity covers it.
        controller.pause().stop();
        settings = Robolectric.buildActivity(Preferences.class, intent).setup();
        idle();
        return settings.get();
    }

    /** Leaves Settings with Back: MoneyWise comes to the front again and its screens catch up. */
    private void closeSettings() {
        // Settings goes away before MoneyWise restarts and resumes. Idling the main looper for two
        // seconds then runs work posted with delays, so the screens show the new settings before
        // the assertions.
        settings.pause().stop().destroy();
        controller.restart().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Taps the preference with this key in the Settings list. */
    private void click(String key) {
        ListView list = settings.get().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only Preference items whose key matches are tapped; a key that is not in the list
            // ends in an AssertionError.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks an entry of a list preference. */
    private void choose(String key, String entry) {
        click(key);
        // List preferences open a framework AlertDialog rather than the AppCompat one, which is
        // why the cast uses android.app.AlertDialog.
        android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared as text, so the entry must be the label as shown, for example the
            // localized Sunday string.
            if (entry.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + key);
    }

    /** Types digits on the keypad of the PIN dialog on top. */
    private static void type(String digits) {
        Dialog dialog = pinDialog();
        // keys[c - '0'] maps a digit to its key, so '7' gives index 7 and keypad_7; only the
        // characters 0 to 9 may be passed.
        int[] keys = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4, R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};
        for (char c : digits.toCharArray()) {
            // Every digit goes to the dialog found before typing began, and idle runs only once,
            // after the last digit.
            dialog.findViewById(keys[c - '0']).performClick();
        }
        idle();
    }

    private static String message() {
        // Text of the message view in the newest dialog.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The PIN dialog shown last. */
    private static Dialog pinDialog() {
        // Scans the shown dialogs from the newest backwards and returns null when no
        // PasswordDialog has been shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof PasswordDialog) {
                return shown.get(i);
            }
        }
        return null;
    }
}
