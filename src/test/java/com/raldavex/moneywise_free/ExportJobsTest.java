/*
 * Tests data export: each test saves transactions directly, opens the export dialog from the menu,
 * chooses a format and presses OK. It then reads the ACTION_SEND intent wrapped in the chooser
 * that was started. attachment() maps the shared content URI back to a file under the cache
 * folder, so Excel, CSV and HTML files can be parsed and compared with the database. The free app
 * limits HTML to 10 rows and blocks the filter and time options; after the purchase and a restart,
 * those apply.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.export.ExportDataDialog;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.Util;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;

/** J27: export data as Excel, CSV and HTML, sent as a mail attachment. */
public class ExportJobsTest extends AppTest {

    /** Twelve expenses "Item 1" (today, 1.00) to "Item 12" (eleven days ago, 12.00). */
    private void enterTwelve() {
        // Item i has amount -i and a date i - 1 days back: Item 1 is today at -1 and Item 12 is
        // eleven days ago at -12.
        for (int i = 1; i <= 12; i++) {
            enter("Item " + i, -i, true, i - 1);
        }
    }

    private void enter(String description, float amount, boolean expense, int daysAgo) {
        // daysAgo times a long literal is computed in long, so large day counts do not overflow.
        Date date = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        TransactionDO t = new TransactionDO(app, date, new CategoryKey(1, -1), description, amount, "USD", expense, (int) count("SELECT _id FROM accounts"), true, EntryTypeEnum.TRANSACTION, "");
        TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
    }

    /** Menu Export data (unless its dialog is open), the format's radio button, OK; returns the send intent. */
    private Intent export(int formatId) {
        // Reuses the export dialog if it is still open; otherwise opens it from the menu.
        if (!(latestDialog() instanceof ExportDataDialog) || !latestDialog().isShowing()) {
            menu(R.id.menu_export_data);
        }
        latestDialog().findViewById(formatId).performClick();
        latestDialog().findViewById(R.id.export_ok_btn).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT; its action is checked before
        // it is returned.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The attached file: FileProvider's "temp" path is the cache folder's temp/ (res/xml/file_paths.xml). */
    static File attachment(Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.moneywise_free.fileprovider", uri.getAuthority());
        // The URI path is taken as relative to the cache folder, which gives the file the app
        // wrote.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getPath());
    }

    private String text(Intent send) throws Exception {
        return new String(Files.readAllBytes(attachment(send).toPath()), "UTF-8");
    }

    @Test
    public void exportsExcelCsvAndHtmlMatchingTheTransactionsHtmlLimitedInTheFreeApp() throws Exception {
        start();
        enterTwelve();

        Intent excel = export(R.id.export_mail_excel);
        assertEquals("application/vnd.ms-excel", excel.getType());
        Sheet sheet = new HSSFWorkbook(new FileInputStream(attachment(excel))).getSheetAt(0);
        // 13 rows are the header plus twelve transactions.
        assertEquals(13, sheet.getPhysicalNumberOfRows());
        assertEquals("Description", sheet.getRow(0).getCell(3).getStringCellValue());
        for (int i = 1; i <= 12; i++) {
            Row row = sheet.getRow(i);
            // Rows come in Item 1 to 12 order, newest first. Column 0 holds the id as a number,
            // compared with the database id.
            assertEquals(count("SELECT _id FROM transactions WHERE expense = 'Item " + i + "'"), (long) row.getCell(0).getNumericCellValue());
            assertEquals("Item " + i, row.getCell(3).getStringCellValue());
            // Column 6 holds the amount as text in Util.format's format, not as a number.
            assertEquals(Util.format(-i), row.getCell(6).getStringCellValue());
        }

        Intent csv = export(R.id.export_mail_csv);
        assertTrue(csv.getType().startsWith("text/csv"));
        String[] lines = text(csv).split("\n");
        assertEquals(13, lines.length);
        assertTrue(lines[0].startsWith("id,Date,Category,Description,"));
        for (int i = 1; i <= 12; i++) {
            // A plain comma split is enough here, since these descriptions have no commas.
            String[] cells = lines[i].split(",");
            assertEquals(query("SELECT _id FROM transactions WHERE expense = 'Item " + i + "'"), cells[0]);
            // Text fields are written inside double quotes.
            assertEquals("\"Item " + i + "\"", cells[3]);
            assertEquals(Util.format(-i), cells[6]);
        }

        Intent html = export(R.id.export_mail_html);
        assertTrue(html.getType().startsWith("text/html"));
        String page = text(html);
        for (int i = 1; i <= 12; i++) {
            // Only Items 1 to 10, the ten newest, appear in the free app's HTML; 11 and 12 are
            // cut.
            assertEquals(i <= 10, page.contains(">Item " + i + "</td>"));
        }
        assertTrue(page.contains(app.getString(R.string.export_html_limitation).replace("NUMBER", "10")));
    }

    @Test
    public void csvQuotesATextHoldingQuotesAndTheDelimiter() throws Exception {
        start();
        enter("Tea \"green\", large", -3f, true, 0);
        String[] lines = text(export(R.id.export_mail_csv)).split("\n");
        // The embedded quotes are doubled and the whole field is quoted, so its comma does not
        // start a new cell.
        assertTrue(lines[1].contains(",\"Tea \"\"green\"\", large\","));
    }

    private static String limitationMessage() {
        // Reads the message of the newest dialog, the limitation notice shown after a blocked
        // option.
        return ((TextView) latestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void filterAndTimeRestrictionAreLimitedInTheFreeAppAndApplyWithThePurchase() throws Exception {
        start();
        enterTwelve();
        // An income and a 70-day-old expense, which the filter and the one-month restriction
        // should exclude.
        enter("Salary", 100f, false, 0);
        enter("Old", -5f, true, 70);
        Filter expensesOnly = new Filter();
        // The active filter leaves out income, so Salary drops once the filter applies.
        expensesOnly.income = false;
        FilterManager.setActiveFilter(app, expensesOnly);

        menu(R.id.menu_export_data);
        Dialog dialog = latestDialog();
        CheckBox useFilter = dialog.findViewById(R.id.export_use_filter);
        useFilter.performClick();
        // In the free app the box reverts to unchecked and a limitation dialog explains why.
        assertFalse(useFilter.isChecked());
        assertEquals(app.getString(R.string.export_filter_limitation), limitationMessage());
        CheckBox timeRestriction = dialog.findViewById(R.id.use_time_restriction);
        timeRestriction.performClick();
        assertFalse(timeRestriction.isChecked());
        assertEquals(app.getString(R.string.limitation_function_blocked).replace("FUNCTIONNAME", app.getString(R.string.use_time_restriction)), limitationMessage());

        // With the purchase, at the next start: the filter and one month back apply, and HTML holds all rows.
        controller.pause().stop().destroy();
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        start();
        menu(R.id.menu_export_data);
        dialog = latestDialog();
        dialog.findViewById(R.id.export_use_filter).performClick();
        dialog.findViewById(R.id.use_time_restriction).performClick();
        Spinner period = dialog.findViewById(R.id.time_restriction_spinner);
        assertEquals(View.VISIBLE, period.getVisibility());
        // Position 2 is "one month back", as the next assertion checks.
        period.setSelection(2);
        assertEquals(app.getString(R.string.one_month_back), period.getSelectedItem());
        String page = text(export(R.id.export_mail_html));
        for (int i = 1; i <= 12; i++) {
            assertTrue(page.contains(">Item " + i + "</td>"));
        }
        // Salary is cut by the filter and Old, 70 days back, by the one-month restriction, while
        // Item 12 at eleven days stays.
        assertFalse(page.contains(">Salary</td>") || page.contains(">Old</td>"));
        // With the purchase, the HTML carries no 10-row notice.
        assertFalse(page.contains(app.getString(R.string.export_html_limitation).replace("NUMBER", "10")));
    }
}
