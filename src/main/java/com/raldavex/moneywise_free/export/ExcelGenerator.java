/*
 * Builds an .xls workbook in the temp directory from the filtered transactions, with one header
 * row and one row per transaction, and returns the file. Only createFile works here; write and
 * fileExtension throw UnsupportedOperationException. createFile reads all data and closes the
 * database before building the sheet. createHeader, createRow and createSetBalanceRow then each
 * append the next row through the shared rownum counter. Columns follow the CSV export, with the
 * id stored as a number and amounts as formatted text, while a non-cancelable please-wait dialog
 * stays up.
 */
package com.raldavex.moneywise_free.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.categories.SplitCategoryHelper;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.FileUtil;
import com.raldavex.moneywise_free.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelGenerator extends OutputGenerator {

	private Context ctx;

	/**
	 * Index of the next sheet row. createFile resets it to 0 and each row builder increments it,
	 * so the header lands in row 0 and transactions follow in list order.
	 */
	private int rownum;


	public ExcelGenerator(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public String fileExtension() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(Writer w, Filter filter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public File createFile(Filter filter) {
		// Shown before the data load and dismissed only after the write attempt, whether or not it
		// succeeds.
		ProgressDialog progressDialog = createProgressDialog();
		progressDialog.show();
		DataBase db = new DataBase(ctx);
		Map<Long, List<Tag>> allTagMappings = db.getAllTagMappings();
		List<TransactionDO> list = db.getRecords(filter, -1, false);
		// The database is closed right after both reads; everything below works on the in-memory
		// list.
		db.close();
		TransactionListMetadata metadata = new TransactionListMetadata(ctx, list);

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		this.rownum = 0;
		createHeader(sheet, metadata);
		for (TransactionDO t : list) {
			if (t.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
				createSetBalanceRow(sheet, t, metadata);
			}
			else {
				createRow(sheet, t, allTagMappings, metadata);
			}
		}
		// The name comes from the inherited fileName with the .xls extension, placed in the
		// temporary directory.
		String filename = FileUtil.tempDirectoryPath() + fileName(".xls");
		// A write failure is held here and thrown only after the stream is closed and the dialog
		// dismissed, so the dialog does not stay on screen.
		RuntimeException ex = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			wb.write(fos);
		} catch (IOException e) {
			ex = new RuntimeException(e);
			Log.e(MoneyWise.TAG, e.getMessage(), e);
		} finally {
			if (fos != null) {
				try {
					// A failure on close is ignored; any write error has already been captured in
					// ex.
					fos.close();
				} catch (IOException e) {}
			}
		}
		progressDialog.dismiss();
		if (ex != null) {
			throw ex;
		}
		return new File(filename);
	}

	private void createHeader(Sheet sheet, TransactionListMetadata metadata) {
		String balanceText = metadata.hasMultipleCurrencies() ?
				" (" + Preferences.getCurrency(ctx).getCurrencyCode() + ")" : "";
		Row row = sheet.createRow(rownum++);
		int column = 0;
		createCell(row, column++, "id");
		createCell(row, column++, "Date");
		createCell(row, column++, "Category");
		createCell(row, column++, "Description");
		createCell(row, column++, "Tags");
		createCell(row, column++, "Type");
		createCell(row, column++, "Amount");
		createCell(row, column++, "Currency");
		createCell(row, column++, "Account");
		createCell(row, column++, "Account balance" + balanceText);
		createCell(row, column++, "Cleared");
		createCell(row, column++, "Amount in " + Preferences.getCurrency(ctx).getCurrencyCode());
		createCell(row, column++, "Note");
		if (metadata.hasSplitCategories()) {
			createCell(row, column++, "Split category");
		}
	}

	/**
	 * Cells 0 to 12 follow the header order; cell 13 is created only when the metadata has split
	 * categories.
	 */
	private void createRow(Sheet sheet, TransactionDO t, Map<Long, List<Tag>> allTagMappings,
			TransactionListMetadata metadata) {
		Row row = sheet.createRow(rownum++);
		int column = 0;
		// The long overload stores the id as a numeric cell; every other value, amounts included,
		// is stored as text.
		createCell(row, column++, t.getId());
		createCell(row, column++, t.getFormattedDate(this.ctx));
		createCell(row, column++, CategoryManager.getCategoryName(this.ctx, t.getCategory()));
		createCell(row, column++, t.getDescription());
		createCell(row, column++, tags(t.getId(), allTagMappings));
		createCell(row, column++, ctx.getString(t.isExpense() ? R.string.expense : R.string.income));
		createCell(row, column++, Util.format(t.getAmount()));
		createCell(row, column++, t.getCurrencyCode());
		createCell(row, column++, AccountManager.getAccount(ctx, t.getAccountId()).getName());
		createCell(row, column++, Util.format(t.getAccountBalance()));
		createCell(row, column++, t.isCleared() ? ctx.getString(R.string.yes) : ctx.getString(R.string.no));
		createCell(row, column++, Util.format(t.getAmountInDefaultCurrency()));
		createCell(row, column++, t.getNote());
		if (metadata.hasSplitCategories()) {
			String splitCategories = SplitCategoryHelper.prettyPrintSplitCategories(this.ctx,
					metadata.getSplitCategories(t.getId()), t.getCurrency(), ", ").trim();
			createCell(row, column++, splitCategories);
		}
	}

	/**
	 * Advancing column without creating a cell leaves category (2) and tags, type and amount (4 to
	 * 6) blank. Currency then lands in 7, account in 8 and balance in 9, as in the header. Cells
	 * after the balance are never created.
	 */
	private void createSetBalanceRow(Sheet sheet, TransactionDO t, TransactionListMetadata metadata) {
		Row row = sheet.createRow(rownum++);
		int column = 0;
		createCell(row, column++, t.getId());
		createCell(row, column++, t.getFormattedDate(ctx));
		column++;
		createCell(row, column++, ctx.getString(R.string.set_account_balance));
		column += 3;
		createCell(row, column++, t.getCurrencyCode());
		createCell(row, column++, AccountManager.getAccount(ctx, t.getAccountId()).getName());
		createCell(row, column++, Util.format(t.getAccountBalance()));
	}

	private Cell createCell(Row row, int column, String value) {
		Cell cell = row.createCell(column);
		cell.setCellValue(value);
		return cell;
	}

	/**
	 * The long is widened to the double that setCellValue stores.
	 */
	private Cell createCell(Row row, int column, long l) {
		Cell cell = row.createCell(column);
		cell.setCellValue(l);
		return cell;
	}

	/**
	 * Joins tag names with ", " and returns "" when the id has no entry in the map.
	 */
	private String tags(long transactionId, Map<Long, List<Tag>> allTagMappings) {
		String tags = "";
		if (!allTagMappings.containsKey(transactionId)) {
			return tags;
		}
		for (Tag t : allTagMappings.get(transactionId)) {
			if (tags.length() > 0) {
				tags += ", ";
			}
			tags += t.getName();
		}
		return tags;
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setMessage(ctx.getString(R.string.please_wait));
		// Not cancelable, so the user cannot dismiss it while the file is being built.
		pd.setCancelable(false);
		return pd;
	}

	@Override
	public String getAdditionalInfo() {
		// Returns no extra text for this format.
		return "";
	}

	@Override
	public String getType() {
		// MIME type of the binary .xls format that HSSFWorkbook writes.
		return "application/vnd.ms-excel";
	}
}
