/*
 * Edits a transaction filter in a dialog and hands the result to an OnFilterUpdatedListener. The
 * constructor copies the filter's account, category and tag sets into the dialog's working sets,
 * and onCreate binds the widgets and fills them through populate. Every change to a checkbox,
 * date, text field or selection set goes through toggleFilterBtn, which enables the filter button
 * only while some restriction is set. The filter button first checks the input with isValid, then
 * builds a new Filter in setFilterValues. It then saves or returns that filter based on the mode
 * and the spinner position: anonymous, new named filter, or an existing saved filter.
 */
package com.raldavex.moneywise_free.filter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.accounts.OnAccountsSelectedListener;
import com.raldavex.moneywise_free.accounts.SelectAccountsDialog;
import com.raldavex.moneywise_free.accounts.UnknownAccountException;
import com.raldavex.moneywise_free.categories.CategoryAccessor;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.categories.OnCategoriesSelectedListener;
import com.raldavex.moneywise_free.categories.SelectCategoriesDialog;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.tags.OnTagsUpdatedListener;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.tags.TagSelectionDialog;
import com.raldavex.moneywise_free.util.DateUtil;
import com.raldavex.moneywise_free.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance listens to the clicks, checkbox changes, spinner selections and description-field
 * keys of its own views, and tells them apart by view id.
 */
public class FilterDialog 
extends AppCompatDialog
implements View.OnClickListener, 
           CompoundButton.OnCheckedChangeListener, 
           AdapterView.OnItemSelectedListener,
           View.OnKeyListener
{
  /**
   * Receives the finished filter, or null when the user clears filtering; each path that calls it
   * dismisses the dialog right after.
   */
  private OnFilterUpdatedListener callback;
  
  private Context ctx;
  private EditText startDateField;
  private EditText endDateField;
  private EditText filterOnDescriptionField;
  private Button accountsBtn;
  private Button categoriesBtn;
  private TextView accountsLabel;
  private TextView categoriesLabel;
  /**
   * Working selection sets; an empty set means no restriction, so the labels read "all accounts",
   * "all categories" and so on. The constructor and onItemSelected point them at the sets held by
   * the current filter, not at copies.
   */
  private Set<Integer> accountsToFilter = new HashSet<Integer>();
  private Set<CategoryKey> categoriesToFilter = new HashSet<CategoryKey>();
  private Set<Integer> tagsToFilter = new HashSet<Integer>();
  /**
   * Starts true and is reset to false by populate; only setFilterValues sets it back to true, when
   * the edited filter differs from the loaded one. updateFilter reads it to decide whether to show
   * a toast.
   */
  private boolean isUpdateAndDirty = true;
  private Spinner filterSpinner;
  private ImageView deleteFilterImg;
  private Button filterBtn;
  private Button noFilterBtn;
  private Button tagsBtn;
  private LinearLayout tagsLayout;

  private CheckBox timePeriodChb;
  private CheckBox incomeChb;
  private CheckBox expenseChb;
  private CheckBox clearedChb;
  private CheckBox pendingChb;
  private TableLayout timePeriodTable;
  /**
   * GRAPH and BUDGET hide some sections in onCreate; BUDGET also skips saving and returns the
   * filter directly.
   */
  private FilterMode filterMode;
  private CheckBox excludeCategoriesChb;
  private CheckBox excludeTagsChb;
  /**
   * Replaced, not edited in place, by setFilterValues, clearAnonymousFilter and spinner changes,
   * so later reads always see the newest instance.
   */
  private Filter filter;
  private CategoryAccessor categoryAccessor;

  /**
   * Themes the dialog through a ContextThemeWrapper, so ctx is taken from getContext() and refers
   * to the themed context, not the raw argument.
   */
  public FilterDialog(Context ctx, OnFilterUpdatedListener callback, Filter filter, FilterMode filterMode)
  {
    super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
    
    this.ctx = getContext();
    this.callback = callback;
    this.filter = filter;
    this.filterMode = filterMode;
    this.categoryAccessor = new CategoryAccessor(ctx);
    
    // These sets are the filter's own set objects, so clearing them in onItemSelected also empties
    // the sets inside that Filter.
    accountsToFilter     = filter.accounts;
    categoriesToFilter   = filter.categories;
    tagsToFilter         = filter.tags;
  }
  
  /**
   * View lookup and listener wiring must happen after setContentView; populate then fills the
   * fields from filter before the spinner is built.
   */
  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);
    requestWindowFeature(Window.FEATURE_LEFT_ICON);
       
    setContentView(R.layout.filter_dialog);
    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        R.drawable.ic_dialog_menu_generic);
    setTitle(R.string.select_filter);
   
    filterSpinner        = (Spinner)findViewById(R.id.filter_spinner);
    deleteFilterImg      = (ImageView)findViewById(R.id.delete_filter);
    accountsBtn          = (Button)findViewById(R.id.accounts_btn);
    accountsLabel        = (TextView)findViewById(R.id.accounts_label);
    categoriesBtn        = (Button)findViewById(R.id.categories_btn);
    excludeCategoriesChb = (CheckBox)findViewById(R.id.exclude_categories);
    categoriesLabel      = (TextView)findViewById(R.id.categories_label);
    tagsBtn   =            (Button)findViewById(R.id.tags_btn);
    excludeTagsChb       = (CheckBox)findViewById(R.id.exclude_tags);
    tagsLayout = (LinearLayout)findViewById(R.id.tags_layout);
    
    expenseChb     = (CheckBox)findViewById(R.id.filter_expense);
    incomeChb      = (CheckBox)findViewById(R.id.filter_income);
    clearedChb     = (CheckBox)findViewById(R.id.filter_cleared);
    pendingChb     = (CheckBox)findViewById(R.id.filter_pending);
    timePeriodChb  = (CheckBox)findViewById(R.id.time_period_chb);
    timePeriodTable = (TableLayout)findViewById(R.id.time_period_table);
    startDateField = (EditText)findViewById(R.id.start_date);
    endDateField   = (EditText)findViewById(R.id.end_date);    
    filterOnDescriptionField = (EditText)findViewById(R.id.text_search);
    noFilterBtn    = (Button)findViewById(R.id.clear_filter_btn);
    filterBtn      = (Button)findViewById(R.id.filter_btn);

    filterSpinner.setOnItemSelectedListener(this);
    deleteFilterImg.setOnClickListener(this);
    accountsBtn.setOnClickListener(this);
    categoriesBtn.setOnClickListener(this);
    excludeCategoriesChb.setOnCheckedChangeListener(this);
    tagsBtn.setOnClickListener(this);
    excludeTagsChb.setOnCheckedChangeListener(this);
    startDateField.setOnClickListener(this);
    endDateField.setOnClickListener(this);
    noFilterBtn.setOnClickListener(this);
    filterBtn.setOnClickListener(this);
    timePeriodChb.setOnCheckedChangeListener(this);
    incomeChb.setOnCheckedChangeListener(this);
    expenseChb.setOnCheckedChangeListener(this);
    pendingChb.setOnCheckedChangeListener(this);
    clearedChb.setOnCheckedChangeListener(this);
    
    // Hardware key events also refresh the button state; onKey returns false so the key still
    // reaches the text field.
    filterOnDescriptionField.setOnKeyListener(this);
    // soft keyboards send no key events: the text's changes refresh the filter button
    filterOnDescriptionField.addTextChangedListener(new TextWatcher()
    {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) { toggleFilterBtn(); }
    });

    // GRAPH hides the income/expense rows, the time period and the text search. BUDGET hides the
    // saved-filter name block and the time period, and relabels the filter button OK.
    switch(filterMode)
    {
    case GRAPH:
      findViewById(R.id.income_expense_row1).setVisibility(View.GONE);
      findViewById(R.id.income_expense_row2).setVisibility(View.GONE);
      findViewById(R.id.time_period_block).setVisibility(View.GONE);
      findViewById(R.id.text_search_block).setVisibility(View.GONE);
      break;
      
    case BUDGET:
      findViewById(R.id.filter_name_block).setVisibility(View.GONE);
      findViewById(R.id.time_period_block).setVisibility(View.GONE);
      filterBtn.setText(android.R.string.ok);
      break;
      
    default:
    }
    
    // populate runs before the preference check below, so when exclude filters are turned off the
    // exclude checkboxes end up hidden even if populate made them visible.
    populate();
    populateFilterSpinner();
    // Moves initial focus to a placeholder view so no input field takes focus when the dialog
    // opens.
    findViewById(R.id.focus_catcher).requestFocus();
    
    if (!Preferences.isExcludeFiltersEnabled(ctx))
    {
      excludeCategoriesChb.setVisibility(View.GONE);
      excludeTagsChb.setVisibility(View.GONE);
    }
  }

  /**
   * Dispatches on view id. Only the filter button path validates input; the clear path bypasses
   * validation entirely.
   */
  public void onClick(View v)
  {
    switch(v.getId())
    {
    case R.id.accounts_btn:
      accountsClicked();
      break;
      
    case R.id.categories_btn:
      categoriesClicked();
      break;
      
    // Stores an empty anonymous filter, then reports null so the caller drops all filtering.
    case R.id.clear_filter_btn:
      clearAnonymousFilter();
      callback.onUpdate(null);
      dismiss();
      break;
      
    // If validation fails the dialog stays open with an error shown on the offending checkbox.
    case R.id.filter_btn:
      if (!isValid())
        return;
      
      setFilterValues();
      // The temporary filter is cleared before either branch below, so both budget and save paths
      // discard it.
      FilterManager.clearTemporaryFilter();
      
      // BUDGET mode returns the edited filter without writing anything to FilterManager.
      if (filterMode == FilterMode.BUDGET)
      {
        callback.onUpdate(filter);
        dismiss();
        return;
      }
      
      // The spinner position decides whether this is an anonymous, new named or existing filter
      // save.
      saveBtnClicked();
      break;
      
    case R.id.start_date:
      showDatePicker(startDateField);
      break;

    case R.id.end_date:
      showDatePicker(endDateField);
      break;

    case R.id.tags_btn:
      tagsClicked();
      break;

    case R.id.delete_filter:
      deleteFilterClicked();
      break;
    }
  }
  
  /**
   * Each case falls through to toggleFilterBtn, so the plain type checkboxes (income, expense,
   * cleared, pending) only refresh the button state.
   */
  @Override
  public void onCheckedChanged(CompoundButton btn, boolean checked)
  {
    switch(btn.getId())
    {
    case R.id.time_period_chb:
      timePeriodTable.setVisibility(checked ? View.VISIBLE : View.GONE);
      // Unchecking the time period empties both date fields, so a hidden table never leaves dates
      // behind that toggleFilterBtn or setFilterValues could pick up.
      if (!checked)
      {
        startDateField.setText("");
        endDateField.setText("");
      }
      break;
      
    // Passes false so populateCategories only refreshes the label wording, switching between "no
    // categories to exclude" and "all categories", without re-forcing the checkbox.
    case R.id.exclude_categories:
      filter.excludeCategories = checked;
      populateCategories(false);
      break;
      
    case R.id.exclude_tags:
      filter.excludeTags = checked;
      populateTags(false);
      break;
    }
    
    toggleFilterBtn();
  }
  
  /**
   * Pushes every field of filter into the widgets. The setChecked calls fire onCheckedChanged,
   * which also calls toggleFilterBtn.
   */
  private void populate()
  {
    // A freshly loaded filter counts as unchanged until setFilterValues finds a difference.
    isUpdateAndDirty = false;
    
    populateAccounts();
    populateCategories(true);
    populateTags(true);
    expenseChb.setChecked(filter.expenses);
    incomeChb.setChecked(filter.income);
    clearedChb.setChecked(filter.cleared);
    pendingChb.setChecked(filter.pending);
    filterOnDescriptionField.setText(filter.textsearch);
    // The time period box is checked only when the filter carries a date, which in turn shows or
    // hides the date table.
    timePeriodChb.setChecked(filter.hasDateFilter());
    setDate(startDateField, filter.startDate);
    setDate(endDateField, filter.endDate);
  }
  
  /**
   * Rows are: 0 unsaved filter, 1 save as new, then, only if saved filters exist, 2 a separator
   * followed by the saved filter names. saveBtnClicked and onItemSelected depend on these fixed
   * positions.
   */
  private void populateFilterSpinner()
  {
    List<String> spinnerValues = new ArrayList<String>();

    // always show these options
    spinnerValues.add(ctx.getString(R.string.set_filter_no_save));
    spinnerValues.add(ctx.getString(R.string.new_filter_save));
    
    // separator
    if (!FilterManager.getAllFilterNames(ctx).isEmpty())
      spinnerValues.add(ctx.getString(R.string.filter_spinner_separator));
    
    // all saved filters
    spinnerValues.addAll(FilterManager.getAllFilterNames(ctx));
    
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx, 
        android.R.layout.simple_spinner_item, spinnerValues);

    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
    filterSpinner.setAdapter(spinnerArrayAdapter); 
    
    // determine what position we currently have selected
    int selectedPos = 0;
    
    // Matches filter.name against the row text; an unnamed or unmatched filter selects row 0. For
    // example, with saved filters "A" and "B" the rows are unsaved, new, separator, A, B, so a
    // filter named "B" selects position 4.
    if (filter.name != null && filter.name.length() > 0)
    {
      for (int x = 0; x < spinnerValues.size(); x++)
      {
        if (spinnerValues.get(x).equals(filter.name))
        {
          selectedPos = x;
          break;
        }
      }
    }
    
    // Selecting a row triggers onItemSelected, which may reload the fields from the saved filter.
    filterSpinner.setSelection(selectedPos);
  }
  
  /**
   * Looks the filter up by the spinner's selected name; the local filter shadows the field, so the
   * dialog's current filter is left untouched.
   */
  private void deleteFilterClicked()
  {
    final Filter filter = FilterManager.getFilterByName(ctx,
        (String)filterSpinner.getSelectedItem());
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    // The confirmation text carries a NAME placeholder that is replaced with the filter's name.
    builder.setMessage(ctx.getString(R.string.confirm_delete_filter).replace("NAME", filter.name));
    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,int whichButton)
      {
        // After deletion the spinner is rebuilt. If this.filter was the deleted one, its name is
        // no longer listed, so row 0 is selected.
        FilterManager.delete(ctx, filter.id);
        populateFilterSpinner();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,int whichButton)
      {    
      }
    });
    
    builder.show();
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Accounts
  
  private void accountsClicked()
  {
    // Selecting every account is treated the same as selecting none. For example, with 4 accounts
    // and all 4 chosen, the set is cleared, so the label reads "all accounts" and toggleFilterBtn
    // treats accounts as unfiltered.
    OnAccountsSelectedListener listener = new OnAccountsSelectedListener()
    {
      public void onUpdate(Set<Integer> accountsToFilter)
      {
        // Clearing in place also empties the set shared with the current filter, while the else
        // branch swaps in the dialog's returned set.
        if (accountsToFilter.size() == AccountManager.getAllAccounts(ctx).size())
          FilterDialog.this.accountsToFilter.clear();
        else
          FilterDialog.this.accountsToFilter = accountsToFilter;
        
        populateAccounts();
      }
    };
    
    SelectAccountsDialog dlg = new SelectAccountsDialog(ctx, accountsToFilter, listener);
    dlg.show();
  }
  
  /**
   * An empty set shows the default style; a non-empty one lists the account names and styles the
   * button bold green to mark an active restriction.
   */
  private void populateAccounts()
  {
    if (accountsToFilter.isEmpty())
    {
      accountsLabel.setText(ctx.getString(R.string.all_accounts));
      accountsBtn.setTypeface(Typeface.DEFAULT);      
      accountsBtn.setTextColor(Color.BLACK);
    }
    else
    {
      List<String> accountStrings = new ArrayList<String>();
      for (int accountId: accountsToFilter)
      {
        try
        {
          accountStrings.add(AccountManager.getAccount(ctx, accountId).getName());
        }
        catch(UnknownAccountException e)
        {
          // An id that no longer resolves to an account is logged and left out of the label, but
          // stays in the set.
          Log.w(MoneyWise.TAG, e.getMessage());
        }
      }
      
      accountsLabel.setText(Util.commaSeparate(accountStrings));
      accountsBtn.setTextColor(ctx.getResources().getColor(R.color.darker_green));
      accountsBtn.setTypeface(null, Typeface.BOLD);
    }
    
    toggleFilterBtn();
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Categories
  
  private void categoriesClicked()
  {
    OnCategoriesSelectedListener listener = new OnCategoriesSelectedListener()
    {
      public void onUpdate(Set<CategoryKey> categoriesToFilter)
      {
        FilterDialog.this.categoriesToFilter = categoriesToFilter;
        populateCategories(true);
      }
    };
    
    // The exclude state is passed along so the selection dialog knows whether the picks are
    // inclusions or exclusions.
    SelectCategoriesDialog dlg = new SelectCategoriesDialog(ctx, categoryAccessor, 
        categoriesToFilter, listener, excludeCategoriesChb.isChecked());
    dlg.show();
  }
  
  /**
   * filterLoaded is true when the sets come from a filter or a selection dialog. Only then does a
   * filter flagged as excluding force the exclude checkbox on and visible.
   */
  private void populateCategories(boolean filterLoaded)
  {
    if (filterLoaded && filter.excludeCategories)
    {
      excludeCategoriesChb.setChecked(true);
      excludeCategoriesChb.setVisibility(View.VISIBLE);
    }
    
    // The empty-set label depends on the exclude checkbox: "no categories to exclude" versus "all
    // categories".
    if (categoriesToFilter.isEmpty())
    {
      categoriesLabel.setText(ctx.getString(
          excludeCategoriesChb.isChecked() ? R.string.no_categories_to_exclude : R.string.all_categories));
      categoriesBtn.setTypeface(Typeface.DEFAULT);      
      categoriesBtn.setTextColor(Color.BLACK);
    }
    else
    {
      List<String> categoryStrings = new ArrayList<String>();
      for (CategoryKey catKey: categoriesToFilter)
        categoryStrings.add(CategoryManager.getCategoryName(ctx, catKey));
      
      categoriesLabel.setText(Util.commaSeparate(categoryStrings));
      categoriesBtn.setTextColor(ctx.getResources().getColor(R.color.darker_green));
      categoriesBtn.setTypeface(null, Typeface.BOLD);
    }

    toggleFilterBtn();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Tags
  
  private void tagsClicked()
  {
    OnTagsUpdatedListener listener = new OnTagsUpdatedListener()
    {
      public void onUpdate(Set<Integer> tagsToFilter)
      {
        FilterDialog.this.tagsToFilter = tagsToFilter;
        populateTags(true);
      }
    };
    
    // The extra true argument and the exclude state are passed straight to the tag dialog, as for
    // categories.
    TagSelectionDialog dlg = new TagSelectionDialog(ctx, tagsToFilter, listener, true, excludeTagsChb.isChecked());
    dlg.show();
  }
  
  /**
   * Rebuilds the tag row from scratch each call, so removeAllViews must run before any views are
   * added.
   */
  private void populateTags(boolean filterLoaded)
  {
    if (filterLoaded && filter.excludeTags)
    {
      excludeTagsChb.setChecked(true);
      excludeTagsChb.setVisibility(View.VISIBLE);
    }
    
    // Without this, repeated calls would stack duplicate tag views.
    tagsLayout.removeAllViews();
    
    if (tagsToFilter.isEmpty())
    {
      TextView noTags = new TextView(ctx);
      noTags.setText(excludeTagsChb.isChecked() ? R.string.no_tags_to_exclude : R.string.all_tags);
      tagsLayout.addView(noTags);
      tagsBtn.setTypeface(Typeface.DEFAULT);      
      tagsBtn.setTextColor(Color.BLACK);
      toggleFilterBtn();
      return;
    }
     
    // Tag ids are resolved to Tag objects through a short-lived database handle that is closed
    // right after the query.
    DataBase db = new DataBase(ctx);
    List<Tag> tags = db.findTags(tagsToFilter);
    db.close();

    // Each tag view is followed by a spacer from Tag.nbsp.
    for (Tag tag: tags)
    {
      tagsLayout.addView(tag.createView(ctx));
      tagsLayout.addView(Tag.nbsp(ctx));
    }
    
    tagsBtn.setTextColor(ctx.getResources().getColor(R.color.darker_green));
    tagsBtn.setTypeface(null, Typeface.BOLD);
    
    toggleFilterBtn();
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Time period 

  private void showDatePicker(final TextView tv)
  {
    // The chosen date is formatted back into the same field it was opened from.
    DatePickerDialog.OnDateSetListener setDateListener = new DatePickerDialog.OnDateSetListener()
    {
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
        // monthOfYear is zero-based, the same as GregorianCalendar months, so it is passed on
        // unchanged.
        GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        setDate(tv, cal.getTime());
      }
    };
    
    Calendar cal = Calendar.getInstance();
    // The picker opens on the field's current date, or on today when the field holds no date it
    // can read.
    Date curDate = DateUtil.getDateFromTextView(ctx, tv);
    if (curDate == null)
      curDate = new Date();
    
    cal.setTime(curDate);
    DatePickerDialog dlg = new DatePickerDialog(ctx, setDateListener,
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    dlg.show();   
  }
  
  /**
   * A null date writes an empty field. Errors on both date fields are cleared whenever either one
   * changes.
   */
  private void setDate(TextView field, Date date)
  {
    String text = "";
    if (date != null)
    {
      DateFormat dateFormat = Preferences.dateFormat(ctx);
      text = dateFormat.format(date);
    }
    
    field.setText(text);
    startDateField.setError(null);
    endDateField.setError(null);
    toggleFilterBtn();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Filter type

  private boolean isValid()
  {
    // Only BUDGET mode requires at least one of income or expense to be checked.
    if ((!incomeChb.isChecked() && !expenseChb.isChecked()) && filterMode == FilterMode.BUDGET)
    {
      incomeChb.setError(ctx.getString(R.string.error));
      return false;
    }
    else
      incomeChb.setError(null);
    
    // Every mode requires at least one of pending or cleared, since unchecking both would match
    // nothing.
    if (!pendingChb.isChecked() && !clearedChb.isChecked())
    {
      pendingChb.setError(ctx.getString(R.string.error));
      return false;
    }
    else
      pendingChb.setError(null);
    
    return true;
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Save

  private void setFilterValues()
  {
    // Builds a fresh Filter from the widgets and keeps the current name and id, so saving
    // overwrites the same stored record.
    Filter newFilter = new Filter();
    newFilter.name       = this.filter.name;
    newFilter.id         = this.filter.id;
    // The working sets are assigned as they are, so the new filter shares them with the dialog.
    newFilter.accounts   = accountsToFilter;
    newFilter.categories = categoriesToFilter;
    newFilter.tags       = tagsToFilter;
    
    newFilter.expenses  = expenseChb.isChecked();
    newFilter.income    = incomeChb.isChecked();
    newFilter.cleared   = clearedChb.isChecked();
    newFilter.pending   = pendingChb.isChecked();

    // Stored trimmed and lower-cased, so "  Rent " becomes "rent".
    newFilter.textsearch = filterOnDescriptionField.getText().toString().trim().toLowerCase();
    newFilter.startDate = DateUtil.getDateFromTextView(ctx, startDateField);
    // The end date is moved to the end of its day, so transactions later on that same day still
    // fall inside the range.
    newFilter.endDate   = DateUtil.setTimeToEndOfDay(DateUtil.getDateFromTextView(ctx, endDateField));
    
    newFilter.excludeCategories = excludeCategoriesChb.isChecked();
    newFilter.excludeTags       = excludeTagsChb.isChecked();
    
    // The loaded filter is replaced only when something changed, and only then is isUpdateAndDirty
    // set, which controls the toast in updateFilter.
    if (!filter.equals(newFilter))
    {
      isUpdateAndDirty = true;
      filter = newFilter;
    }
  }
  
  /**
   * The filter button is enabled when any field narrows the results. With empty sets, all four
   * type boxes checked, no dates and blank text, it is disabled.
   */
  private void toggleFilterBtn()
  {
    // A checked time period counts only if at least one date field has text; text search counts
    // only if non-blank after trimming.
    boolean filterExists =
        !accountsToFilter.isEmpty() ||
        !categoriesToFilter.isEmpty() ||
        !tagsToFilter.isEmpty() ||
        !incomeChb.isChecked() ||
        !expenseChb.isChecked() ||
        !pendingChb.isChecked() ||
        !clearedChb.isChecked() ||
        (timePeriodChb.isChecked() &&
            (startDateField.getText().length() > 0 ||
                endDateField.getText().length() > 0
             )
         ) ||
         (filterOnDescriptionField.getText().toString().trim().length() > 0);
         
    filterBtn.setEnabled(filterExists);
  }
  
  /**
   * Position 2 is the separator, which onItemSelected immediately resets to 0, so positions 3 and
   * above name saved filters.
   */
  private void saveBtnClicked()
  {
    switch(filterSpinner.getSelectedItemPosition())
    {
    case 0: // Anonymous
      updateAnonymousFilter();
      break;
      
    case 1: // "New filter"
      requestNameAndSave();
      break;
      
    default: // Update existing filter
      updateFilter();
      break;
    }
  }
  
  /**
   * The id returned by FilterManager replaces the filter's previous id.
   */
  private void saveFilter(String name)
  {
     filter.name = name;
     filter.id = FilterManager.saveFilter(ctx, filter);
  }
  
  /**
   * The unsaved option is persisted under the fixed anonymous id, overwriting the previous unsaved
   * filter.
   */
  private void updateAnonymousFilter()
  {
    filter.id = FilterManager.ANONYMOUS_FILTER_ID;
    FilterManager.updateFilter(ctx, filter);
    callback.onUpdate(filter);
    dismiss();
  }

  /**
   * Replaces filter with a default Filter under the anonymous id, so the stored anonymous filter
   * has no restrictions.
   */
  private void clearAnonymousFilter()
  {
    filter = new Filter();
    filter.id = FilterManager.ANONYMOUS_FILTER_ID;
    FilterManager.updateFilter(ctx, filter);
  }
  
  /**
   * Writes back under the filter's existing id; the toast appears only if setFilterValues detected
   * a change.
   */
  private void updateFilter()
  {
    FilterManager.updateFilter(ctx, filter);
    
    if (isUpdateAndDirty)
      Toast.makeText(ctx, R.string.filter_settings_updated, Toast.LENGTH_SHORT).show();
      
    callback.onUpdate(filter);
    dismiss();
  }
  
  /**
   * On the free edition, three saved filters is the cap: with 3 already saved, the limitations
   * dialog is shown and nothing is saved.
   */
  private void requestNameAndSave()
  {
    // the free version limits the number of saved filters to 3
    if (AppType.isFree(ctx) && FilterManager.getAllFilterNames(ctx).size() >= 3)
    {
      AppType.showLimitationsDialog(ctx, ctx
          .getString(R.string.limitations_saved_filters)
          .replace("NUMBER", String.valueOf(3)));
      return;
    }    
    
    // Opens a nested prompt for the name; the filter dialog stays open until a valid name is
    // saved.
    AlertDialog.Builder builder = new AlertDialog.Builder(FilterDialog.this.ctx);
    
    builder.setTitle(R.string.save_filter);
    builder.setMessage(R.string.save_filter_message);

    final EditText input = new EditText(FilterDialog.this.ctx);
    input.setHint(R.string.filter_name);
    input.setLines(1);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    builder.setView(input);

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
       public void onClick(DialogInterface dialog, int whichButton)
       {
         // canceled
       }
    });

    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
    {
       public void onClick(DialogInterface dialog, int whichButton)
       {
         // Surrounding spaces are trimmed before validation, so "  " becomes empty and is
         // rejected.
         String filterName = input.getText().toString().trim();
         // On a rejected name only an error alert is shown; the name prompt has already closed, so
         // the user must press the filter button again.
         if (isValidNewName(filterName))
         {
           saveFilter(filterName);
           callback.onUpdate(filter);
           dismiss();
         }
         else
         {
           AlertDialog.Builder builder = new AlertDialog.Builder(FilterDialog.this.ctx);
           builder.setMessage(R.string.empty_or_existing_filter_name)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface dialog, int id)
              {
              }
           });
           AlertDialog alert = builder.create();
           alert.show();
         }
       }
    });

    builder.show();  
  }
  
  /**
   * A valid name is non-empty and not already used by a saved filter.
   */
  private boolean isValidNewName(String filterName)
  {
    boolean unique = FilterManager.getFilterByName(ctx, filterName) == null;
    return (filterName.length() > 0 && unique);
  }
  
  /**
   * Returning false leaves the key event unconsumed, so normal text entry continues.
   */
  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
    toggleFilterBtn();
    return false;
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Filter spinner listeners

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  { 
    // In BUDGET mode the name block is hidden and the button keeps its OK label, so spinner
    // changes are ignored.
    if (filterMode == FilterMode.BUDGET)
      return;
    
    // Row 0 applies without saving; every other row relabels the button to save. Position 3 and
    // above restore the filter label further down.
    if (position == 0)
      filterBtn.setText(R.string.filter);
    else
      filterBtn.setText(R.string.save_filter);
    
    // Moved from a saved filter back to an unsaved option - clear all fields
    if (position < 2 && previousFilterSpinnerPosition >= 2)
    {
      // Leaving a saved filter for row 0 or 1 starts from an empty filter. The shared sets are
      // cleared, so the saved filter's in-memory sets are emptied too.
      filter = new Filter();
      accountsToFilter.clear();
      categoriesToFilter.clear();
      tagsToFilter.clear();
      populate();
    }
    
    // Selecting the separator jumps back to row 0. That selection fires this method again with
    // position 0.
    if (position == 2)
    {
      filterSpinner.setSelection(0);
      return; // the separator row: the position before it stays the previous one
    }
    
    // The delete icon shows only for saved filters, at position 3 and above.
    deleteFilterImg.setVisibility(position > 2 ? View.VISIBLE : View.GONE);
    
    // Switches the working sets to the loaded filter's sets, then refreshes every widget through
    // populate.
    if (position > 2) // Selected existing filter - overwrite Filter object
    {
      filter = FilterManager.getFilterByName(ctx, (String)filterSpinner.getSelectedItem());
      accountsToFilter     = filter.accounts;
      categoriesToFilter   = filter.categories;
      tagsToFilter         = filter.tags;
      
      populate();
      filterBtn.setText(R.string.filter);
    }

    // Recorded so the next selection can tell whether the user is leaving a saved filter.
    previousFilterSpinnerPosition = position;
  }

  public void onNothingSelected(AdapterView<?> parent){}
  /**
   * Starts at 0, the unsaved option, so the first selection never counts as leaving a saved
   * filter.
   */
  private int previousFilterSpinnerPosition;
}
