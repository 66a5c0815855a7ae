/*
 * Writes the filtered transactions as delimiter-separated text: one header line, then one line per
 * transaction, each ended by "\n". The constructor reads the delimiter preference once and derives
 * two quoting switches from it and from the number format. write then loads tags and records,
 * builds TransactionListMetadata, and picks csv or csvForSetBalance for each record. Both row
 * builders must keep csvHeader's column order and count, including a trailing "Split category"
 * column only when the metadata reports split categories. Text cells pass through quote and
 * amounts through format.
 */
package com.raldavex.moneywise_free.export;

import android.content.Context;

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
import com.raldavex.moneywise_free.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Report generator that creates Comma separated lists (CSV) of
 * transaction data. It uses the given Context for
 * fetching transaction data, preferences and headline texts.
 * 
 */
public class CSVGenerator extends OutputGenerator {

	/**
	 * Used for preferences, string resources, the database, and account and category lookups.
	 */
	private Context ctx;

	/**
	 * Column separator taken from preferences at construction; getAdditionalInfo reads the
	 * preference again on its own.
	 */
	private String delimiter;
	/**
	 * When true, quote wraps every text cell, not only those that need it; it is set only for a
	 * plain comma delimiter.
	 */
	private boolean quoteStrings;
	/**
	 * True when formatted numbers use a decimal comma. Amounts then go through quote, which still
	 * quotes them only if quoteStrings is set or the text holds the delimiter, a quote or a line
	 * break. With delimiter ";" the text 1,23 stays bare; with "," it becomes "1,23".
	 */
	private boolean quoteFloats;

	/**
	 * Separator between tag names and between split category entries inside a single cell.
	 */
	private static final String COMMA = ", ";


	public CSVGenerator(Context ctx) {
		this.ctx = ctx;
		delimiter = Preferences.getCSVDelimiter(ctx);
		quoteStrings = delimiter.equals(",");
		// Decided once per instance from a formatted sample number.
		quoteFloats = isCommaUsedAsDecimalSeparator(); 
	}

	@Override
	public void write(Writer w, Filter filter) {
		DataBase db = null;
		try {
			db = new DataBase(ctx);
			// Fetched once before the loop, so tags() only looks up each row in this map.
			Map<Long, List<Tag>> allTagMappings = db.getAllTagMappings();
			List<TransactionDO> list = db.getRecords(filter, -1, false);
			// The metadata decides whether the header and every row get the split category column,
			// and whether the balance header names the default currency.
			TransactionListMetadata metadata = new TransactionListMetadata(ctx, list);
			w.write(csvHeader(metadata));
			w.write("\n");
			for(TransactionDO t:list) {
				// Set-balance entries carry no category, type, amount or note, so they get a row
				// with those cells left empty.
				String csv = t.getEntryType() != EntryTypeEnum.SET_ACCOUNT_BALANCE ?
						csv(t, allTagMappings, metadata) : csvForSetBalance(t, metadata);
				w.write(csv);
				w.write("\n");
			}
		} catch (IOException e) {
			// The writer's IOException is rethrown unchecked with its message, so callers need not
			// declare it.
			throw new RuntimeException("Error generating CSV file: " + e.getMessage(), e);
		} finally {
			// Closing in finally releases the database whether or not writing succeeds.
			db.close();
		}
	}

	private String csvHeader(TransactionListMetadata metadata) {
		// With several currencies in the list, the balance header gains the default currency code,
		// for example "Account balance (EUR)".
		String balanceText = metadata.hasMultipleCurrencies() ? 
				" (" + Preferences.getCurrency(ctx).getCurrencyCode() + ")" : "";
		StringBuilder b = new StringBuilder();
		b.append("id").append(delimiter);
		b.append("Date").append(delimiter);
		b.append("Category").append(delimiter);
		b.append("Description").append(delimiter);
		b.append("Tags").append(delimiter);
		b.append("Type").append(delimiter);
		b.append("Amount").append(delimiter);
		b.append("Currency").append(delimiter);
		b.append("Account").append(delimiter);
		b.append("Account balance" + balanceText).append(delimiter);
		b.append("Cleared").append(delimiter);
		b.append("Amount in " + Preferences.getCurrency(ctx).getCurrencyCode()).append(delimiter);
		b.append("Note");
		// This column appears exactly when csv and csvForSetBalance add a field for it, which
		// keeps header and rows aligned.
		if (metadata.hasSplitCategories()) {
			b.append(delimiter);
			b.append("Split category");
		}
		return b.toString();
	}

	private String csv(TransactionDO t, Map<Long, List<Tag>> allTagMappings, TransactionListMetadata metadata) {
		StringBuilder b = new StringBuilder();
		b.append(t.getId()).append(delimiter);
		b.append(t.getFormattedDate(this.ctx)).append(delimiter);
		b.append(quote(CategoryManager.getCategoryName(this.ctx, t.getCategory()))).append(delimiter);
		b.append(quote(t.getDescription())).append(delimiter);
		// Tags are joined into one cell, so tags food and travel become "food, travel". The cell
		// is quoted when needed because the joined text may hold the delimiter.
		b.append(quote(tags(t.getId(), allTagMappings))).append(delimiter);
		b.append(ctx.getString(t.isExpense() ? R.string.expense : R.string.income)).append(delimiter);
		b.append(format(t.getAmount())).append(delimiter);
		b.append(t.getCurrencyCode()).append(delimiter);
		b.append(quote(AccountManager.getAccount(ctx, t.getAccountId()).getName())).append(delimiter);
		b.append(format(t.getAccountBalance())).append(delimiter);
		b.append(t.isCleared() ? ctx.getString(R.string.yes) : ctx.getString(R.string.no)).append(delimiter);
		b.append(format(t.getAmountInDefaultCurrency())).append(delimiter);
		b.append(quote(t.getNote()));
		if (metadata.hasSplitCategories()) {
			// The split entries of this transaction are printed in its own currency, joined by
			// COMMA and trimmed before quoting.
			String splitCategories = SplitCategoryHelper.prettyPrintSplitCategories(this.ctx,
					metadata.getSplitCategories(t.getId()), t.getCurrency(), COMMA).trim();
			b.append(delimiter);
			b.append(quote(splitCategories));
		}
		return b.toString();
	}

	/**
	 * Fills the 13 base fields with only id, date, a fixed description, currency, account and
	 * balance. The bare delimiters leave the other fields empty so the row lines up with the
	 * header.
	 */
	private String csvForSetBalance(TransactionDO t, TransactionListMetadata metadata) {
		StringBuilder b = new StringBuilder();
		b.append(t.getId()).append(delimiter);
		b.append(t.getFormattedDate(this.ctx)).append(delimiter);
		b.append(delimiter);
		b.append(quote(ctx.getString(R.string.set_account_balance))).append(delimiter);
		b.append(delimiter);
		b.append(delimiter);
		b.append(delimiter);
		b.append(t.getCurrencyCode()).append(delimiter);
		b.append(quote(AccountManager.getAccount(ctx, t.getAccountId()).getName())).append(delimiter);
		b.append(format(t.getAccountBalance())).append(delimiter);
		b.append(delimiter);
		b.append(delimiter);
		// Adds an empty split category field so the row has as many fields as the header.
		if (metadata.hasSplitCategories()) {
			b.append(delimiter);
		}
		return b.toString();
	}

	/**
	 * Returns "" when the transaction id has no entry in the map; otherwise the names are joined
	 * with COMMA in list order.
	 */
	private String tags(long transactionId, Map<Long, List<Tag>> allTagMappings) {
		String tags = "";
		if (!allTagMappings.containsKey(transactionId)) {
			return tags;
		}
		for (Tag t : allTagMappings.get(transactionId)) {
			if (tags.length() > 0) {
				tags += COMMA;
			}
			tags += t.getName();
		}
		return tags;
	}

	/**
	 * With delimiter ";", a;b becomes "a;b" and say "hi" becomes "say ""hi"""; text with none of
	 * these characters is returned as is unless quoteStrings is set.
	 */
	private String quote(String s) {
		// a text holding the delimiter, a quote or a line break is quoted too, its quotes doubled
		boolean needsQuotes = quoteStrings || (s != null && (s.contains(delimiter) || s.contains("\"") || s.contains("\n")));
		return needsQuotes ? "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"" : s;
	}

	private String format(float f) {
		String s = Util.format(f);
		return quoteFloats ? quote(s) : s;
	}

	/**
	 * Formats the sample 1.23 and treats any comma in the result as a decimal comma.
	 */
	private static boolean isCommaUsedAsDecimalSeparator() {
		return Util.format(1.23f).contains(",");
	}

	@Override
	public String getAdditionalInfo() {
		// Reads the delimiter preference afresh. A tab is shown by its localized name, since the
		// character itself would be invisible in the message.
		String delimiter = Preferences.getCSVDelimiter(ctx);
		String s = "\n\n"+ "Note: If you are trying to view the csv file in a spreadsheet application (such as Excel) "
				+ "and your data looks strange, please try the following: "
				+ "Instead of opening the file by double-clicking it in a file browser, "
				+ "first start the spreadsheet application and then import the file using the import wizard "
				+ "(usually found in the Data menu or File menu). "
				+ "This allows you to select delimiter (" + (delimiter.equals("\t") ? ctx.getString(R.string.tab) : delimiter)
				+ ") and character encoding (Unicode UTF-8).";
		return s;
	}

	@Override
	public String getType() {
		// The MIME type declares UTF-8, the same encoding the note asks the user to choose on
		// import.
		return "text/csv;charset=UTF-8";
	}

	@Override
	public String fileExtension() {
		return ".csv";
	}
}
