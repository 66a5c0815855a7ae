/*
 * Carries one ledger entry of an account: its amount in its own and in the default currency, its
 * category and flags, and two running balances. The first and third constructors derive year,
 * month, weekday and week from the date and the preferred first weekday. The second restores
 * stored values exactly as given. TransactionManager and RunningBalanceHelper set the
 * default-currency amount and the balances through the setters. After construction, setDate is the
 * only setter that refreshes the derived date fields.
 */
package com.raldavex.moneywise_free.transaction;

import android.content.Context;

import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.util.UpdateWeeksHelper;

import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

public class TransactionDO {

  /**
   * Stays 0 until setId or the second constructor supplies one; TransactionManager refuses to
   * update or delete an entry whose id is below 1.
   */
  private long id;

  /**
   * Populated based on the <code>date</code> attribute.
   */
  private int year, month, weekday;

  /**
   * Populated based on the <code>date</code> attribute.
   */
  private LongWeek longWeek;

  /**
   * Kept as two ints and combined into a new CategoryKey on each getCategory call.
   */
  private int categoryId, subCategoryId;

  private String description;

  /**
   * The original transaction amount in the transaction's currency.
   */
  private float amount;

  /**
   * An ISO 4217 code, which getCurrency turns into a Currency.
   */
  private String currencyCode;
  /**
   * The transaction amount converted to the default currency.
   */
  private float amountInDefaultCurrency;

  /**
   * The date-taking constructors leave these null; saveTransaction stamps the creation time and
   * updateTransaction copies it from the original entry.
   */
  private Date createdDate, modifiedDate;

  private boolean isExpense;

  private int accountId;

  /**
   * When a transaction is a transfer between accounts, the transferId is > 0.
   */
  private int transferId;

  /**
   * When > 0, the transaction belongs to a recurring transaction.
   */
  private int recurringId;

  /**
   * True when the transaction has cleared in the bank account.
   */
  private boolean isCleared;

  /**
   * Which type of entry (Transaction, Set account balance, Split category).
   */
  private EntryTypeEnum entryType;

  /**
   * Parent link.
   */
  private long parentId;

  private String note;

  /**
   * The date the transaction actually occurred.
   */
  private Date date;

  /**
   * In EntryTypeEnum.SET_ACCOUNT_BALANCE entries, just the balance as set. In other entries,
   * accumulated balance after this entry has been posted.
   */
  private float accountBalance;

  /**
   * Except in set-balance entries, recalculation adds each default-currency amount here whether
   * cleared or not, while accountBalance takes only cleared ones. For example, a cleared +10
   * followed by an uncleared +5 gives 10 and 15 pending.
   */
  private float pendingAccountBalance;

  /**
   * Builds a new, unsaved entry; id, default-currency amount, created and modified dates, and both
   * balances keep their zero or null defaults until the managers fill them.
   */
  public TransactionDO(Context context, Date date, CategoryKey category, String description,
      float amount, String currencyCode, boolean isExpense, int accountId, boolean isCleared,
      EntryTypeEnum entryType, String note) {
    this.categoryId = category.getCategoryId();
    this.subCategoryId = category.getSubcategoryId();
    this.description = description;
    this.amount = amount;
    this.currencyCode = currencyCode;
    this.isExpense = isExpense;
    this.accountId = accountId;
    this.isCleared = isCleared;
    this.entryType = entryType;
    this.note = note;

    this.date = date;
    // Must come after date is assigned, because it reads date and throws if it is null.
    populateDayWeekMonthFromDate(context);
  }

  /**
   * Restores a stored entry as given: year, month, weekday and week are not recomputed from date,
   * so they must already agree with it.
   */
  public TransactionDO(long id, Date date, int year, int month, int weekday, int longWeek,
      int categoryId, int subCategoryId, String description, float amount, String currencyCode,
      float amountInDefaultCurrency, Date createdDate, Date modifiedDate, boolean isExpense,
      int accountId, int transferId, int recurringId, boolean isCleared, EntryTypeEnum entryType,
      long parentId, String note, float accountBalance, float pendingAccountBalance) {
    this.id = id;
    this.year = year;
    this.month = month;
    this.weekday = weekday;
    // Splits a YYYYWW int, so 200404 becomes year 2004 and week 4.
    this.longWeek = new LongWeek(longWeek);
    this.categoryId = categoryId;
    this.subCategoryId = subCategoryId;
    this.description = description;
    this.amount = amount;
    this.currencyCode = currencyCode;
    this.amountInDefaultCurrency = amountInDefaultCurrency;
    this.createdDate = createdDate;
    this.modifiedDate = modifiedDate;
    this.isExpense = isExpense;
    this.accountId = accountId;
    this.transferId = transferId;
    this.recurringId = recurringId;
    this.isCleared = isCleared;
    this.entryType = entryType;
    this.parentId = parentId;
    this.note = note;

    this.date = date;
    this.accountBalance = accountBalance;
    this.pendingAccountBalance = pendingAccountBalance;
  }

  /**
   * Builds a set-account-balance entry with no category or amount. Both balances start at the
   * chosen value, which recalculation copies forward instead of adding an amount.
   */
  public TransactionDO(Context context, Date date, int accountId, String currencyCode,
      EntryTypeEnum entryType, float accountBalance) {
    this.date = date;
    this.accountId = accountId;
    this.currencyCode = currencyCode;
    this.entryType = entryType;
    this.accountBalance = accountBalance;
    this.pendingAccountBalance = accountBalance;
    populateDayWeekMonthFromDate(context);
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public void setDate(Context context, Date date) {
    this.date = date;
    populateDayWeekMonthFromDate(context);

  }

  public Date getDate() {
    return date;
  }

  /**
   * Changes year alone; date and the other derived fields stay as they were.
   */
  public void setYear(int year) {
    this.year = year;
  }

  public int getYear() {
    return year;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  /**
   * Zero-based, taken from Calendar.MONTH, so January is 0.
   */
  public int getMonth() {
    return month;
  }

  /**
   * Taken from Calendar.DAY_OF_WEEK: 1 for Sunday up to 7 for Saturday.
   */
  public int getWeekday() {
    return weekday;
  }

  public LongWeek getWeek() {
    return longWeek;
  }

  public String getFormattedDate(Context context) {
    // Uses the date pattern from the user's preferences.
    return Preferences.dateFormat(context).format(date);
  }

  public int getCategoryId() {
    return categoryId;
  }

  public CategoryKey getCategory() {
    return new CategoryKey(categoryId, subCategoryId);
  }

  public String getDescription() {
    // A null description comes back as an empty string.
    return description == null ? "" : description;
  }

  public float getAmount() {
    return amount;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public void setAmountInDefaultCurrency(float amountInDefaultCurrency) {
    this.amountInDefaultCurrency = amountInDefaultCurrency;
  }

  public float getAmountInDefaultCurrency() {
    return amountInDefaultCurrency;
  }

  public Currency getCurrency() {
    // Currency.getInstance throws for a null or unrecognized code.
    return Currency.getInstance(currencyCode);
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  public Date getModifiedDate() {
    return modifiedDate;
  }

  public boolean isExpense() {
    return isExpense;
  }

  public int getAccountId() {
    return accountId;
  }

  public void setTransferId(int transferId) {
    this.transferId = transferId;
  }

  public boolean isTransfer() {
    // A zero or negative id means the entry is not a transfer.
    return transferId > 0;
  }

  public int getTransferId() {
    return transferId;
  }

  public void setRecurringId(int recurringId) {
    this.recurringId = recurringId;
  }

  public int getRecurringId() {
    return recurringId;
  }

  public boolean isRecurringTransaction() {
    return recurringId > 0;
  }

  public void setCleared(boolean isCleared) {
    this.isCleared = isCleared;
  }

  public boolean isCleared() {
    return isCleared;
  }

  public EntryTypeEnum getEntryType() {
    return entryType;
  }

  public long getParentId() {
    return parentId;
  }

  public void setParentId(long parentId) {
    this.parentId = parentId;
  }

  public String getNote() {
    return note == null ? "" : note;
  }

  public boolean hasNote() {
    // False for both a null note and an empty one.
    return note != null && note.length() > 0;
  }

  /**
   * Recalculation writes the running balance here; in set-balance entries this holds the fixed
   * balance that later entries build on.
   */
  public void setAccountBalance(float balance) {
    this.accountBalance = balance;
  }

  public float getAccountBalance() {
    return accountBalance;
  }

  public void setPendingAccountBalance(float pendingAccountBalance) {
    this.pendingAccountBalance = pendingAccountBalance;
  }

  public float getPendingAccountBalance() {
    return pendingAccountBalance;
  }

  /**
   * Computes weekday before the week, because the week calculation takes it together with the
   * preferred first day of the week; Calendar uses the default time zone.
   */
  private void populateDayWeekMonthFromDate(Context context) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    year = cal.get(Calendar.YEAR);
    month = cal.get(Calendar.MONTH);
    weekday = cal.get(Calendar.DAY_OF_WEEK);
    longWeek = UpdateWeeksHelper.calculateLongWeek(date.getTime(), weekday,
        Preferences.getFirstWeekDay(context));
  }

  @Override
  public TransactionDO clone() {
    // Copies every field through the full constructor instead of Object.clone; the Date objects
    // are shared rather than copied, so changing one in place affects both entries.
    return new TransactionDO(this.id, this.date, this.year, this.month, this.weekday,
        this.longWeek.getLongWeekAsInt(), this.categoryId, this.subCategoryId, this.description,
        this.amount, this.currencyCode, this.amountInDefaultCurrency, this.createdDate,
        this.modifiedDate, this.isExpense, this.accountId, this.transferId, this.recurringId,
        this.isCleared, this.entryType, this.parentId, this.note, this.accountBalance,
        this.pendingAccountBalance);
  }

}
