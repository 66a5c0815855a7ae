/*
 * Runs the transaction editor screen: the form holds date, time, account, description, category
 * (or a split over up to four sub-categories), tags, amount, currency, expense/income sign,
 * cleared flag and note. editTransaction and description suggestions fill the form from the
 * database, and saveBtnClicked validates it, writes through TransactionManager and
 * SplitCategoryDB, then clears it after a short delay. The static idToEdit is positive only in
 * edit mode, and the static instance lets other screens reach the live fragment. Every spinner
 * shares one selection callback, and skipNextItemSelectedEventForSpinner swallows the events
 * caused by code changing a spinner's adapter or selection. In the free build each save is
 * followed by a banner or an interstitial ad.
 */
package com.raldavex.moneywise_free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.raldavex.moneywise_free.accounts.AccountDO;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.autocompletion.AutoCompletionManager;
import com.raldavex.moneywise_free.categories.CategoryAccessor;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.categories.OnSplitCategoriesListener;
import com.raldavex.moneywise_free.categories.SelectCategorySpinner;
import com.raldavex.moneywise_free.categories.SplitCategoryDialog;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.db.SplitCategoryDB;
import com.raldavex.moneywise_free.dialogs.CalculatorDialog;
import com.raldavex.moneywise_free.dialogs.OnAmountSetListener;
import com.raldavex.moneywise_free.tags.OnTagsUpdatedListener;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.tags.TagSelectionDialog;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.SplitCategoryDO;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;
import com.raldavex.moneywise_free.util.AdUtil;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.DateUtil;
import com.raldavex.moneywise_free.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance listens for clicks, spinner selections, editor actions and suggestion clicks on all
 * its views, and each callback dispatches on the view id.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
	private TextView dateField;
	private TextView timeField;
	private Spinner accountSpinner;
	private AutoCompleteTextView descriptionField;
	private SelectCategorySpinner categorySpinner;
	private View focusCatcher;
	private LinearLayout tags;
	private TextView tagsHint;
	private EditText amountField;
	private TextView currencyLabel;
	private Button changeCurrencyBtn;
	private Button expenseIncomeBtn;
	private CheckBox clearedChb;
	private TextView enterNoteLabel;
	private EditText noteField;
	private Button saveBtn;
	private Button clearBtn;

	/**
	 * Set in onAttach and cleared in onDetach; hasActiveInstance and hideSoftKeyboardIfOpen read
	 * it.
	 */
	public static RegisterFragment instance;
	/**
	 * Ids of the chosen tags; the tag dialog and populateDataFromDatabase replace the whole set,
	 * and clearForm empties it.
	 */
	private Set<Integer> selectedTags = new HashSet<Integer>();
	/**
	 * Amounts are typed as positive numbers; this flag decides the stored sign, negative for an
	 * expense.
	 */
	private boolean isExpense = true;
	/**
	 * True between onSaveInstanceState and the end of the next onResume; while true the date is
	 * not reset to today, the cleared checkbox keeps its value and onStart redraws the tags.
	 */
	private boolean isRestoringSavedInstanceState;
	/**
	 * -1 while entering a new transaction; a positive id puts the form in edit mode (see
	 * updatingTransaction). Static, so it is shared by all instances of the fragment.
	 */
	static long idToEdit = -1;
	/**
	 * The record as it was loaded; on update it supplies the recurring and transfer ids and the
	 * old category, which decides whether old split rows are deleted.
	 */
	private static TransactionDO loadedTransactionDO;
	/**
	 * When true, the date field keeps its value across saves and resumes instead of going back to
	 * today; the date turns red while locked.
	 */
	private boolean lockDate;
	/**
	 * Only the time of day of this value is used, since getDateTime copies it onto the date
	 * field's day; null means the current time.
	 */
	private Date timeFractionOfTransactionDate;
	private Handler handler;
	private DateFormat dateFormat;
	private static DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	private AdView bannerAd;
	private InterstitialAd interstitialAd;
	/**
	 * Decided in loadAd; when true the next save shows an interstitial after clearing the form
	 * instead of the banner.
	 */
	private boolean showInterstitialAdNextTime;
	private List<String> autoSuggestionKeys;

	private LinearLayout splitCategories;
	private LinearLayout split1Layout;
	private LinearLayout split2Layout;
	private LinearLayout split3Layout;
	private LinearLayout split4Layout;
	private TextView splitCategoriesHeader;
	private SelectCategorySpinner split1CategorySpinner;
	private SelectCategorySpinner split2CategorySpinner;
	private SelectCategorySpinner split3CategorySpinner;
	private SelectCategorySpinner split4CategorySpinner;
	private EditText split1AmountField;
	private EditText split2AmountField;
	private EditText split3AmountField;
	private EditText split4AmountField;

	private CategoryAccessor categoryAccessor;
	/**
	 * Ids of spinners whose next onItemSelected call was caused by code and must be ignored once;
	 * each entry is removed when it is consumed.
	 */
	private Set<Integer> skipNextItemSelectedEventForSpinner = new HashSet<Integer>();
	/**
	 * getAllCategories(true) inserts the Split entry here, right after the "select one" entry at
	 * 0, so later categories sit one place further than in the accessor list.
	 */
	private static final int SPLIT_CATEGORY_POS = 1;
	/**
	 * Becomes true once the user confirms a non-zero amount; while false,
	 * updateSplitCategoryHeader overwrites the amount with the split total.
	 */
	boolean isAmountFieldDirty;
	/**
	 * Remembered on each user pick so updateCategorySpinner can restore the choice when it
	 * rebuilds the spinner in onStart.
	 */
	private CategoryKey lastSelectedCategory;

	public static boolean hasActiveInstance() {
		return instance != null && instance.isAdded();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained fragment object survives configuration changes, so fields such as
		// selectedTags, isExpense and lockDate outlive the view that is inflated again here.
		setRetainInstance(true);
		View view = inflater.inflate(R.layout.register_fragment, container, false);
		dateField = (TextView) view.findViewById(R.id.edit_date);
		timeField = (TextView) view.findViewById(R.id.time);
		accountSpinner = (Spinner) view.findViewById(R.id.accounts);
		descriptionField = (AutoCompleteTextView) view.findViewById(R.id.edit_description);
		categorySpinner = (SelectCategorySpinner) view.findViewById(R.id.category_spinner);
		focusCatcher = view.findViewById(R.id.focus_catcher);
		tags = (LinearLayout) view.findViewById(R.id.tags);
		tagsHint = (TextView) view.findViewById(R.id.tags_hint);
		amountField = (EditText) view.findViewById(R.id.edit_amount);
		currencyLabel = (TextView) view.findViewById(R.id.currencyLabel);
		changeCurrencyBtn = (Button) view.findViewById(R.id.change_currency_btn);
		expenseIncomeBtn = (Button) view.findViewById(R.id.expense_income_btn);
		clearedChb = (CheckBox) view.findViewById(R.id.cleared_chb);
		enterNoteLabel = (TextView) view.findViewById(R.id.enter_note);
		noteField = (EditText) view.findViewById(R.id.note);
		saveBtn = (Button) view.findViewById(R.id.editSave);
		clearBtn = (Button) view.findViewById(R.id.editClear);
		bannerAd = (AdView) view.findViewById(R.id.editor_ad);
		splitCategories = (LinearLayout) view.findViewById(R.id.split_categories);
		splitCategoriesHeader = (TextView) view.findViewById(R.id.split_categories_header);
		split1Layout = (LinearLayout) view.findViewById(R.id.split1_layout);
		split2Layout = (LinearLayout) view.findViewById(R.id.split2_layout);
		split3Layout = (LinearLayout) view.findViewById(R.id.split3_layout);
		split4Layout = (LinearLayout) view.findViewById(R.id.split4_layout);
		split1CategorySpinner = (SelectCategorySpinner) view.findViewById(R.id.split1_category);
		split2CategorySpinner = (SelectCategorySpinner) view.findViewById(R.id.split2_category);
		split3CategorySpinner = (SelectCategorySpinner) view.findViewById(R.id.split3_category);
		split4CategorySpinner = (SelectCategorySpinner) view.findViewById(R.id.split4_category);
		split1AmountField = (EditText) view.findViewById(R.id.split1_amount);
		split2AmountField = (EditText) view.findViewById(R.id.split2_amount);
		split3AmountField = (EditText) view.findViewById(R.id.split3_amount);
		split4AmountField = (EditText) view.findViewById(R.id.split4_amount);
		// Always allow "Split" in the first spinner:
		categorySpinner.setIncludeSplitCategory(true);
		// Never allow "Split" in the subcategory spinners:
		split1CategorySpinner.setIncludeSplitCategory(false);
		split2CategorySpinner.setIncludeSplitCategory(false);
		split3CategorySpinner.setIncludeSplitCategory(false);
		split4CategorySpinner.setIncludeSplitCategory(false);

		// Every spinner reports to the same onItemSelected, which tells them apart by the parent's
		// id.
		accountSpinner.setOnItemSelectedListener(this);
		categorySpinner.setOnItemSelectedListener(this);
		dateField.setOnClickListener(this);
		timeField.setOnClickListener(this);
		descriptionField.setOnEditorActionListener(this);
		descriptionField.setOnItemClickListener(this);
		descriptionField.setId(R.id.edit_description);
		tags.setOnClickListener(this);
		amountField.setOnEditorActionListener(this);
		view.findViewById(R.id.calculator).setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		changeCurrencyBtn.setOnClickListener(this);
		expenseIncomeBtn.setOnClickListener(this);
		enterNoteLabel.setOnClickListener(this);
		split1CategorySpinner.setOnItemSelectedListener(this);
		split2CategorySpinner.setOnItemSelectedListener(this);
		split3CategorySpinner.setOnItemSelectedListener(this);
		split4CategorySpinner.setOnItemSelectedListener(this);
		split1AmountField.setOnEditorActionListener(this);
		split2AmountField.setOnEditorActionListener(this);
		split3AmountField.setOnEditorActionListener(this);
		split4AmountField.setOnEditorActionListener(this);

		// A long press on the date opens the menu built in onCreateContextMenu, offering date lock
		// and time entry.
		registerForContextMenu(dateField);
		// Brings the button text and colour in line with isExpense, which may have been kept from
		// a previous view.
		updateExpenseIncomeBtn();
		loadAd();

		// Done on the note field only closes the keyboard; returning false lets the default action
		// handling go on.
		noteField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Util.closeSoftKeyboard(noteField);
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh handler per start; saveBtnClicked copies it to post its delayed tasks.
		handler = new Handler();
		// Must exist before the spinners are filled, because getAllCategories and the position
		// lookups go through it.
		categoryAccessor = new CategoryAccessor(getActivity());
		// The banner stays hidden until a save calls showBannerAd.
		bannerAd.setVisibility(View.GONE);
		updateAccountSpinner();
		updateCategorySpinner();
		updateSplitCategoryHeader();
		updateSplitCategorySpinners();
		populateAutoSuggest();
		activateSpacersIfLargeScreen();

		// The retained selectedTags must be drawn again into the newly inflated tags layout.
		if (isRestoringSavedInstanceState) {
			updateTags();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		bannerAd.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Button labels go back to the new-entry wording; editTransaction switches them to Cancel
		// and Update.
		clearBtn.setText(R.string.clear);
		saveBtn.setText(R.string.save);
		// The sticky currency is the default currency for new entries.
		changeCurrencyBtn.setText(SharedPreferencesManager.getStickyCurrency(getActivity()));
		clearedChb.setVisibility(Preferences.isClearedEnabled(getActivity()) ? View.VISIBLE : View.GONE);
		updateDateFormatAndCurrency();
		setDefaultIsCleared();
		setCorrectFocus();
		updateLockedDateMarker();
		// Cleared only after updateDateFormatAndCurrency and setDefaultIsCleared have read the
		// flag.
		isRestoringSavedInstanceState = false;
		hideSoftKeyboardIfOpen();
		bannerAd.resume();
	}

	@Override public void onDetach() {
		super.onDetach();
		instance = null;
	}

	@Override public void onDestroy() {
		if (bannerAd != null)
			bannerAd.destroy();
		super.onDestroy();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		// Records only whether state is being saved; onStart and onResume check the flag on the
		// way back.
		isRestoringSavedInstanceState = savedInstanceState != null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.edit_date) {
			// The menu inflater comes from the main activity held in MoneyWise.instance.
			MenuInflater inflater = MoneyWise.instance.getMenuInflater();
			inflater.inflate(R.menu.date_menu, menu);
			// The same menu item locks or unlocks, so its title shows which one it will do.
			if (lockDate) {
				menu.findItem(R.id.menu_lock_date).setTitle(R.string.unlock_date);
			}
			// Shows the time a save would use, taken from getDateTime, so it is the current time
			// when none was set.
			String timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(getDateTime());
			menu.findItem(R.id.menu_set_time).setTitle(getString(R.string.set_time)+" (" + timeText + ")");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_lock_date:
			// Toggles the lock and repaints the date colour right away.
			lockDate = !lockDate;
			updateLockedDateMarker();
			handled = true;
			break;
		case R.id.menu_set_time:
			showTimePicker();
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Entry point for editing an existing record: idToEdit is set first, so the form is in edit
	 * mode while it is filled.
	 */
	public void editTransaction(long transactionID) {
		idToEdit = transactionID;
		populateDataFromDatabase(transactionID, false);
		updateTags();
		// The currency button is always shown when editing, because getCurrencyCode reads the
		// button only while it is visible and the button now holds the record's currency.
		setCurrencyButtonVisibile(true);
		refreshCurrecy();
		clearBtn.setText(android.R.string.cancel);
		saveBtn.setText(R.string.update);
		// A loaded record's date is never treated as locked.
		lockDate = false;
		updateLockedDateMarker();
	}

	public void updateDateFormatAndCurrency() {
		// The date goes back to today unless state is being restored or the date is locked; an
		// empty field is always filled. Example: lockDate is true but the field is empty, so today
		// is still set.
		if ((!isRestoringSavedInstanceState && !lockDate) || dateField.getText().length() == 0) {
			setDateField(new Date());
		}
		updateTimeField();
		// The hint is zero formatted in the user's number format, without a currency sign, and all
		// five amount fields share it.
		String amountHint = CurrencyUtil.formatAmountWithNoCurrency(getActivity(), 0f);
		amountField.setHint(amountHint);
		split1AmountField.setHint(amountHint);
		split2AmountField.setHint(amountHint);
		split3AmountField.setHint(amountHint);
		split4AmountField.setHint(amountHint);
		// Whether the button or the plain label shows also decides where getCurrencyCode reads the
		// currency.
		setCurrencyButtonVisibile(Preferences.isEditorCurrencyBtnEnabled(getActivity()));
		refreshCurrecy();
	}

	private void loadAd() {
		// Only the free build loads ads; AdUtil decides whether an interstitial is due this time.
		if (AppType.isFree(getContext())) {
			showInterstitialAdNextTime = AdUtil.showInterstitialAd(getActivity());
			if (showInterstitialAdNextTime) {
				// Loading is asynchronous: interstitialAd stays null until onAdLoaded runs, and a
				// failed load leaves it null.
				InterstitialAd.load(getContext(), "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						interstitialAd = null;
					}
				});
			} else {
				// No interstitial is due, so any ad loaded earlier is dropped.
				interstitialAd = null;
			}
		}
	}

	private void showBannerAd() {
		if (AppType.isFree(getContext())) {
			// The shown count is recorded even on small screens, where no banner is loaded.
			AdUtil.notifyBannerAdShown(getActivity());
			if (!isSmallScreen()) {
				bannerAd.loadAd(AdUtil.getAdRequest(getActivity()));
				bannerAd.setVisibility(View.VISIBLE);
			}
			loadAd(); // get a new ad ready, but don't display it yet
		}
	}

	private void showInterstitialAd() {
		if (AppType.isFree(getContext())) {
			if (interstitialAd != null && getActivity() != null) {
				bannerAd.setVisibility(View.GONE);
				// Asks the activity to skip its next PIN check before the full-screen ad takes
				// over the screen.
				MoneyWise.instance.skipNextPINCheck();
				AdUtil.notifyInterstitialAdShown(getActivity());
				interstitialAd.show(getActivity());
				interstitialAd = null; // shown once; the banner stands in until the next one has loaded
				loadAd(); // get a new ad ready
			} else {
				showBannerAd();
			}
		}
	}

	private boolean isSmallScreen() {
		// Compares the raw display height in pixels; 800 or less counts as small.
		return getActivity().getWindowManager().getDefaultDisplay().getHeight() <= 800;
	}

	private void activateSpacersIfLargeScreen() {
		// Spacers appear only from 820 pixels up, so heights from 801 to 819 get neither spacers
		// nor the small-screen rule.
		if (getActivity().getWindowManager().getDefaultDisplay().getHeight() >= 820 && getView() != null) {
			getView().findViewById(R.id.spacer_editor_1).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.spacer_editor_2).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of the two: the editable currency button or the read-only label.
	 */
	private void setCurrencyButtonVisibile(boolean showCurrencyBtn) {
		if (showCurrencyBtn) {
			changeCurrencyBtn.setVisibility(View.VISIBLE);
			currencyLabel.setVisibility(View.GONE);
		} else {
			changeCurrencyBtn.setVisibility(View.GONE);
			currencyLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The same currency icon goes on the main amount field and all four split amount fields.
	 */
	private void refreshCurrecy() {
		String currency = getCurrencyCode();
		Drawable currencyImage = CurrencyUtil.getCurrencyImage(getActivity(), currency, false);
		amountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		currencyLabel.setText(CurrencyUtil.getCurrencyLabel(currency));
		split1AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		split2AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		split3AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
		split4AmountField.setCompoundDrawablesWithIntrinsicBounds(currencyImage, null, null, null);
	}

	private String getCurrencyCode() {
		String currency;
		// Example: with the button visible and reading "EUR", the result is "EUR"; with it hidden,
		// the currency from the preferences is used.
		if (changeCurrencyBtn.getVisibility() == View.VISIBLE) {
			currency = changeCurrencyBtn.getText().toString();
		} else {
			currency = Preferences.getCurrency(getActivity()).getCurrencyCode();
		}
		return currency;
	}

	public void updateAccountSpinner() {
		ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_item, AccountManager.getAccountNames(getActivity()));
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountAdapter);
		// Restores the last account picked here; with only one account the spinner is hidden but
		// still holds that account's index.
		accountSpinner.setSelection(SharedPreferencesManager.getStickyRegisterAccountIndex(getActivity()));
		accountSpinner.setVisibility(AccountManager.hasOnlyOneAccount(getActivity()) ? View.GONE : View.VISIBLE);
	}

	public void updateCategorySpinner() {
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_item, getAllCategories(true));
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// setAdapter fires a selection event, and without this mark it would be taken as a user
		// pick and could open the split dialog.
		skipNextItemSelectedEventForSpinner.add(R.id.category_spinner);
		categorySpinner.setAdapter(categoryAdapter);
		// Restores the last user pick after the rebuild, or "select one" when there is none.
		int catPos = lastSelectedCategory == null ? 0 : getSpinnerPositionForCategory(lastSelectedCategory);
		setCategorySpinnerSelection(catPos);
	}

	private void setCategorySpinnerSelection(int catPos) {
		// Selection is only set when it changes, because setting the same position fires no event
		// and a leftover skip mark would swallow the user's next pick.
		if (categorySpinner.getSelectedItemPosition() != catPos) {
			skipNextItemSelectedEventForSpinner.add(R.id.category_spinner);
			categorySpinner.setSelection(catPos);
		}
		// Runs even when the position is unchanged, so the selected entry is always shown trimmed.
		trimCategoryListElement(categorySpinner, catPos, true);
	}

	public void updateTags() {
		// Removes every child, including the hint view, which is added back when no tags are
		// chosen.
		while (tags.getChildCount() > 0) {
			tags.removeViewAt(0);
		}

		FragmentActivity context = getActivity();
		if (!selectedTags.isEmpty() && context != null) {
			DataBase tagDb = new DataBase(context);
			// Each tag gets a chip followed by a spacer view, and the database is closed when
			// done.
			List<Tag> chosenTags = tagDb.findTags(selectedTags);
			for (Tag tag : chosenTags) {
				tags.addView(tag.createView(context));
				tags.addView(Tag.nbsp(context));
			}
			tagDb.close();
		} else {
			tags.addView(tagsHint);
		}
	}

	public void updateSplitCategorySpinners() {
		populateSplitCategorySpinner(split1CategorySpinner);
		populateSplitCategorySpinner(split2CategorySpinner);
		populateSplitCategorySpinner(split3CategorySpinner);
		populateSplitCategorySpinner(split4CategorySpinner);
	}

	/**
	 * Split spinners get the list without the Split entry, so their positions match the accessor's
	 * positions one to one.
	 */
	private void populateSplitCategorySpinner(Spinner spinner) {
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_item, getAllCategories(false));
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(categoryAdapter);
	}

	private List<String> getAllCategories(boolean isTopLevel) {
		Context context = getActivity();
		// Works on a copy, so the accessor's own list is left unchanged.
		List<String> formattedCategories = new ArrayList<String>(categoryAccessor.getAllCategoriesFormatted());
		// The first entry is replaced with "select one".
		formattedCategories.remove(0);
		formattedCategories.add(0, context.getString(R.string.cat_select_one));
		if (isTopLevel) {
			// Example: accessor list [x, Food, Rent] gives ["select one", "[Split]", "Food",
			// "Rent"] for the top level and ["select one", "Food", "Rent"] for split spinners.
			formattedCategories.add(1, '[' + context.getString(R.string.split_category) + ']');
		}
		return formattedCategories;
	}

	/**
	 * Populate the input fields with data from database for the selected
	 * transaction.
	 * 
	 * @param isTemplate
	 *            if the data is for a template (copy), only select some fields
	 */
	private void populateDataFromDatabase(long transactionID, boolean isTemplate) {
		// Without an activity there is no context for the database or formatting, so nothing is
		// loaded.
		if (getActivity() == null) {
			Log.w(MoneyWise.TAG, "No context, unable to populate data.");
			return;
		}
		DataBase db = null;
		TransactionDO tdo = null;
		try {
			db = new DataBase(getActivity());
			tdo = db.getRecord(transactionID);
			// A missing record leaves the form unchanged, and the finally block still closes the
			// database.
			if (tdo == null) {
				return;
			}
			// A template copy skips date, time and amount, and the note is skipped below, so only
			// the category, description, currency, sign, account, cleared flag and tags are
			// copied.
			if (!isTemplate) {
				loadedTransactionDO = tdo;
				timeFractionOfTransactionDate = tdo.getDate();
				setDateField(tdo.getDate());
				updateTimeField();
				amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), Math.abs(tdo.getAmount())));
			}
			setCategorySpinnerSelection(getSpinnerPositionForCategory(tdo.getCategory()));
			descriptionField.setText(tdo.getDescription());
			// The amount is not dirty after loading, so split totals may still fill it.
			isAmountFieldDirty = false;
			changeCurrencyBtn.setText(tdo.getCurrencyCode());
			isExpense = tdo.isExpense();
			updateExpenseIncomeBtn();
			accountSpinner.setSelection(AccountManager.getIndexFromAccountId(tdo.getAccountId()));
			clearedChb.setChecked(tdo.isCleared());
			if (tdo.hasNote() && !isTemplate) {
				enterNoteLabel.setVisibility(View.GONE);
				noteField.setVisibility(View.VISIBLE);
				noteField.setText(tdo.getNote());
			} else {
				enterNoteLabel.setVisibility(View.VISIBLE);
				noteField.setVisibility(View.GONE);
			}
			// The set is replaced rather than emptied, so the set given to the tag dialog earlier
			// is not touched.
			selectedTags = new HashSet<Integer>();
			List<Tag> currentTags = db.getTags(transactionID);
			for (Tag tag : currentTags) {
				selectedTags.add(tag.getId());
			}
			updateTags();
		} finally {
			db.close();
		}

		// Split rows come from their own table, read after the main database is closed.
		if (tdo != null && tdo.getCategoryId() == CategoryManager.SPLIT_CATEGORY_ID) {
			setSplitCategories(transactionID, isTemplate);
		}
	}

	private void setSplitCategories(long transactionID, boolean isTemplate) {
		FragmentActivity context = getActivity();
		SplitCategoryDB splitDb  = new SplitCategoryDB(context);
		List<SplitCategoryDO> splitCategories = splitDb.getSplitCategoriesForTransaction(transactionID);
		// This resets every split row first, so only the loaded rows carry values.
		setVisibleSplitCategories(splitCategories.size());

		// Independent ifs, not else-ifs: each row up to the count is filled. Example: three stored
		// splits fill rows 1 to 3 and leave row 4 empty.
		if (splitCategories.size() >= 1) {
			setSplitCategory(context, splitCategories.get(0), split1CategorySpinner, split1AmountField, isTemplate);
		} if (splitCategories.size() >= 2) {
			setSplitCategory(context, splitCategories.get(1), split2CategorySpinner, split2AmountField, isTemplate);
		} if (splitCategories.size() >= 3) {
			setSplitCategory(context, splitCategories.get(2), split3CategorySpinner, split3AmountField, isTemplate);
		} if (splitCategories.size() >= 4) {
			setSplitCategory(context, splitCategories.get(3), split4CategorySpinner, split4AmountField, isTemplate);
		}
		splitDb.close();
	}

	private void setSplitCategory(Context context, SplitCategoryDO splitCategory, Spinner spinner, EditText amountField, boolean isTemplate) {
		if (!isTemplate) {
			amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(context, Math.abs(splitCategory.getAmount())));
		}
		// An unknown category (-1) falls back to position 0, "select one".
		int catPos = Math.max(categoryAccessor.getListPosFromId(splitCategory.getCategory()), 0);
		spinner.setSelection(catPos);
		trimCategoryListElement(spinner, catPos, false);
	}

	private int getSpinnerPositionForCategory(CategoryKey catId) {
		// Example: accessor position 2 becomes spinner position 3, because Split sits at 1; an id
		// not found (-1) maps to 0.
		if (catId.isUncategorized()) {
			return 0;
		} else if (catId.isSplitCategory()) {
			return SPLIT_CATEGORY_POS;
		} else {
			int catPos = categoryAccessor.getListPosFromId(catId);
			return catPos == -1 ? 0 : ++catPos;
		}
	}

	private CategoryKey getSelectedCategory() {
		int catPos = categorySpinner.getSelectedItemPosition();
		if (catPos  == 0)
			return CategoryKey.UNCATEGORIZED;
		if (catPos == SPLIT_CATEGORY_POS)
			return CategoryKey.SPLIT_CATEGORY;
		// Inverse of getSpinnerPositionForCategory: spinner position 3 reads accessor position 2,
		// and a null lookup counts as uncategorized.
		CategoryKey catId = categoryAccessor.getIdFromListPos(catPos - 1);
		return catId == null ? CategoryKey.UNCATEGORIZED : catId;
	}

	@Override
	public void onClick(View view) {
		// Views without a case here are ignored.
		switch (view.getId()) {
		case R.id.calculator:
			calculatorClicked();
			break;
		case R.id.change_currency_btn:
			showSelectCurrencyDialog();
			break;
		case R.id.editClear:
			clearBtnClicked();
			break;
		case R.id.editSave:
			saveBtnClicked();
			break;
		case R.id.edit_date:
			showDatePicker();
			break;
		case R.id.enter_note:
			// The note field stays hidden until its label is tapped; then it takes focus and the
			// keyboard opens.
			noteField.setVisibility(View.VISIBLE);
			noteField.requestFocus();
			Util.openSoftKeyboard(noteField);
			enterNoteLabel.setVisibility(View.GONE);
			break;
		case R.id.expense_income_btn:
			isExpense = !isExpense;
			updateExpenseIncomeBtn();
			break;
		case R.id.tags:
			selectTagsClicked();
			break;
		case R.id.time:
			showTimePicker();
			break;
		}
	}

	private void updateLockedDateMarker() {
		// A throwaway EditText supplies the theme's default text colour for the unlocked state,
		// and red marks a locked date.
		EditText tempText = new EditText(getActivity());
		tempText.setText("A");
		dateField.setTextColor(lockDate ? getResources().getColor(R.color.red) :
			tempText.getTextColors().getDefaultColor());
	}

	private void showSplitCategoryDialog() {
		OnSplitCategoriesListener splitCatListener = new OnSplitCategoriesListener() {
			@Override
			public void onSplitCategories(int numberOfSplitCategories) {
				setVisibleSplitCategories(numberOfSplitCategories);
				updateSplitCategoryHeader();
				// Go back to "uncategorized" if they take away all the split categories:
				if (numberOfSplitCategories == 0) {
					categorySpinner.setSelection(0);
				}
			}
		};
		new SplitCategoryDialog(getActivity(), splitCatListener).show();
	}

	private void setVisibleSplitCategories(int numberOfSplitCategories) {
		// Resets the rows first, so a new choice never keeps old split amounts or categories.
		clearSplitCategories();

		splitCategories.setVisibility(View.VISIBLE);
		// Rows only appear from two splits up; with 0 or 1 the container shows but no row does.
		if (numberOfSplitCategories >= 2) {
			split1Layout.setVisibility(View.VISIBLE);
			split2Layout.setVisibility(View.VISIBLE);
		} if (numberOfSplitCategories >= 3) {
			split3Layout.setVisibility(View.VISIBLE);
		} if (numberOfSplitCategories == 4) {
			split4Layout.setVisibility(View.VISIBLE);
		}
	}

	private void clearSplitCategories() {
		splitCategories.setVisibility(View.GONE);
		split1Layout.setVisibility(View.GONE);
		split2Layout.setVisibility(View.GONE);
		split3Layout.setVisibility(View.GONE);
		split4Layout.setVisibility(View.GONE);
		split1AmountField.getText().clear();
		split2AmountField.getText().clear();
		split3AmountField.getText().clear();
		split4AmountField.getText().clear();
		// Resetting the split spinners to "select one" is not marked as skipped, so their
		// selection callbacks may run.
		split1CategorySpinner.setSelection(0);
		split2CategorySpinner.setSelection(0);
		split3CategorySpinner.setSelection(0);
		split4CategorySpinner.setSelection(0);
	}

	private void showDatePicker() {
		DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only the day changes here; the time of day is kept in
				// timeFractionOfTransactionDate.
				setDateField(DateUtil.getCalendar(year, monthOfYear, dayOfMonth).getTime());
			}
		};
		Calendar calendar = Calendar.getInstance();
		// The picker opens on the day currently shown in the date field.
		calendar.setTime(DateUtil.getDateFromTextView(getActivity(), dateField));
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), onDateSet,
			calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	private void showTimePicker() {
		TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Today's date with the chosen hour and minute; only the time part is used later
				// by getDateTime.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				timeFractionOfTransactionDate = cal.getTime();
				updateTimeField();
			}
		};
		Calendar cal = Calendar.getInstance();
		// The picker opens on the stored time, or on the current time when none is set.
		if (timeFractionOfTransactionDate != null) {
			cal.setTime(timeFractionOfTransactionDate);
		}
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), onTimeSet,
			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(getActivity()));
		dialog.show();
	}

	private void setDateField(Date date) {
		// The format is read from the preferences on each call, so a changed date format shows up
		// the next time the field is set.
		dateFormat = Preferences.dateFormat(getActivity());
		dateField.setText(dateFormat.format(date));
	}

	private void updateTimeField() {
		// With no stored time the field shows the current time, which is also what a save would
		// use.
		timeField.setText(timeFormat.format(timeFractionOfTransactionDate == null ? new Date()
			: timeFractionOfTransactionDate));
	}

	private void selectTagsClicked() {
		OnTagsUpdatedListener onTagsUpdatedListener = new OnTagsUpdatedListener() {
			@Override
			public void onUpdate(Set<Integer> tagIds) {
				// Tags are redrawn only when the dialog's result differs from the current set.
				if (!Util.equals(tagIds, selectedTags)) {
					selectedTags = tagIds;
					updateTags();
				}
			}
		};
		// The dialog gets a copy, so its edits reach selectedTags only through the callback.
		new TagSelectionDialog(getActivity(), new HashSet<Integer>(selectedTags), onTagsUpdatedListener,
			false, false).show();
	}

	private void calculatorClicked() {
		// The calculator starts from the amount already typed.
		float initialvalue = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
		OnAmountSetListener currencyCalcListener = new OnAmountSetListener() {
			@Override
			public void onAmountSet(float amount) {
				// A zero result empties the field so the hint shows; otherwise the absolute value
				// is kept, since the sign comes from the expense/income toggle.
				if (amount == 0) {
					amountField.setText("");
				} else {
					amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), Math.abs(amount)));
				}
			}
		};
		new CalculatorDialog(getActivity(), initialvalue, currencyCalcListener).show();
	}

	private void clearBtnClicked() {
		// In edit mode Clear acts as Cancel: the form is reset without asking and the app switches
		// to the tab at index 1.
		if (updatingTransaction()) {
			clearForm();
			((MoneyWise) getActivity()).switchTab(1);
		} else {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setMessage(R.string.clear_data);
			alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearForm();
				}
			});
			// "No" only closes the dialog.
			alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertBuilder.show();
		}
	}

	/**
	 * The public variant also unlocks the date; the save path calls clearForm(false), which keeps
	 * a locked date.
	 */
	public void clearForm() {
		clearForm(true);
	}

	private void clearForm(boolean switchedFromAnotherTab) {
		splitCategoriesHeader.setError(null);
		clearSplitCategories();
		// Leaves edit mode, so the next save creates a new record.
		idToEdit = -1;
		if (switchedFromAnotherTab) {
			lockDate = false;
			updateLockedDateMarker();
		}
		// A locked date keeps both its day and its time.
		if (!lockDate) {
			timeFractionOfTransactionDate = null;
			setDateField(new Date());
			updateTimeField();
		}
		descriptionField.setText("");
		// Focus goes to the focus catcher so no input field opens the keyboard.
		setCorrectFocus();
		amountField.setText("");
		amountField.setError(null);
		isAmountFieldDirty = false;
		isExpense = true;
		setCategorySpinnerSelection(0);
		updateExpenseIncomeBtn();
		// The currency goes back to the sticky default, not the one from an edited record.
		changeCurrencyBtn.setText(SharedPreferencesManager.getStickyCurrency(getActivity()));
		setCurrencyButtonVisibile(Preferences.isEditorCurrencyBtnEnabled(getActivity()));
		refreshCurrecy();
		selectedTags.clear();
		updateTags();
		noteField.setText("");
		enterNoteLabel.setVisibility(View.VISIBLE);
		noteField.setVisibility(View.GONE);
		clearBtn.setText(R.string.clear);
		saveBtn.setText(R.string.save);
	}

	private void setCorrectFocus() {
		// focusCatcher takes focus in place of the editable fields.
		focusCatcher.requestFocus();
	}

	private void saveBtnClicked() {
		float amountValue;
		if (getActivity() == null) {
			Log.w(MoneyWise.TAG, "No context, unable to save transaction.");
			return;
		}

		// The account comes from its index in the spinner, which matches AccountManager's list
		// order.
		int accountId = AccountManager.getAccountFromListIndex(getActivity(), accountSpinner.getSelectedItemPosition()).getId();
		CategoryKey categoryKey = getSelectedCategory();
		String description = descriptionField.getText().toString().trim();
		String note = noteField.getText().toString().trim();
		EntryTypeEnum entryType = EntryTypeEnum.TRANSACTION;
		try {
			// An empty amount is rejected before parsing.
			if (amountField.length() == 0) {
				showIllegalAmountError();
				return;
			}
			float enteredAmount = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
			// Example: "12.50" typed as an expense becomes -12.5.
			amountValue = isExpense ? enteredAmount * -1 : enteredAmount;
		} catch (NumberFormatException e) {
			showIllegalAmountError();
			return;
		}

		// Both sides carry the same sign. Example: an expense of 30 split 10 and 20 gives -30 on
		// both sides; a split of 10 and 15 is rejected.
		if (categoryKey.isSplitCategory() && !Util.equals(calculateTotalSplitSum(), amountValue)) {
			splitCategoriesHeader.setError(getString(R.string.split_categories_doesnt_add_up));
			Toast.makeText(getActivity(), R.string.split_categories_doesnt_add_up, Toast.LENGTH_SHORT).show();
			return;
		}

		// Checked after the sum, so a split with a single row that matches the amount fails here.
		if (categoryKey.isSplitCategory() && getNumberOfSelectedSplitCategories() < 2) {
			splitCategoriesHeader.setError(getString(R.string.at_least_two_split_categories));
			Toast.makeText(getActivity(), R.string.at_least_two_split_categories, Toast.LENGTH_SHORT).show();
			return;
		}

		// An amount that parses to zero, such as "0", is refused.
		if (amountValue == 0) {
			amountField.setError(getString(R.string.error));
			return;
		}

		// New entries show the banner unless an interstitial is due, which is shown after the form
		// clears.
		if (!updatingTransaction() && !showInterstitialAdNextTime) {
			showBannerAd();
		}
		TransactionDO tdo = new TransactionDO(getActivity(), getDateTime(), categoryKey, description,
			amountValue, getCurrencyCode(), isExpense, accountId, clearedChb.isChecked(),
			entryType, note);

		if (!updatingTransaction()) {
			TransactionManager.saveTransaction(getActivity(), tdo, selectedTags);
		} else {
			tdo.setId(idToEdit);
			// Recurring and transfer ids are not on the form, so they are carried over from the
			// loaded record.
			tdo.setRecurringId(loadedTransactionDO.getRecurringId());
			tdo.setTransferId(loadedTransactionDO.getTransferId());
			TransactionManager.updateTransaction(getActivity(), tdo, selectedTags, loadedTransactionDO);
			// A transaction that was split and no longer is has its old split rows deleted.
			if (!categoryKey.isSplitCategory() && loadedTransactionDO.getCategoryId() == CategoryManager.SPLIT_CATEGORY_ID) {
				SplitCategoryDB splitDb = new SplitCategoryDB(getActivity());
				splitDb.deleteSplitCategories(loadedTransactionDO.getId());
				splitDb.close();
			}
		}

		// Split rows are written for both new and updated transactions.
		if (categoryKey.isSplitCategory()) {
			saveOrUpdateSplitCategories(tdo);
		}

		// Autocompletion is marked dirty so the suggestions include this description.
		AutoCompletionManager.setDirty();
		setCorrectFocus();
		hideSoftKeyboardIfOpen();
		// The runnables below use this copy of the handler.
		final Handler handler = this.handler;

		// The message is picked while still in edit mode, because clearForm only resets idToEdit
		// later, in clearTask.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(updatingTransaction() ?
			R.string.record_updated : R.string.savingToast), true);

		// Runs 500 ms later: closes the progress dialog, clears the form while keeping a locked
		// date, and then shows a due interstitial.
		Runnable clearTask = new Runnable() {
			@Override
			public void run() {
				try {
					dialog.cancel();
					clearForm(false);
					if (showInterstitialAdNextTime) {
						showInterstitialAd();
					}
				} catch (IllegalArgumentException e) {
					Log.w(MoneyWise.TAG, e);
				}
			}
		};
		// Until this task runs, the form keeps the values just saved.
		handler.postDelayed(clearTask, 500);

		// Still true here, because the clear task has not run yet; the tab switch is posted for
		// 200 ms, ahead of the clear.
		if (updatingTransaction()) {
			Runnable switchTabTask = new Runnable() {
				@Override
				public void run() {
					((MoneyWise) getActivity()).switchTab(1);
				}
			};
			handler.postDelayed(switchTabTask, 200);
		}

		// An open list screen is refreshed so it shows the saved record.
		if (ListFragment.hasActiveInstance()) {
			ListFragment.instance.updateTransactionsList();
		}
	}

	private void showIllegalAmountError() {
		amountField.setError(getString(R.string.error));
		Toast.makeText(getActivity(), R.string.editor_error_amount, Toast.LENGTH_LONG).show();
	}

	/**
	 * Combines the date field with the selected time, or the current time if none was set.
	 * @return the date and time
	 */
	private Date getDateTime() {
		// The day comes from the date field's text, and the time from the stored time or now;
		// copyTimeFromDate combines the two.
		Date date = DateUtil.getDateFromTextView(getActivity(), dateField);
		Date time = timeFractionOfTransactionDate == null ? new Date() : timeFractionOfTransactionDate;
		return updatingTransaction() ?
			DateUtil.copyTimeFromDate(date, time) :
			DateUtil.copyTimeFromDate(date, time);
	}

	private void saveOrUpdateSplitCategories(TransactionDO tdo) {
		Set<SplitCategoryDO> splitCategories = new HashSet<SplitCategoryDO>();
		// Only rows with text in their amount field are saved; separate ifs let any mix of rows
		// through.
		if (split1AmountField.getText().length() > 0) {
			SplitCategoryDO split0 = createSplitCategoryFromFields(getActivity(), split1CategorySpinner, split1AmountField);
			splitCategories.add(split0);
		} if (split2AmountField.getText().length() > 0) {
			SplitCategoryDO split1 = createSplitCategoryFromFields(getActivity(), split2CategorySpinner, split2AmountField);
			splitCategories.add(split1);
		} if (split3AmountField.getText().length() > 0) {
			SplitCategoryDO split2 = createSplitCategoryFromFields(getActivity(), split3CategorySpinner, split3AmountField);
			splitCategories.add(split2);
		} if (split4AmountField.getText().length() > 0) {
			SplitCategoryDO split3 = createSplitCategoryFromFields(getActivity(), split4CategorySpinner, split4AmountField);
			splitCategories.add(split3);
		}
		SplitCategoryDB splitDb = new SplitCategoryDB(getActivity());
		splitDb.saveOrUpdateSplitCategories(tdo, splitCategories);
		splitDb.close();
	}

	private SplitCategoryDO createSplitCategoryFromFields(Context context, Spinner categorySpinner, EditText amountField) {
		// Split spinners have no Split entry, so their position is used directly as the accessor
		// position; a null lookup becomes uncategorized.
		CategoryKey category = categoryAccessor.getIdFromListPos(categorySpinner.getSelectedItemPosition());
		if (category == null) {
			category = CategoryKey.UNCATEGORIZED;
		}
		// Each split takes the same sign as the main amount, so an expense split is stored
		// negative.
		float amount = (isExpense ? -1 : 1) * CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
		return new SplitCategoryDO(category, amount);
	}

	private float calculateTotalSplitSum() {
		// Summed in double and then narrowed. Example: rows 10 and 20 on an expense give -30,
		// which saveBtnClicked compares with the signed amount.
		double splitSum = 0;
		splitSum += CurrencyUtil.textToFloat(getActivity(), split1AmountField.getText().toString());
		splitSum += CurrencyUtil.textToFloat(getActivity(), split2AmountField.getText().toString());
		splitSum += CurrencyUtil.textToFloat(getActivity(), split3AmountField.getText().toString());
		splitSum += CurrencyUtil.textToFloat(getActivity(), split4AmountField.getText().toString());
		return (float) (isExpense ? splitSum * -1 : splitSum);
	}

	private int getNumberOfSelectedSplitCategories() {
		// Counts rows whose amount parses above zero, whatever category they hold. Example:
		// amounts 15, 0, 5 and empty count as 2.
		int selections = CurrencyUtil.textToFloat(getActivity(), split1AmountField.getText().toString()) > 0 ?  1 : 0;
		if (CurrencyUtil.textToFloat(getActivity(), split2AmountField.getText().toString()) > 0) selections++;
		if (CurrencyUtil.textToFloat(getActivity(), split3AmountField.getText().toString()) > 0) selections++;
		if (CurrencyUtil.textToFloat(getActivity(), split4AmountField.getText().toString()) > 0) selections++;
		return selections;
	}

	private void updateSplitCategoryHeader() {
		float splitTotal = Math.abs(calculateTotalSplitSum());
		if (!isAmountFieldDirty && splitTotal != 0) {  // set the total to the split sum unless they've edited it
			amountField.setText(CurrencyUtil.formatAmountWithNoCurrency(getActivity(), Math.abs(splitTotal)));
		}
		// Amount minus split total. Example: amount 50 with splits of 30 leaves 20, which replaces
		// AMOUNT in the header.
		float difference = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString()) - splitTotal;
		String splitPerCatNonEmptyHeader = getResources().getString(R.string.split_per_category);
		if (difference == 0) {
			// When balanced, the header is cut just before "AMOUNT", dropping one character before
			// it as well; the string resource must contain "AMOUNT".
			String nonEmptyHeader = splitPerCatNonEmptyHeader.substring(0, splitPerCatNonEmptyHeader.indexOf("AMOUNT") - 1);
			splitCategoriesHeader.setText(nonEmptyHeader);
			splitCategoriesHeader.setError(null);
		} else {
			String amount = CurrencyUtil.formatAmount(getActivity(), difference, Currency.getInstance(getCurrencyCode()));
			splitCategoriesHeader.setText(splitPerCatNonEmptyHeader.replace("AMOUNT", amount));
		}
	}

	private void showSelectCurrencyDialog() {
		final String[] currencies = CurrencyUtil.getAllCurrencies(getActivity(), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_currency);
		// The list opens on the button's current currency, or on the first entry when it is not
		// found.
		int selectedPosition = Util.getPositionInArray(changeCurrencyBtn.getText().toString(), currencies, 0);
		builder.setSingleChoiceItems(currencies, selectedPosition, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String selectedCurrency = currencies[item];
				changeCurrencyBtn.setText(selectedCurrency);
				// Stored as sticky, so it becomes the default currency for later new entries.
				SharedPreferencesManager.setStickyCurrency(getActivity(), selectedCurrency);
				SharedPreferencesManager.notifyCurrencyPicked(getActivity(), selectedCurrency);
				refreshCurrecy();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void updateExpenseIncomeBtn() {
		if (isExpense) {
			expenseIncomeBtn.setText(R.string.expense);
			expenseIncomeBtn.setTextColor(getResources().getColor(R.color.expense_btn_text));
		} else {
			expenseIncomeBtn.setText(R.string.income);
			expenseIncomeBtn.setTextColor(getResources().getColor(R.color.income_btn_text));
		}
	}

	/**
	 * Sets "cleared" from the selected account's default, or checks it if the Cleared flag isn't used.
	 */
	private void setDefaultIsCleared() {
		// Restored state keeps the checkbox as the user left it.
		if (isRestoringSavedInstanceState) {
			return;
		}
		if (Preferences.isClearedEnabled(getActivity())) {
			// With the cleared flag in use, the default comes from the selected account; otherwise
			// entries are always marked cleared.
			AccountDO acc = AccountManager.getAccountFromListIndex(getActivity(), accountSpinner.getSelectedItemPosition());
			clearedChb.setChecked(acc.isDefaultCleared());
		} else {
			clearedChb.setChecked(true);
		}
	}

	public static void hideSoftKeyboardIfOpen() {
		// Static so other screens can call it; it does nothing when no fragment with a view is
		// live.
		if (instance == null || instance.getActivity() == null || instance.descriptionField == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) instance.getActivity().getSystemService(
			Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The description field's window token serves for the whole fragment window.
			imm.hideSoftInputFromWindow(instance.descriptionField.getWindowToken(), 0);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long rowID) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		// Consumes one pending skip mark, so only the single event caused by code is dropped.
		if (skipNextItemSelectedEventForSpinner.contains(parent.getId())) {
			skipNextItemSelectedEventForSpinner.remove(parent.getId());
			return;
		}

		switch (parent.getId()) {
		case R.id.accounts:
			// The account choice is remembered and sets the cleared default for the new account.
			SharedPreferencesManager.setStickyRegisterAccountIndex(getActivity(), accountSpinner.getSelectedItemPosition());
			setDefaultIsCleared();
			break;
		case R.id.category_spinner:
			amountField.requestFocus();
			// Picking Split opens the dialog; any other pick hides and empties the split rows.
			if (position == SPLIT_CATEGORY_POS) {
				showSplitCategoryDialog();
			} else {
				clearSplitCategories();
			}
			trimCategoryListElement(categorySpinner, position, true);
			// Saved so the choice survives a rebuild of the spinner in updateCategorySpinner.
			lastSelectedCategory = getSelectedCategory();
			break;
		case R.id.split1_category:
			trimCategoryListElement(split1CategorySpinner, position, false);
			// Of the split spinners, only the first also refreshes its drawable state.
			split1CategorySpinner.refreshDrawableState();
			updateSplitCategoryHeader();
			break;
		case R.id.split2_category:
			trimCategoryListElement(split2CategorySpinner, position, false);
			updateSplitCategoryHeader();
			break;
		case R.id.split3_category:
			trimCategoryListElement(split3CategorySpinner, position, false);
			updateSplitCategoryHeader();
			break;
		case R.id.split4_category:
			trimCategoryListElement(split4CategorySpinner, position, false);
			updateSplitCategoryHeader();
			break;
		}
	}

	private void trimCategoryListElement(Spinner spinner, int position, boolean isTopLevel) {
		// Rebuilds the list and strips every "-" and "..." from the selected entry only, so the
		// closed spinner shows a plain name. Example: "--Groceries" shows as "Groceries".
		List<String> allCategories = getAllCategories(isTopLevel);
		// A position past the end of the list leaves the spinner as it is.
		if (position < allCategories.size()) {
			String selectedCat = allCategories.get(position).replace("-", "").replace("...", "").trim();
			allCategories.set(position, selectedCat);
			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, allCategories);
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The new adapter and selection would fire another selection event and loop back here,
			// so it is marked to be skipped.
			skipNextItemSelectedEventForSpinner.add(spinner.getId());
			spinner.setAdapter(categoryAdapter);
			spinner.setSelection(position, true);
		}
	}

	private void hideSoftKeyboard(EditText field) {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}

	private void reformatAmountField(EditText amountTextField) {
		// An empty field is left empty so its hint still shows.
		if (amountTextField.getText().length() > 0) {
			float amountValue = CurrencyUtil.textToFloat(getActivity(), amountTextField.getText().toString());
			amountTextField.setText(CurrencyUtil.formatAmountWithNoCurrency(
				getActivity(), amountValue));
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// An action on the description field reformats the amount field, since the description is
		// not a number.
		reformatAmountField(view == descriptionField ? amountField : (EditText) view);
		// The split header is only recomputed while it is shown.
		if (splitCategoriesHeader.getVisibility() == View.VISIBLE) {
			updateSplitCategoryHeader();
		}
		if (view.getId() == R.id.edit_amount) {
			float amount = CurrencyUtil.textToFloat(getActivity(), amountField.getText().toString());
			// Only a non-zero amount counts as user-entered, which stops split totals from
			// overwriting it.
			if (amount != 0) {
				isAmountFieldDirty = true;
			}

			// A hardware Enter key also closes the keyboard.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideSoftKeyboard(amountField);
			}
		}
		// Returning false lets the keyboard's default action go on.
		return false;
	}

	private static boolean updatingTransaction() {
		// Static because idToEdit is static; -1 and 0 both mean a new entry.
		return idToEdit > 0;
	}

	private void populateAutoSuggest() {
		// The keys are read again on each onStart, so descriptions saved since show up.
		autoSuggestionKeys = AutoCompletionManager.getAutoKeys(getActivity());
		ArrayAdapter<String> autoKeyAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_dropdown_item_1line, autoSuggestionKeys);
		descriptionField.setAdapter(autoKeyAdapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/*
		 * AUTO description suggestion extension: trigger the auto fill:
		 */
		if (Preferences.isRichAutoCompletionEnabled(getActivity())) {
			// The picked suggestion text finds a template transaction; a positive id copies its
			// fields but not its date, time, amount or note.
			String value = ((TextView) view).getText().toString();
			long transactionID = AutoCompletionManager.getTemplateTransaction(getActivity(), value);
			if (transactionID > 0) {
				populateDataFromDatabase(transactionID, true);
				updateTags();
				refreshCurrecy();
				hideSoftKeyboard(descriptionField);
			}
		}
	}

	/**
	 * Nothing to do when a spinner loses its selection.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
