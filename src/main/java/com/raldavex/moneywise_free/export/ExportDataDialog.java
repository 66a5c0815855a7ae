/*
 * Modal dialog where the user picks what to export and in which form, then starts the export
 * through MailExport. onCreate binds the views and registers this object as click and
 * checked-change listener. The radio buttons toggle whether the time restriction checkbox can be
 * used, and that checkbox shows or hides the period spinner. On OK, doExport turns the spinner
 * position into a from/to date pair and hands MailExport the matching generator, or asks it for a
 * backup. It then stores the current time as the last export date. The free app blocks the filter
 * and time restriction options with a limitations dialog.
 */
package com.raldavex.moneywise_free.export;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Simple modal dialog choosing data to export, and export method via email.
 * 
 */
public class ExportDataDialog extends AppCompatDialog implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener {

	/**
	 * Activity used as context for MailExport, the generators, the limitation dialogs and
	 * resources.
	 */
	private Activity ctx;

	private CheckBox useFilterChb;
	private CheckBox useTimeRestrictionChb;

	private Spinner timeRestrictionSpinner;

	private RadioButton exportAsExcelBtn;
	private RadioButton exportAsCSVBtn;
	private RadioButton exportAsHtmlBtn;
	private RadioButton exportBackupBtn;

	private Button okBtn;
	private Button cancelBtn;

	public ExportDataDialog(Activity context) {
		super(context);
		this.ctx = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_data_dialog);

		setTitle(ctx.getString(R.string.export_data_title));
		setCancelable(true);

		useFilterChb = (CheckBox) findViewById(R.id.export_use_filter);
		useTimeRestrictionChb = (CheckBox) findViewById(R.id.use_time_restriction);
		timeRestrictionSpinner = (Spinner) findViewById(R.id.time_restriction_spinner);

		exportAsExcelBtn = (RadioButton) findViewById(R.id.export_mail_excel);
		exportAsCSVBtn = (RadioButton) findViewById(R.id.export_mail_csv);
		exportAsHtmlBtn = (RadioButton) findViewById(R.id.export_mail_html);
		exportBackupBtn = (RadioButton) findViewById(R.id.export_backup);

		okBtn = (Button) findViewById(R.id.export_ok_btn);
		cancelBtn = (Button) findViewById(R.id.export_cancel_btn);

		exportAsExcelBtn.setOnCheckedChangeListener(this);
		exportAsCSVBtn.setOnCheckedChangeListener(this);
		exportAsHtmlBtn.setOnCheckedChangeListener(this);
		exportBackupBtn.setOnCheckedChangeListener(this);
		useFilterChb.setOnClickListener(this);
		useTimeRestrictionChb.setOnCheckedChangeListener(this);

		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// The filter option is offered only when the active filter actually has settings.
		if (!FilterManager.getActiveFilter(ctx).hasFilterSettings()) {
			useFilterChb.setEnabled(false);
		}

		// The paid app relabels the HTML option.
		if (AppType.isPayd(getContext())) {
			exportAsHtmlBtn.setText(R.string.export_html_format);
		}

		// The items must stay in the order that getFromDate's switch expects.
		populateTimeRestrictionSpinner();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.export_ok_btn:
				doExport();
				dismiss();
				break;
			case R.id.export_cancel_btn:
				cancel();
				break;
			// The filter checkbox reacts to clicks rather than checked changes. In the free app it
			// is unchecked at once and a limitations dialog is shown.
			case R.id.export_use_filter:
				if (AppType.isFree(ctx)) {
					useFilterChb.setChecked(false);
					AppType.showLimitationsDialog(ctx, ctx.getString(R.string.export_filter_limitation));
				}
				break;
			default:
				//do nothing
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isCheched) {
		switch (v.getId()) {
			// Choosing a backup disables and clears the time restriction.
			case R.id.export_backup:
				if (isCheched) {
					//"Export data as backup" is checked.
					setTimeRestrictionEnabled(false);
				}
				break;
			case R.id.use_time_restriction:
				// In the free app, checking shows a limitations dialog and unchecks the box; the
				// unchecked callback that follows does nothing.
				if (AppType.isPayd(getContext())) {
					timeRestrictionSpinner.setVisibility(isCheched ? View.VISIBLE : View.GONE);
				} else if (isCheched) {
					AppType.showLimitationsDialogFunction(this.ctx, R.string.use_time_restriction);
					useTimeRestrictionChb.setChecked(false);
				}

				break;
			// Each of the three report formats re-enables the time restriction.
			case R.id.export_mail_csv:
				if (isCheched) {
					setTimeRestrictionEnabled(true);
				}
				break;
			case R.id.export_mail_excel:
				if (isCheched) {
					setTimeRestrictionEnabled(true);
				}
				break;
			case R.id.export_mail_html:
				if (isCheched) {
					setTimeRestrictionEnabled(true);
				}
				break;
			default:
				//do nothing
				break;
		}
	}

	private void populateTimeRestrictionSpinner() {
		List<String> items = new ArrayList<>();
		// Position 0 names the stored last export date. With no stored date it only says choose,
		// and getFromDate then returns null for it.
		items.add(getLastExportDate() == null ? ctx.getString(R.string.choose)
				: ctx.getString(R.string.since_the_last_export) + ": "
						+ Preferences.dateFormat(ctx).format(getLastExportDate()));
		items.add(ctx.getString(R.string.the_previous_month));
		items.add(ctx.getString(R.string.one_month_back));
		items.add(ctx.getString(R.string.three_months_back));
		items.add(ctx.getString(R.string.six_months_back));
		items.add(ctx.getString(R.string.one_year_back));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		timeRestrictionSpinner.setAdapter(adapter);
	}

	/**
	 * Enabling while the checkbox is already enabled does nothing, so switching between report
	 * formats keeps the user's choice. Otherwise the checkbox is set to the given state and
	 * unchecked, and the spinner is hidden when disabling.
	 */
	private void setTimeRestrictionEnabled(boolean excelOrCSVChecked) {
		boolean enabled = useTimeRestrictionChb.isEnabled();
		if (enabled && excelOrCSVChecked) {
			return;
		}
		useTimeRestrictionChb.setEnabled(excelOrCSVChecked);
		useTimeRestrictionChb.setChecked(false);
		if (!excelOrCSVChecked) {
			timeRestrictionSpinner.setVisibility(View.GONE);
		}
	}

	private Date getLastExportDate() {
		return SharedPreferencesManager.getLastExportDate(ctx);
	}

	private Date getFromDate() {
		if (useTimeRestrictionChb.isChecked()) {
			Calendar c = Calendar.getInstance();
			switch (timeRestrictionSpinner.getSelectedItemPosition()) {
				case 0: // Since last export
					return getLastExportDate();
				case 1: // The previous month
					c.add(Calendar.MONTH, -1);
					// On the 15th of a month, this gives the 1st of the previous month at the
					// beginning of the day, and getToDate gives the end of that month's last day.
					c.set(Calendar.DAY_OF_MONTH, 1);
					return DateUtil.setTimeToBeginningOfDay(c.getTime());
				case 2: // 1 month back
					// Positions 2 to 5 keep the current time of day, so the 15th at 14:30 minus
					// one month is the previous 15th at 14:30. Calendar moves a 31st to the last
					// day of a shorter target month.
					c.add(Calendar.MONTH, -1);
					return c.getTime();
				case 3: // 3 months back
					c.add(Calendar.MONTH, -3);
					return c.getTime();
				case 4: // 6 months back
					c.add(Calendar.MONTH, -6);
					return c.getTime();
				case 5: // 1 year back
					c.add(Calendar.YEAR, -1);
					return c.getTime();
				default:
					// Reached for any spinner position outside 0 to 5.
					throw new RuntimeException("Illegal data");
			}
		}
		return null;
	}

	/**
	 * Only "the previous month" has an end date; every other choice, or an unchecked restriction,
	 * returns null.
	 */
	private Date getToDate() {
		if (useTimeRestrictionChb.isChecked() && timeRestrictionSpinner.getSelectedItemPosition() == 1) {
			// If The previous month is selected
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			// Stepping back one day from the 1st gives the last day of the previous month,
			// whatever its length.
			c.add(Calendar.DAY_OF_MONTH, -1);
			return DateUtil.setTimeToEndOfDay(c.getTime());
		}
		return null;
	}

	private void doExport() {
		// Both buttons stay disabled while the export call runs and are enabled again after it
		// returns.
		okBtn.setEnabled(false);
		cancelBtn.setEnabled(false);
		if (exportAsExcelBtn.isChecked()) {
			// The dates are computed from the current spinner state before the generator is passed
			// on.
			new MailExport(ctx, useFilterChb.isChecked(),
					getFromDate(), getToDate()).sendMail(new ExcelGenerator(ctx));
		} else if (exportAsCSVBtn.isChecked()) {
			new MailExport(ctx, useFilterChb.isChecked(),
					getFromDate(), getToDate()).sendMail(new CSVGenerator(ctx));
		} else if (exportAsHtmlBtn.isChecked()) {
			new MailExport(ctx, useFilterChb.isChecked(),
					getFromDate(), getToDate()).sendMail(new HtmlGenerator(ctx));
		} else if (exportBackupBtn.isChecked()) {
			new MailExport(ctx).sendMailWithBackup();
		}
		// Stored after every OK, so the next "since the last export" choice starts from this
		// moment.
		SharedPreferencesManager.setLastExportDate(ctx, new Date());
		okBtn.setEnabled(true);
		cancelBtn.setEnabled(true);
	}
}
