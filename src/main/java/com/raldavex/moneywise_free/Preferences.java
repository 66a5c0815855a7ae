/*
 * Builds the app's settings screen from R.xml.preferences and exposes static getters that the rest
 * of the app uses to read those settings from the default SharedPreferences. onCreate looks up
 * each Preference by key into the fields below, sets summaries from the stored values, and
 * registers change listeners. These listeners recalculate stored data (currency, week numbers) and
 * then refresh whichever fragments report an active instance, through delayed Handler posts.
 * Several stored values are localized labels rather than codes, so the static getters compare them
 * with string resources in the current language.
 */
package com.raldavex.moneywise_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.autocompletion.AutoCompletionManager;
import com.raldavex.moneywise_free.backup.DropBoxBackupManager;
import com.raldavex.moneywise_free.backup.ExternalStorageEnum;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.currency.ListExchangeRatesDialog;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.KeyValueDB;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.password.PasswordDialogPreference;
import com.raldavex.moneywise_free.util.CurrencyFormatterCache;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields below must be assigned before any listener is registered, because every
		// listener and summary call reads them.
		addPreferencesFromResource(R.xml.preferences);
		usePINProtectionPref = (CheckBoxPreference) findPreference("use_pin_protection");
		pinDialogPref = (PasswordDialogPreference) findPreference("pin");
		defaultDateFormat = (CheckBoxPreference) findPreference("default_dateformat");
		manualDateFormat = (ListPreference) findPreference("manual_dateformat");
		defaultCurrency = (CheckBoxPreference) findPreference("default_currency");
		manualCurrency = (ListPreference) findPreference("manual_currency");
		exchangeRatesPref = findPreference("exchange_rates");
		firstWeekDayPref = (ListPreference) findPreference("first_week_day");
		graphLabelSizePref = (ListPreference) findPreference("graph_label_size");
		useCompactListLayoutPref = (CheckBoxPreference) findPreference("use_compact_list_layout");
		colorBlindModePref = (CheckBoxPreference) findPreference("color_blind_mode");
		richAutoCompletionEnabledPref = (CheckBoxPreference) findPreference("rich_auto_completion");
		contentOfFirstRowInListElements = (ListPreference) findPreference("content_of_first_row_in_list_elements");
		externalStoragePref = (ListPreference) findPreference("external_storage");
		numberOfDecimalsPref = (ListPreference) findPreference("number_of_decimals");
		numberOfBackupsToKeepPref = (ListPreference) findPreference("number_of_backups_to_keep");
		uiThemePref = (ListPreference) findPreference("ui_theme");
		languagePref = (ListPreference) findPreference("language");
		

		// Sets the static skipNextOnStartEvent flag on StartupEventHandler before any other setup
		// in this method.
		StartupEventHandler.skipNextOnStartEvent = true;
		final Context ctx = getApplicationContext();

		// getPIN returns non-null only when protection is on and a four-digit PIN is stored, so a
		// checked box with no valid PIN shows as unchecked here.
		boolean pinEnabled = getPIN(ctx) != null;
		pinDialogPref.setEnabled(pinEnabled);
		usePINProtectionPref.setChecked(pinEnabled);
		usePINProtectionPref.setOnPreferenceChangeListener(createOnPINClickedListener());

		String defaultDateFormatPre = getString(R.string.default_dateformat_summary);
		// The summary appends today's date in the device's short date style, so the user sees what
		// the default format looks like.
		defaultDateFormat.setSummary(defaultDateFormatPre + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()));
		defaultDateFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// onPreferenceChange runs before the new value is saved, so the new state is read
				// from newValue rather than from the stored preference.
				Boolean checked = (Boolean) newValue;
				// The manual format list is usable only while the default format is turned off,
				// and the same rule is applied at setup on the next statements.
				manualDateFormat.setEnabled(!checked);

				propagateChangeInCurrencyOrDateFormat();
				
				return true;
			}
		});
		manualDateFormat.setEnabled(!defaultDateFormat.isChecked());
		manualDateFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				propagateChangeInCurrencyOrDateFormat();
				
				return true;
			}
		});

		String defaultCurrencyPre = getString(R.string.default_currency_summary);
		defaultCurrency.setSummary(defaultCurrencyPre + " " + getPhoneDefaultCurrency().getCurrencyCode());
		defaultCurrency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean checked = (Boolean) newValue;
				manualCurrency.setEnabled(!checked);
				
				// Uses the new checkbox value, not the stored one. Checked gives the phone's
				// currency; unchecked gives the saved manual_currency, which is "USD" if none was
				// ever chosen.
				Currency currency = getCurrencyHelper(getApplicationContext(), checked);
				String currencyCode = currency.getCurrencyCode();

				// Update the DB
				ExchangeRateManager.recalculateTransactionsDueToNewDefaultCurrency(getApplicationContext(), currencyCode);
				
				// Update the rolling balances
				AccountManager.updateBalanceForAllAccounts(getApplicationContext());

				propagateChangeInCurrencyOrDateFormat();
				
				return true;
			}
		});
		populateCurrencies();
		manualCurrency.setEnabled(!defaultCurrency.isChecked());
		manualCurrency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The list's entry values are the same strings as its labels (see
				// populateCurrencies), so newValue is passed on unchanged as the currency string.
				String currency = (String) newValue;
				// Update the DB
				ExchangeRateManager.recalculateTransactionsDueToNewDefaultCurrency(getApplicationContext(), currency);
				
				// Update the rolling balances
				AccountManager.updateBalanceForAllAccounts(getApplicationContext());
				
				// Unlike the default-currency checkbox path, this path also reports the picked
				// currency to SharedPreferencesManager. It runs after the transaction
				// recalculation and balance update.
				SharedPreferencesManager.notifyCurrencyPicked(getApplicationContext(), currency);

				propagateChangeInCurrencyOrDateFormat();
				
				return true;
			}
		});
		
		exchangeRatesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The dialog is built on the activity itself, not the application context, because
				// a dialog window needs an activity to attach to.
				ListExchangeRatesDialog ler = new ListExchangeRatesDialog(Preferences.this);
				ler.show();
				return true;
			}
		});


		firstWeekDayPref.setSummary(getFirstWeekDaySummary(ctx));
		firstWeekDayPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final Context ctx = getApplicationContext();
				String newWeekday = (String) newValue;
				// Converts the localized weekday label into a Calendar constant, for example the
				// "Monday" label gives Calendar.MONDAY. The stored week data for all transactions
				// is then rebuilt with that start day before the database is closed.
				int firstWeekDay = parseFirstWeekdayToInt(ctx, newWeekday);
				DataBase db = new DataBase(ctx);
				db.updateWeeksForAllTransactions(firstWeekDay);
				db.close();
				firstWeekDayPref.setSummary(newWeekday);
				
				// Refresh UI
				new Handler().postDelayed(new Runnable() {
				    public void run() {
				    	if (BudgetFragment.hasActiveInstance()) {
				    		BudgetFragment.instance.updatePeriodBrowser();
				    		BudgetFragment.instance.updateBudgetList();
				    	}
				    	
				    	if (ListFragment.hasActiveInstance()) {
				    		ListFragment.instance.updateTransactionsList();
				    	}
				    }
				}, 1000);
				
				return true;
			}
		});
		
		numberOfBackupsToKeepPref.setSummary(getNumberOfBackupsToKeepSummary(ctx, getNumberOfBackupsToKeep(ctx)));
		numberOfBackupsToKeepPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String numberOfBackupsToKeepStr = (String) newValue;
				// The entry value must be numeric or parseInt throws. A value of 0 or less is
				// shown as "unlimited" by getNumberOfBackupsToKeepSummary.
				int numberOfBackupsToKeep = Integer.parseInt(numberOfBackupsToKeepStr);
				numberOfBackupsToKeepPref.setSummary(getNumberOfBackupsToKeepSummary(ctx, numberOfBackupsToKeep));
				return true;
			}
		});

		// The summary shows the stored localized size label, or the "large" label when nothing is
		// stored, the same default that getGraphTextSize uses.
		String graphLabelSize = getStringPref(ctx, "graph_label_size", getString(R.string.large));
		graphLabelSizePref.setSummary(graphLabelSize);
		graphLabelSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				graphLabelSizePref.setSummary((String) newValue);
				return true;
			}
		});
		
		// The first-row content choice applies only to the non-compact layout, so it is disabled
		// while compact layout is stored as on.
		contentOfFirstRowInListElements.setEnabled(!getBooleanPref(ctx, "use_compact_list_layout", false));
		useCompactListLayoutPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean newBoolValue = (Boolean) newValue;
				contentOfFirstRowInListElements.setEnabled(!newBoolValue);
				if (ListFragment.hasActiveInstance()) {
		    		ListFragment.instance.updateTransactionsList();
		    	}
				return true;
			}
		});
		
		// The stored value is a localized label, and "none" is the default. Calling
		// populateExternalStorage here means that opening this screen with "none" selected unlinks
		// Dropbox and clears its token again.
		String externalStorage = getStringPref(ctx, "external_storage", getString(R.string.none));
		populateExternalStorage(externalStorage);
		externalStoragePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				populateExternalStorage((String) newValue);			
				return true;
			}
		});
		
		colorBlindModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The formatter cache is refreshed only when the list fragment is active.
				// Otherwise only the new boolean is saved.
				if (ListFragment.hasActiveInstance()) {
					CurrencyFormatterCache.refreshCache();
		    		ListFragment.instance.updateTransactionsList();
		    	}
				return true;
			}
		});
		
		richAutoCompletionEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only marks the auto-completion data as dirty; the new value is read later
				// through isRichAutoCompletionEnabled.
				AutoCompletionManager.setDirty();
				return true;
			}
		});
		
		String contentOfFirstRowInListElementsStr = getStringPref(ctx, "content_of_first_row_in_list_elements", getString(R.string.description));
		contentOfFirstRowInListElements.setSummary(contentOfFirstRowInListElementsStr);
		contentOfFirstRowInListElements.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				contentOfFirstRowInListElements.setSummary((String) newValue);
				if (ListFragment.hasActiveInstance()) {
		    		ListFragment.instance.updateTransactionsList();
		    	}
				return true;
			}
		});
		
		// Shows the stored decimal count, which is "2" when unset.
		numberOfDecimalsPref.setSummary(String.valueOf(getNumberOfDecimals(getApplicationContext())));
		numberOfDecimalsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String newValueStr = (String) newValue;
				final int newValueInt = Integer.parseInt(newValueStr);
				// The decimal count and the formatter cache are updated right away.
				// propagateChangeInCurrencyOrDateFormat posts its fragment refresh 600 ms later,
				// so that redraw uses the new formatting.
				CurrencyUtil.refreshNumberOfDecimals(newValueInt);
				CurrencyFormatterCache.refreshCache();
				propagateChangeInCurrencyOrDateFormat();
				
				// Update the 'number of decimals' setting to the new number specified by the user
				numberOfDecimalsPref.setSummary(newValueStr);
				
				return true;
			}
		});
		
		// useLightTheme may itself write a default ui_theme value the first time, so calling it
		// here can change the stored preferences.
		uiThemePref.setTitle(getString(useLightTheme(getApplicationContext()) ? R.string.light_theme : R.string.dark_theme));
		uiThemePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stored values are the fixed tokens "light_theme" and "dark_theme", which
				// keyChangeHack and useLightTheme also use. Only the title changes here, and the
				// summary asks the user to restart the app.
				if (((String) newValue).equals("light_theme")) {
					uiThemePref.setTitle(getString(R.string.light_theme));
				} else {
					uiThemePref.setTitle(getString(R.string.dark_theme));
				}
				uiThemePref.setSummary(R.string.must_restart_the_app_message);
				
				return true;
			}
		});
		
		// Shows a readable language name resolved by getConfiguredLanguage, not the stored code.
		languagePref.setSummary(getConfiguredLanguage(ctx));
		languagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				languagePref.setSummary(R.string.must_restart_the_app_message);				
				return true;
			}
		});
	}
	
	/**
	 * The same array fills both labels and values, so the string the user picks is exactly what is
	 * stored as manual_currency. getCurrencyHelper later passes that string to
	 * Currency.getInstance.
	 */
	private void populateCurrencies() {
		String[] currencies = CurrencyUtil.getAllCurrencies(getApplicationContext(), false);
		manualCurrency.setEntries(currencies);
		manualCurrency.setEntryValues(currencies);
	}
	
	/**
	 * Called both at setup and on change. Choosing the "none" label unlinks Dropbox and clears the
	 * stored access token, and any other label is simply shown as the summary.
	 */
	private void populateExternalStorage(String selected) {
		if (selected.equals(getString(R.string.none))) {
			externalStoragePref.setSummary(getString(R.string.no_external_storage_configured_short));
			new DropBoxBackupManager(getApplicationContext()).unlinkDropbox();
			SharedPreferencesManager.clearDropBoxAccessToken(getApplicationContext());
		}
		else {
			externalStoragePref.setSummary(selected);
		}
	}

	/**
	 * Enabling protection only enables the PIN field and prompts the user to set a PIN; nothing is
	 * stored until a PIN is entered. Disabling it overwrites "pin" with an empty string using a
	 * synchronous commit, which getPIN then treats as no PIN.
	 */
	private OnPreferenceChangeListener createOnPINClickedListener() {
		return new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = (Boolean) newValue;
				pinDialogPref.setEnabled(enabled);
				if (enabled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
					builder.setMessage(R.string.please_set_PIN)
						   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// Clear previous PIN on disable
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("pin", "").commit();
				}
				return true;
			}
		};
	}

	/**
	 * UI handles looked up by key in onCreate; each one is cast to the type that R.xml.preferences
	 * is expected to declare for that key.
	 */
	private CheckBoxPreference usePINProtectionPref;
	private PasswordDialogPreference pinDialogPref;
	private CheckBoxPreference defaultDateFormat;
	private ListPreference manualDateFormat;
	private CheckBoxPreference defaultCurrency;
	private ListPreference manualCurrency;
	private Preference exchangeRatesPref;
	private ListPreference firstWeekDayPref;
	private ListPreference graphLabelSizePref;
	private CheckBoxPreference useCompactListLayoutPref;
	private CheckBoxPreference colorBlindModePref;
	private CheckBoxPreference richAutoCompletionEnabledPref;
	private ListPreference contentOfFirstRowInListElements;
	private ListPreference externalStoragePref;
	private ListPreference numberOfDecimalsPref;
	private ListPreference numberOfBackupsToKeepPref;
	private ListPreference uiThemePref;
	private ListPreference languagePref;
	
	
	/**
	 * Returns the stored PIN only when protection is enabled and the value is exactly four ASCII
	 * digits, for example "0427". A value such as "123" or "12345" returns null, so callers treat
	 * it as no PIN.
	 */
	public static String getPIN(Context ctx) {
		boolean usePin = getBooleanPref(ctx, "use_pin_protection", false);
		String pin = getStringPref(ctx, "pin", "");
		if (usePin && pin.matches("\\d{4}")) {
			return pin;
		}
		return null;
	}
	
	/**
	 * Returns a new formatter on each call. The default uses the device's short date style, and
	 * the manual path builds a SimpleDateFormat from the stored pattern ("dd/MM/yyyy" if unset) in
	 * the default locale.
	 */
	public static DateFormat dateFormat(Context ctx) {
		if (getBooleanPref(ctx, "default_dateformat", true)) {
			return DateFormat.getDateInstance(DateFormat.SHORT);
		} else {
			String dateFormatStr = getStringPref(ctx, "manual_dateformat", "dd/MM/yyyy");
			return new SimpleDateFormat(dateFormatStr);
		}
	}
	
	public static Currency getCurrency(Context ctx) {
		// Reads default_currency (true if unset) and lets getCurrencyHelper choose between the
		// phone currency and the manual one.
		Currency currency = getCurrencyHelper(ctx, getBooleanPref(ctx, "default_currency", true));
		return currency;
	}
	
	/**
	 * Takes useDefault as a parameter so that the checkbox listener can pass a value that is not
	 * yet saved. Currency.getInstance throws IllegalArgumentException for a string that is not an
	 * ISO 4217 code.
	 */
	private static Currency getCurrencyHelper(Context ctx, boolean useDefault) {
		if (useDefault) {
			return getPhoneDefaultCurrency();
		} else {
			String currencyStr = getStringPref(ctx, "manual_currency", "USD");
			Currency currencyObj = Currency.getInstance(currencyStr);
			return currencyObj;
		}
	}
	
	private static Currency getPhoneDefaultCurrency() {
		try {
			// Currency.getInstance(Locale) throws IllegalArgumentException when the locale's
			// country has no currency, for example a language-only locale with an empty country.
			return Currency.getInstance(Locale.getDefault());
		} catch(IllegalArgumentException e) {
			// Fall back to "US" if the default language/country isn't resolvable to a currency
			return Currency.getInstance(Locale.US);
		}
	}
	
	/**
	 * Each of these simple getters reads one boolean key, with the default given inline when
	 * nothing is stored.
	 */
	public static boolean isEditorCurrencyBtnEnabled(Context ctx) {
		return getBooleanPref(ctx, "editor_currency_btn_enabled", false);
	}
	
	public static boolean isClearedEnabled(Context ctx) {
		return getBooleanPref(ctx, "cleared_enabled", true);
	}
	
	public static boolean isRichAutoCompletionEnabled(Context ctx) {
		return getBooleanPref(ctx, "rich_auto_completion", false);
	}
	
	public static boolean isEndOfMonthBalanceEnabled(Context ctx) {
		return getBooleanPref(ctx, "end_of_month_balance_enabled", true);
	}
	
	public static boolean isExcludeFiltersEnabled(Context ctx) {
		return getBooleanPref(ctx, "exclude_filters_enabled", false);
	}
	
	public static boolean isForceVisibleBudgetsEnabled(Context ctx) {
		return getBooleanPref(ctx, "force_visible_budgets_enabled", false);
	}
	
	/**
	 * Maps the stored localized label to a text size: small 12, medium 16, large 19, xlarge 23.
	 * The label is compared in the current language, so a label saved under another language
	 * matches no branch and gives 16.
	 */
	public static int getGraphTextSize(Context ctx) {
		String str = getStringPref(ctx, "graph_label_size", ctx.getString(R.string.large));
		if (str.equals(ctx.getString(R.string.small))) {
			return 12;
		} else if (str.equals(ctx.getString(R.string.medium))) {
			return 16;
		} else if (str.equals(ctx.getString(R.string.large))) {
			return 19;
		} else if (str.equals(ctx.getString(R.string.xlarge))) {
			return 23;
		} else {
			// Default (never happens)
			return 16;
		}
	}
	
	/**
	 * Stored values are localized labels. The comma label and any unmatched value both give ",".
	 */
	public static String getCSVDelimiter(Context ctx) {
		String str = getStringPref(ctx, "csv_delimiter", ctx.getString(R.string.comma));
		if (str.equals(ctx.getString(R.string.semicolon))) {
			return ";";
		} else if (str.equals(ctx.getString(R.string.tab))) {
			// The delimiter is typed as a raw character inside the quotes rather than as an escape
			// sequence, so reformatting the source can change it.
			return "	";
		} else {
			// Default (never happens)
			return ",";
		}
	}
	
	public static int getNumberOfBackupsToKeep(Context ctx) {
		// Defaults to 5 when unset. A non-numeric stored string makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getStringPref(ctx, "number_of_backups_to_keep", "5"));
	}
	
	public static int getNumberOfDecimals(Context ctx) {
		// Defaults to 2 when unset. The result feeds the summary in onCreate, and the listener
		// passes new values to CurrencyUtil.refreshNumberOfDecimals.
		return Integer.parseInt(getStringPref(ctx, "number_of_decimals", "2"));
	}
	
	/**
	 * For example, 5 replaces the "NUMBER" placeholder in the summary resource with "5", while 0
	 * or any negative value gives the "unlimited" string.
	 */
	private static String getNumberOfBackupsToKeepSummary(Context ctx, int numberOfBackupsToKeep) {
		if (numberOfBackupsToKeep <= 0) {
			return ctx.getResources().getString(R.string.unlimited);
		} else {
			String str = ctx.getResources().getString(R.string.number_of_backups_to_keep_summary);
			return str.replace("NUMBER", String.valueOf(numberOfBackupsToKeep));
		}
	}
	
	public static int getFirstWeekDay(Context ctx) {
		// When unset, the default follows the device Calendar: the "sunday" label if the locale
		// starts weeks on Sunday, otherwise the "monday" label, even for locales that start on
		// another day.
		String firstWeekday = getStringPref(ctx, "first_week_day", ctx.getString(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY ? R.string.sunday : R.string.monday));
		return parseFirstWeekdayToInt(ctx, firstWeekday);
	}
	
	/**
	 * Compares against the weekday labels in the current language. A label stored under another
	 * language, or any other string, falls through to Calendar.MONDAY.
	 */
	private static int parseFirstWeekdayToInt(Context ctx, String firstWeekday) {
		if (firstWeekday.equals(ctx.getString(R.string.sunday))) {
			return Calendar.SUNDAY;
		} else if (firstWeekday.equals(ctx.getString(R.string.monday))) {
			return Calendar.MONDAY;
		} else if (firstWeekday.equals(ctx.getString(R.string.tuesday))) {
			return Calendar.TUESDAY;
		} else if (firstWeekday.equals(ctx.getString(R.string.wednesday))) {
			return Calendar.WEDNESDAY;
		} else if  (firstWeekday.equals(ctx.getString(R.string.thursday))) {
			return Calendar.THURSDAY;
		} else if (firstWeekday.equals(ctx.getString(R.string.friday))) {
			return Calendar.FRIDAY;
		} else if (firstWeekday.equals(ctx.getString(R.string.saturday))) {
			return Calendar.SATURDAY;
		} else { // never happens
			return Calendar.MONDAY;
		}
	}
	
	/**
	 * Uses the same default as getFirstWeekDay, so the summary shows the label that would actually
	 * be applied.
	 */
	private static String getFirstWeekDaySummary(Context ctx) {
		return getStringPref(ctx, "first_week_day", ctx.getString(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY ? R.string.sunday : R.string.monday));
	}
	
	public static boolean useCompactListLayout(Context ctx) {
		return getBooleanPref(ctx, "use_compact_list_layout", false);
	}
	
	/**
	 * True only when the stored label equals the current-language "category" label. An unset value
	 * defaults to the "description" label and therefore gives false.
	 */
	public static boolean showCategoryAsFirstRowInListElements(Context ctx) {
		String contentOfFirstRowInListElementsStr = getStringPref(ctx, "content_of_first_row_in_list_elements", ctx.getString(R.string.description));
		return contentOfFirstRowInListElementsStr.equals(ctx.getString(R.string.category));
	}
	
	public static boolean useColorBlindMode(Context ctx) {
		return getBooleanPref(ctx, "color_blind_mode", false);
	}
	
	/**
	 * Only an exact match with the localized "dropbox" label selects DROPBOX, and every other
	 * value, including an unset one, gives NONE.
	 */
	public static ExternalStorageEnum getExternalStorage(Context ctx) {
		String externalStorage = getStringPref(ctx, "external_storage", ctx.getString(R.string.none));
		if (externalStorage.equals(ctx.getString(R.string.dropbox))) {
			return ExternalStorageEnum.DROPBOX;
		} else {
			return ExternalStorageEnum.NONE;
		}
	}
	
	public static boolean useLightTheme(Context ctx) {
		// Runs first so that a theme stored as a localized label is rewritten to a token before
		// the comparisons below.
		keyChangeHack(ctx);
		
		// "unset" is a sentinel that matches neither token, so a missing value reaches the branch
		// that picks a default.
		String uiTheme = getStringPref(ctx, "ui_theme", "unset");
		if (uiTheme.equals("light_theme")) {
			return true;
		} else if (uiTheme.equals("dark_theme")) {
			return false;
		} else {
			// Theme not found. If key-value DB doesn't exist, make light theme default, otherwise make dark theme default.
	    	boolean kvDBExists;
	    	KeyValueDB db = new KeyValueDB(ctx);
	    	// A stored LAST_UPDATED_VERSION_KEY value is treated as proof that the key-value
	    	// database already existed. A null value means the light-theme path below is taken.
	    	String lastUpdatedVersion = db.getKeyValue(KeyValueDB.LAST_UPDATED_VERSION_KEY);
	    	db.close();
	    	if (lastUpdatedVersion == null) {
	    		kvDBExists = false;
	    	} else {
	    		kvDBExists = true;
	    	}
			
	    	if (kvDBExists) {
	    		// KV DB exists, enable dark theme as default
	    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		    	SharedPreferences.Editor editor = sharedPref.edit();
		    	editor.putString("ui_theme", "dark_theme");
		    	// The chosen default is committed synchronously, so later calls take the direct
		    	// branches above and this database lookup happens only once per install.
		    	editor.commit();
		    	return false;
	    	} else {
	    		// Default to light theme, this is a new user
	    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		    	SharedPreferences.Editor editor = sharedPref.edit();
		    	editor.putString("ui_theme", "light_theme");
		    	editor.commit();
		    	return true;
	    	}
		}
	}
	
	
	/**
	 * Changes key-value settings from "Light Theme" and "Dark Theme" to "light_theme" and "dark_theme".
	 * Should be run before reading the "ui_theme" setting.
	 */
	@Deprecated
	private static void keyChangeHack(Context ctx) {
		String oldKey = "ui_theme";
		String oldLightThemeValue = ctx.getString(R.string.light_theme);
		String oldDarkThemeValue = ctx.getString(R.string.dark_theme);
		// "unset" cannot equal either label, so a missing key leads to no write.
		String oldString = getStringPref(ctx, oldKey, "unset");
		// The labels are resolved in the current language, so only a value stored in that same
		// language is migrated.
		if (oldString.equals(oldLightThemeValue)) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(oldKey, "light_theme");
			editor.commit();
		} else if (oldString.equals(oldDarkThemeValue)) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(oldKey, "dark_theme");
			editor.commit();
		}
	}
	
	/**
	 * Changes the process-wide default Locale and the application context's resources, but returns
	 * the same ctx that was passed in. An empty or unknown code is not in AVAILABLE_LANGUAGES, so
	 * nothing changes.
	 */
	public static Context updateContextWithConfiguredLanguage(Context ctx) {
		/*
		 * 1. Check which locale the user has configured.
		 * 2. If the language is not available, leave the locale unchanged.
		 * 3. Set the default locale.
		 * 4. Update the context with the updated default locale.
		 */
		String configuredLanguage = getStringPref(ctx, "language", ""); // "" means default
		Locale defaultLocale = Locale.getDefault();
		Locale appliedLocale = null;
		if (AVAILABLE_LANGUAGES.contains(configuredLanguage)) {
			// Keeps the device's country with the chosen language, for example "fr" on a device
			// set to en_US gives fr_US.
			appliedLocale = new Locale(configuredLanguage, defaultLocale.getCountry());
		}
		
		if (appliedLocale != null) {			
			// Set the language.
			Locale.setDefault(appliedLocale);
			Configuration config = new Configuration();
			config.locale = appliedLocale;
			// updateConfiguration is given null display metrics, which keeps the current metrics.
			ctx.getApplicationContext().getResources().updateConfiguration(config, null);
		}
		
		return ctx;
	}
	
	private static String getConfiguredLanguage(Context ctx) {
		String configuredLanguage = getStringPref(ctx, "language", "");
		// Looks the stored code up in the languages_code array, with -1 when it is not found. The
		// same index is later used in the parallel languages array of display names.
		int configuredLanguageIndex = Util.getPositionInArray(configuredLanguage, ctx.getResources().getStringArray(R.array.languages_code), -1);
		// Fallback order: the stored code, then the device language if the app supports it, then
		// "en". For example, an empty stored value on a German device resolves to the index of
		// "de".
		if (configuredLanguageIndex < 0 && AVAILABLE_LANGUAGES.contains(Locale.getDefault().getLanguage())) {
			configuredLanguageIndex = Util.getPositionInArray(Locale.getDefault().getLanguage(), ctx.getResources().getStringArray(R.array.languages_code), -1);
		}
		if (configuredLanguageIndex < 0) {
			configuredLanguageIndex = Util.getPositionInArray("en", ctx.getResources().getStringArray(R.array.languages_code), -1); // Default is English
		}
		return ctx.getResources().getStringArray(R.array.languages)[configuredLanguageIndex];
	}
	
	/**
	 * Language codes the app offers. Both updateContextWithConfiguredLanguage and
	 * getConfiguredLanguage check against this set, so a new language must be added here as well
	 * as to the resource arrays.
	 */
	private static Set<String> AVAILABLE_LANGUAGES = new HashSet<String>(Arrays.asList("en", "de", "es", "pt", "fr", "it", "ru", "sv", "nb", "ko"));
	
	private void propagateChangeInCurrencyOrDateFormat() {
		// Posted 600 ms later on the current thread's looper. Each fragment is refreshed only when
		// hasActiveInstance reports it; the budget and accounts fragments are refreshed by calling
		// their onResume directly.
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	if (RegisterFragment.hasActiveInstance()) {
		    		RegisterFragment.instance.updateDateFormatAndCurrency();
		    	}
		    	if (ListFragment.hasActiveInstance()) {
		    		ListFragment.instance.updateTransactionsList();
		    	}
		    	if (GraphFragment.hasActiveInstance()) {
		    		GraphFragment.instance.updateGraph();
		    	}
		    	if (BudgetFragment.hasActiveInstance()) {
		    		BudgetFragment.instance.onResume();
		    	}
		    	if (AccountsFragment.hasActiveInstance()) {
		    		AccountsFragment.instance.onResume();
		    	}
		    }
		}, 600);
	}
	
	/**
	 * A null context logs a warning and returns the default, so callers without a context still
	 * get a usable value. A key stored under a different type makes SharedPreferences.getString
	 * throw ClassCastException.
	 */
	private static String getStringPref(Context ctx, String pref, String defaultValue) {
		if (ctx == null) {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getStringPref " + pref);
			return defaultValue;
		}
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(pref, defaultValue);
	}
	
	/**
	 * Same null-context rule as getStringPref. It reads the default SharedPreferences, the store
	 * that this PreferenceActivity writes to.
	 */
	private static boolean getBooleanPref(Context ctx, String pref, boolean defaultValue) {
		if (ctx == null) {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getBooleanPref " + pref);
			return defaultValue;
		}
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(pref, defaultValue);
	}

}
