/*
 * Writes an HTML page of all accounts and of the filtered transactions to a Writer. write() runs
 * the steps in a fixed order: page head, current date, accounts table, transactions table,
 * optional filter description and free-version notice, then closing tags. Transaction rows are
 * built as strings by row() or rowSetAccountBalance(), and their cells must line up with
 * tableHeader(). All three add the same optional columns, decided by the TransactionListMetadata
 * built from the fetched records. The isOdd field carries the row striping through both tables and
 * is reset between them.
 */
package com.raldavex.moneywise_free.export;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.categories.SplitCategoryHelper;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HtmlGenerator extends OutputGenerator {
	private static final String BEGIN_TH = "<th>";
	private static final String END_TH = "</th>";
	private static final String BEGIN_TD = "<td>";
	private static final String END_TD = "</td>";
	private static final String BEGIN_TR = "<tr>";
	private static final String END_TR = "</tr>";
	private static final String ODD_TR = "<tr class='odd'>";
	private static final String EVEN_TR = "<tr class='even'>";
	private static final String BEGIN_NOBR = "<nobr>";
	private static final String END_NOBR = "</nobr>";
	
	private Context ctx;
	/**
	 * Striping state shared by both tables. The next row gets class 'odd' when this is true and
	 * 'even' otherwise, and each row writer flips it after choosing.
	 */
	private boolean isOdd;
	
	public HtmlGenerator(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public void write(Writer writer, Filter filter) {
		// An IOException from any write is logged and rethrown as a RuntimeException that keeps
		// the original as its cause, since this method declares no checked exception.
		try {
			writer.write(pre());
			writer.write("<p>" + Preferences.dateFormat(ctx).format(new Date()) + "</p>");
			writer.write("<h2>" + ctx.getString(R.string.accounts) + "</h2>");
			writeAccountsTable(writer);
			writer.write("<br><br>\n");
			// Reset so the transactions table always starts with an 'even' row, however many
			// accounts flipped the flag; three accounts, for example, leave it true.
			isOdd = false;
			writer.write("<h2>" + ctx.getString(R.string.transactions) + "</h2>");
			writeTransactions(writer, filter);
			
			writer.write(post());
		} catch (IOException e) {
			Log.e(MoneyWise.TAG, "Error generating HTML file: " + e.getMessage(), e);
			throw new RuntimeException("Error generating HTML file: " + e.getMessage(), e);
		}
	}
	
	/**
	 * The tr.odd and tr.even rules give the striping that the isOdd field selects, and the utf-8
	 * meta tag matches the charset reported by getType().
	 */
	private String pre() {
		StringBuilder pre = new StringBuilder();
		pre.append("<html><head>")
			.append("<style type='text/css'>")
				.append("th      {background-color: #999999} ")
				.append("tr.odd  {background-color: #cccccc} ")
				.append("tr.even {background-color: #ffffff} ")
				.append("th, td  {padding: 0.1em 1em}")
				.append("h2      {font-family: Verdana}")
			.append("</style>")
			.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">")
			.append("</head><body>\n");
		return pre.toString();
	}
	
	private void writeAccountsTable(Writer writer) throws IOException {
		writer.write("<table>");
		writer.write(accountsTableHeader());
		
		// Each account gets its escaped name, its balance and its balance including pending
		// entries. Both amounts are formatted in the currency from Preferences.
		for (AccountDO account : AccountManager.getAllAccounts(ctx)) {
			writer.write(isOdd ? ODD_TR : EVEN_TR);
			isOdd = !isOdd;
			
			writer.write(td(escape(account.getName())));
			writer.write(td(CurrencyUtil.formatAmount(ctx, account.getBalance(), Preferences.getCurrency(ctx))));
			writer.write(td(CurrencyUtil.formatAmount(ctx, account.getPendingBalance(), Preferences.getCurrency(ctx))));
		}
		writer.write("</table>");
	}
	
	private String accountsTableHeader() {
		StringBuilder row = new StringBuilder();
		row.append(BEGIN_TR)
		   .append(BEGIN_TH).append(ctx.getString(R.string.account_name)).append(END_TH)
		   .append(BEGIN_TH).append(ctx.getString(R.string.balance)).append(END_TH)
		   .append(BEGIN_TH).append(ctx.getString(R.string.balance_including_pending)).append(END_TH)
		   .append(END_TR);
		return row.toString();
	}

	/**
	 * Loads every matching record, with -1 meaning no count limit, and writes one row per record.
	 * The DataBase stays open until the filter description is printed, because prettyPrint is
	 * handed it.
	 */
	private void writeTransactions(Writer writer, Filter filter) throws IOException {
		DataBase data = null;
		try {
			data = new DataBase(ctx);
			// Tags for all transactions are read in one call and then looked up per row by
			// transaction id.
			Map<Long, List<Tag>> tagMappings = data.getAllTagMappings();
			int counter = 0;
			boolean limitReached = false;
			// -1: no limit on the number of records
			List<TransactionDO> records = data.getRecords(filter, -1, false);
			// The metadata is built from the full record list before the header is written, so the
			// optional columns are known for both header and rows.
			TransactionListMetadata metadata = new TransactionListMetadata(ctx, records);
			writer.write("<table>");
			writer.write(tableHeader(metadata));
			for (TransactionDO record : records) {
				if(record.getEntryType() == EntryTypeEnum.SET_ACCOUNT_BALANCE) {
					writer.write(rowSetAccountBalance(record, metadata));
				} else {
					writer.write(row(record, tagMappings, metadata));
				}
				
				writer.write("\n");
				
				// The free version exports at most 10 records
				if (AppType.isFree(ctx) &&
					++counter >= 10) {
					
					// Because && short-circuits, counter only advances in the free version. There
					// the loop breaks right after the tenth row; with 25 records, rows 1–10 are
					// written and the disclaimer follows.
					limitReached = true;
					break;
				}
			}
			writer.write("</table>");
			// The filter description is added only when the filter has settings, and it is printed
			// below the table.
			if (filter.hasFilterSettings()) {
				writer.write("<br><i>" + ctx.getString(R.string.filtered_cap) +
						"&nbsp;&nbsp;" +
						filter.prettyPrint(ctx, data) + 
						"</i>\n");
			}
			if (limitReached) {
				writer.write(limitationsDisclamer());
			}
		} finally {
			data.close();
		}
	}

	/**
	 * The cells must stay in the same order as in row() and rowSetAccountBalance(). The
	 * default-currency amount column and the split column are inserted at the same positions
	 * there, under the same metadata checks.
	 */
	private String tableHeader(TransactionListMetadata metadata) {
		StringBuffer row = new StringBuffer();
		row.append(BEGIN_TR);
		row.append(th(ctx.getString(R.string.id)));
		row.append(th(ctx.getString(R.string.date)));
		row.append(th(ctx.getString(R.string.description)));
		row.append(th(ctx.getString(R.string.expense_or_income)));
		row.append(th(ctx.getString(R.string.amount)));
		if (metadata.hasMultipleCurrencies()) {
			row.append(th(ctx.getString(R.string.amount_in) + " " + Preferences.getCurrency(ctx).getCurrencyCode()));
		}
		row.append(th(ctx.getString(R.string.cleared)));
		row.append(th(ctx.getString(R.string.account)));
		row.append(th(ctx.getString(R.string.account_balance)));
		row.append(th(ctx.getString(R.string.category)));
		row.append(th(ctx.getString(R.string.tags)));
		row.append(th(ctx.getString(R.string.note)));
		if (metadata.hasSplitCategories()) {
			row.append(th(ctx.getString(R.string.split_category)));
		}
		row.append(END_TR);
		return row.toString();
	}

	/**
	 * Builds one ordinary transaction row. The amount uses the record's own currency code, while
	 * the account balance and the converted amount use the preferred currency.
	 */
	private String row(TransactionDO record, Map<Long, List<Tag>> tagMappings, 
			TransactionListMetadata metadata) {
		StringBuilder row = new StringBuilder();
		row.append(isOdd ? ODD_TR : EVEN_TR);
		row.append(td(record.getId() + ""));
		row.append(td(nobr(record.getFormattedDate(ctx))));
		// htmlWithAttribute yields "<td style='max-width:8cm;'>", so long descriptions wrap within
		// that width.
		row.append(htmlWithAttribute(escape(record.getDescription()), "style='max-width:8cm;'"));
		if (record.isExpense()) {
			row.append(htmlWithAttribute(ctx.getString(R.string.expense), "style='color:#FF0000;'"));
		} else {
			row.append(htmlWithAttribute(ctx.getString(R.string.income), "style='color:#047100;'"));
		}
		row.append(td(nobr(CurrencyUtil.formatAmount(ctx, record.getAmount(), Currency.getInstance(record.getCurrencyCode())))));
		if (metadata.hasMultipleCurrencies()) {
			row.append(td(CurrencyUtil.formatAmount(ctx, record.getAmountInDefaultCurrency(), Preferences.getCurrency(ctx))));
		}
		row.append(td(ctx.getString(record.isCleared() ? R.string.yes : R.string.no)));
		row.append(td(escape(AccountManager.getAccount(ctx, record.getAccountId()).getName())));
		row.append(td(nobr(CurrencyUtil.formatAmount(ctx, record.getAccountBalance(), Preferences.getCurrency(ctx)))));
		row.append(td(escape(CategoryManager.getCategoryName(ctx, record.getCategory()))));
		row.append(td(tags(record.getId(), tagMappings)));
		row.append(td(escape(record.getNote())));
		if (metadata.hasSplitCategories()) {
			// A record without splits gets an empty list from the metadata. The printed text is
			// trimmed and then escaped.
			List<SplitCategoryDO> splits = metadata.getSplitCategories(record.getId());
			String displayValue = SplitCategoryHelper.prettyPrintSplitCategories(ctx, splits, record.getCurrency(), ", ").trim();
			row.append(td(escape(displayValue)));
		}
		row.append(END_TR);
		// The flag is flipped only after the row's class is chosen, so consecutive rows alternate.
		isOdd = !isOdd;
		return row.toString();
	}

	/**
	 * Balance-setting entries have no amount, cleared state or category, so placeholder cells keep
	 * the column count equal to the header's. That is 11 cells with no optional columns and 13
	 * with both.
	 */
	private String rowSetAccountBalance(TransactionDO record, TransactionListMetadata metadata) {
		StringBuilder row = new StringBuilder();
		row.append(isOdd ? ODD_TR : EVEN_TR);
		row.append(td(record.getId() + ""));
		row.append(td(nobr(record.getFormattedDate(ctx))));
		row.append(htmlWithAttribute(ctx.getString(R.string.set_account_balance), "style='max-width:8cm;'"));

		//Expense/Income, Amount, Amount in <Currency>, Cleared
		row.append(td("-"));
		row.append(td("-"));
		if (metadata.hasMultipleCurrencies()) {
			row.append(td("-"));
		}
		row.append(td("-"));
		
		row.append(td(escape(AccountManager.getAccount(ctx, record.getAccountId()).getName())));
		row.append(td(nobr(CurrencyUtil.formatAmount(ctx, record.getAccountBalance(), Preferences.getCurrency(ctx)))));
		//no category and tags
		row.append(td("-"));
		row.append(td(""));
		row.append(td(""));
		
		if (metadata.hasSplitCategories()) {
			row.append(td(""));
		}
		row.append(END_TR);
		isOdd = !isOdd;
		
		return row.toString();
	}

	/**
	 * Each tag is drawn as a span in the tag's own text and background colours and is followed by
	 * a non-breaking space. A transaction with no mapping gets an empty cell.
	 */
	private String tags(long transactionId, Map<Long, List<Tag>> tagMappings) {
		StringBuilder tags = new StringBuilder();
		if (tagMappings.containsKey(transactionId)) {
			for (Tag tag : tagMappings.get(transactionId)) {
				tags.append("<span style='color:" + toRgb(tag.getTextColor()) + ";background-color:" +
						toRgb(tag.getBgColor()) + ";padding:1px 2px 0px 2px;'>");
				tags.append(escape(tag.getName()));
				tags.append("</span>&nbsp;");
			}
		}
		return tags.toString();
	}
	
	private String limitationsDisclamer() {
		String template = ctx.getString(R.string.export_html_limitation);
		// The NUMBER placeholder is filled with 10, the same cap that the export loop applies.
		String text = template.replace("NUMBER", String.valueOf(10));
		return "<br><br><i>" + text + "</i>";
	}
	
	private static final String th(String value) {
		return BEGIN_TH + BEGIN_NOBR + value + END_NOBR + END_TH;
	}
	
	private static final String td(String value) {
		return BEGIN_TD + value + END_TD;
	}
	
	/** User text as HTML text, so that its markup characters show as typed. */
	private static String escape(String value) {
		// String.valueOf turns null into the text "null", so a null description or note is shown
		// as that word.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private static final String nobr(String value) {
		return BEGIN_NOBR + value + END_NOBR;
	}
	
	private static String htmlWithAttribute(String value, String attribute) {
		// Puts the attribute inside the opening tag: "<td>" becomes "<td style='color:#FF0000;'>"
		// followed by the value and "</td>".
		return BEGIN_TD.replace(">", " " + attribute + ">") + value + END_TD;
	}
	
	private static final String toRgb(int color) {
		// Alpha is dropped; 0xFF336699 gives "rgb(51, 102, 153)".
		return "rgb(" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + ")";
	}
	
	private String post() {
		return "</body></html>";
	}
	
	@Override
	public String fileExtension() {
		return ".html";
	}

	@Override
	public String getAdditionalInfo() {
		return "";
	}

	@Override
	public String getType() {
		// MailExport uses this value as the MIME type of the send intent.
		return "text/html;charset=UTF-8";
	}

}
