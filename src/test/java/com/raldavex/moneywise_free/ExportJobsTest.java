package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.raldavex.moneywise_free.categories.CategoryKey;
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
        int accountId = (int) count("SELECT _id FROM accounts");
        for (int i = 1; i <= 12; i++) {
            Date date = new Date(System.currentTimeMillis() - (i - 1) * 86400000L);
            TransactionDO t = new TransactionDO(app, date, new CategoryKey(1, -1), "Item " + i, -i, "USD", true, accountId, true, EntryTypeEnum.TRANSACTION, "");
            TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
        }
    }

    /** Menu Export data, the format's radio button, OK; returns the send intent. */
    private Intent export(int formatId) {
        menu(R.id.menu_export_data);
        latestDialog().findViewById(formatId).performClick();
        latestDialog().findViewById(R.id.export_ok_btn).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The attached file: FileProvider's "temp" path is the cache folder's temp/ (res/xml/file_paths.xml). */
    static File attachment(Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.moneywise_free.fileprovider", uri.getAuthority());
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
        assertEquals(13, sheet.getPhysicalNumberOfRows());
        assertEquals("Description", sheet.getRow(0).getCell(3).getStringCellValue());
        for (int i = 1; i <= 12; i++) {
            Row row = sheet.getRow(i);
            assertEquals(count("SELECT _id FROM transactions WHERE expense = 'Item " + i + "'"), (long) row.getCell(0).getNumericCellValue());
            assertEquals("Item " + i, row.getCell(3).getStringCellValue());
            assertEquals(Util.format(-i), row.getCell(6).getStringCellValue());
        }

        Intent csv = export(R.id.export_mail_csv);
        assertTrue(csv.getType().startsWith("text/csv"));
        String[] lines = text(csv).split("\n");
        assertEquals(13, lines.length);
        assertTrue(lines[0].startsWith("id,Date,Category,Description,"));
        for (int i = 1; i <= 12; i++) {
            String[] cells = lines[i].split(",");
            assertEquals(query("SELECT _id FROM transactions WHERE expense = 'Item " + i + "'"), cells[0]);
            assertEquals("\"Item " + i + "\"", cells[3]);
            assertEquals(Util.format(-i), cells[6]);
        }

        Intent html = export(R.id.export_mail_html);
        assertTrue(html.getType().startsWith("text/html"));
        String page = text(html);
        for (int i = 1; i <= 12; i++) {
            assertEquals(i <= 10, page.contains(">Item " + i + "</td>"));
        }
        assertTrue(page.contains(app.getString(R.string.export_html_limitation).replace("NUMBER", "10")));
    }
}
