/*
 * Shares exported data through the Android share chooser, attaching either a generated report file
 * or a temporary backup. Both send methods first empty the temporary directory, then expose the
 * file through a FileProvider content URI and start a chooser for an ACTION_SEND intent. For
 * reports, the constructor's flags decide whether the active global filter applies and which date
 * range overrides it, and message() builds the body text.
 */
package com.raldavex.moneywise_free.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.backup.LocalBackupManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.util.FileUtil;
import com.raldavex.moneywise_free.util.Util;

import java.io.File;
import java.util.Date;

public class MailExport {
	/**
	 * Stays false with the single-argument constructor, so those reports start from an empty
	 * Filter.
	 */
	private boolean useFilter;
	
	private Date startDate; // Used if this or the end date is not null
	private Date endDate; // Used if this or the start date is not null

	private Context ctx;
	
	public MailExport(Context ctx) {
		this.ctx = ctx;
	}
	
	public MailExport(Context ctx, boolean useFilter, Date startDate, Date endDate) {
		this.ctx = ctx;
		this.useFilter = useFilter;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Create a temporary file and then start an eMail intent with the data file as attachment.
	 * 
	 * @param o
	 */
	public void sendMail(OutputGenerator o) {
		// The temporary directory is emptied before the new file is created, so files from earlier
		// exports don't accumulate.
		deleteOldFiles();
		File tempFile = o.createFile(createFilterWithTimeRestriction(useFilter));
		// The authority must match a FileProvider declared with that name; otherwise getUriForFile
		// throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(ctx, "com.moneywise_free.fileprovider", tempFile);
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			
		emailIntent.setType(o.getType());
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MoneyWise Data Export");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message(o));
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		ctx.startActivity(Intent.createChooser(emailIntent, "Export data..."));
	}
	
	public void sendMailWithBackup() {
		deleteOldFiles();
		// A null result means no backup file was produced, and the user gets an error dialog
		// instead of a chooser.
		File file = new LocalBackupManager(ctx).createTemporaryBackup();
		
		if(file != null) {
			Uri uri = FileProvider.getUriForFile(ctx, "com.moneywise_free.fileprovider", file);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MoneyWise Backup");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ctx.getString(R.string.export_backup_message));
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			ctx.startActivity(Intent.createChooser(emailIntent, "Export data..."));
		} else {
			Util.showDialog(ctx, "Error: Unable to export backup.", R.string.backup_title);
		}
	}
	
	/**
	 * The filter text comes from the active global filter, not from the date-restricted clone. Its
	 * &nbsp; entities become spaces because the mail body is plain text, and the DataBase is
	 * opened only for prettyPrint.
	 */
	private String message(OutputGenerator o) {
		String message = "MoneyWise data export " + Preferences.dateFormat(ctx).format(new Date());
		if (useFilter) {
			message += "\n\n";
			DataBase data = new DataBase(ctx);
			message += ctx.getString(R.string.filtered_cap) + "  " +
					FilterManager.getActiveFilter(ctx).prettyPrint(ctx, data).replaceAll("&nbsp;", " ");
			data.close();
		}
		message += o.getAdditionalInfo();

		return message;
	}
	
	/**
	 * Clean temporary file directory.
	 */
	private void deleteOldFiles() {
		File tempDirectory = new File(FileUtil.tempDirectoryPath());
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// deleted; failed deletes are ignored.
		File[] files = tempDirectory.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
	
	/**
	 * Create a filter combining the global filter, if applicable, with the time period restriction(s).
	 * @param useFilter
	 */
	private Filter createFilterWithTimeRestriction(boolean useFilter) {
		// Cloning keeps the date changes below off the shared active filter.
		Filter filter = useFilter ? FilterManager.getActiveFilter(ctx).clone() :
			new Filter();
		
		// Both dates are assigned together. With a start date and a null end date, any end date
		// from the active filter is cleared.
		if (startDate != null || endDate != null) {
			filter.startDate = startDate;
			filter.endDate = endDate;
		}
		return filter;
	}

}
