/*
 * Stores a personal-finance ledger in SQLite: it creates and migrates the schema, and reads and
 * writes transactions, categories, subcategories and tags. Most transaction reads go through
 * genericGetRecordsSQL, which joins the caller's own condition, a Filter turned into SQL by
 * generateFilterWhereClause and its helpers, and an optional exclusion of set-account-balance rows
 * into one SELECT on the transactions table aliased "t". Cursor rows become TransactionDO objects
 * in marshalCursorToDO, which reads columns by their position in COLUMNS; marshal turns objects
 * back into rows. Split-category children point to their parent through parent_id, and deletes,
 * batch updates and running-balance updates treat them specially. Budget, account, recurring,
 * exchange-rate and filter tables are created by helper classes, both on first creation and during
 * upgrades.
 */
package com.raldavex.moneywise_free.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.categories.CategoryDO;
import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.categories.SubCategoryDO;
import com.raldavex.moneywise_free.data.Sum;
import com.raldavex.moneywise_free.data.SumByDay;
import com.raldavex.moneywise_free.data.SumByMonth;
import com.raldavex.moneywise_free.data.SumByWeek;
import com.raldavex.moneywise_free.diagram.PieItem;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.patch.PatchDBRelease22;
import com.raldavex.moneywise_free.patch.PatchDBRelease26;
import com.raldavex.moneywise_free.patch.PatchDBRelease26_RunningBalance;
import com.raldavex.moneywise_free.patch.PatchDBRelease27;
import com.raldavex.moneywise_free.patch.UpdateFiltersAfter_4_1_0;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.LongWeek;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.DateUtil;
import com.raldavex.moneywise_free.util.Pair;
import com.raldavex.moneywise_free.util.UpdateWeeksHelper;
import com.raldavex.moneywise_free.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLiteOpenHelper for the shared moneywise.db file. The stored context is used for localized
 * default data, account lookups and category text matching.
 */
public class DataBase extends SQLiteOpenHelper {
	public static final String					DATABASE_NAME			= "moneywise.db";
	private static final String					CATEGORIES_TABLE		= "categories";
	protected static final String				TABLE_NAME				= "transactions";
	protected static final String				_ID						= "_ID";
	protected static final String				COLUMN_YEAR				= "year";
	protected static final String				COLUMN_MONTH			= "month";
	protected static final String				COLUMN_DAY				= "day";
	protected static final String				COLUMN_WEEK				= "week";
	protected static final String				COLUMN_DATE				= "date";
	protected static final String				COLUMN_CREATED			= "created";
	protected static final String				COLUMN_MODIFIED_DATE	= "modified_date";
	protected static final String				COLUMN_CATEGORY			= "category";
	protected static final String				COLUMN_EXPENSE			= "expense";
	protected static final String				COLUMN_AMOUNT			= "amount";
	protected static final String				COLUMN_CURRENCY			= "currency";
	protected static final String				COLUMN_AMOUNT_IN_DEFAULT_CURRENCY	= "amount_default_currency";
	protected static final String				COLUMN_IS_EXPENSE		= "is_expense";
	protected static final String				COLUMN_ACCOUNT_ID		= "account_id";
	protected static final String				COLUMN_TRANSFER_ID		= "transfer_id";
	protected static final String				COLUMN_RECURRING_ID		= "recurring_id";
	protected static final String				COLUMN_CLEARED			= "cleared";
	protected static final String				COLUMN_ENTRY_TYPE		= "entry_type";
	protected static final String				COLUMN_PARENT_ID		= "parent_id";
	protected static final String				COLUMN_NOTE				= "note";
	protected static final String				COLUMN_LATITUDE			= "latitude";
	protected static final String				COLUMN_LONGITUDE		= "longitude";
	protected static final String				COLUMN_ACCOUNT_BALANCE	= "account_balance";
	protected static final String				COLUMN_PENDING_ACCOUNT_BALANCE	= "pending_account_balance";
	protected static final String				COLUMN_SUB_CATEGORY		= "sub_category";

	private static final String					TAGS_TABLE				= "tags";
	private static final String					TAGS_NAME				= "name";
	private static final String					TAGS_BG_COLOR			= "bg_color";
	private static final String					TAGS_TEXT_COLOR			= "text_color";

	protected static final String				TAG_MAPPER_TABLE		= "tag_mapper";
	protected static final String				TAG_MAPPER_TAG_ID		= "tag_id";
	protected static final String				TAG_MAPPER_EXPENSE_ID	= "expense_id";

	protected static final String				KEY_VALUE_TABLE			= "key_value";
	protected static final String				KEY_VALUE_KEY			= "key";
	protected static final String				KEY_VALUE_VALUE			= "value";

	protected static final String				ACCOUNT_TABLE			= "accounts";
	protected static final String				ACCOUNT_NAME			= "name";
	protected static final String				ACCOUNT_BALANCE			= "balance";
	protected static final String				ACCOUNT_BALANCE_PENDING	= "balance_pending";
	protected static final String				ACCOUNT_COMMENT			= "comment";
	@Deprecated
	protected static final String				ACCOUNT_CURRENCY		= "currency";
	protected static final String				ACCOUNT_DEFAULT_CLEARED	= "default_cleared";
	protected static final String				ACCOUNT_INCLUDE_IN_TOTAL_BALANCE	= "include_in_total";
	protected static final String				ACCOUNT_INGOING_BALANCE	= "ingoing_balance";
	protected static final String				ACCOUNT_INGOING_BALANCE_DATE	= "ingoing_balance_date";

	protected static final String				BUDGET_TABLE			= "budget";
	protected static final String				BUDGET_NAME				= "name";
	protected static final String				BUDGET_AMOUNT			= "amount";
	protected static final String				BUDGET_CURRENCY			= "currency";
	@Deprecated
	protected static final String				BUDGET_ACCOUNT_ID		= "account_id";
	@Deprecated
	protected static final String				BUDGET_CATEGORIES		= "categoriesCSV";
	@Deprecated
	protected static final String				BUDGET_TAGS				= "tagsCSV";
	@Deprecated
	protected static final String				BUDGET_INCLUDE_PENDING_EXPENSES	= "include_pending";
	@Deprecated
	protected static final String				BUDGET_TRANSACTIONS_TO_INCLUDE	= "transactions_to_include";
	protected static final String				BUDGET_FILTER_ID		= "filter_id";
	protected static final String				BUDGET_INCLUDE_IN_BUDGET_TOTAL	= "include_in_total";
	protected static final String				BUDGET_ODD_START_WEEK	= "odd_start_week";
	protected static final String				BUDGET_PERIOD			= "period";
	protected static final String				BUDGET_SHIFT_MONTH_START	= "shift_month_start";
	protected static final String				BUDGET_VALID_FROM_DATE	= "valid_from_date";
	protected static final String				BUDGET_VALID_TO_DATE	= "valid_to_date";

	protected static final String				EXCHANGE_RATES_TABLE	= "exchange_rates";
	protected static final String				EXCHANGE_RATES_ACTIVE	= "active";
	protected static final String				EXCHANGE_RATES_DATE		= "date";
	protected static final String				EXCHANGE_RATES_FROM_AMOUNT	= "from_amount";
	protected static final String				EXCHANGE_RATES_FROM_CURRENCY	= "from_currency";
	protected static final String				EXCHANGE_RATES_TO_AMOUNT	= "to_amount";
	protected static final String				EXCHANGE_RATES_TO_CURRENCY	= "to_currency";

	protected static final String				FILTER_TABLE			= "filter";
	protected static final String				FILTER_NAME				= "name";
	protected static final String				FILTER_ACCOUNTS			= "accounts";
	protected static final String				FILTER_CATEGORIES		= "categories";
	protected static final String				FILTER_CLEARED			= "cleared";
	protected static final String				FILTER_END_DATE			= "end_date";
	protected static final String				FILTER_EXCLUDE_CATEGORIES	= "exclude_categories";
	protected static final String				FILTER_EXCLUDE_TAGS		= "exclude_tags";
	protected static final String				FILTER_EXPENSES			= "expenses";
	protected static final String				FILTER_INCOME			= "income";
	protected static final String				FILTER_PENDING			= "pending";
	protected static final String				FILTER_START_DATE		= "start_date";
	protected static final String				FILTER_TAGS				= "tags";
	protected static final String				FILTER_TEXT_SEARCH		= "text_search";
	protected static final String				FILTER_UPD_DATE			= "upd_date";

	protected static final String				RECURRING_TABLE			= "recurring_transactions";
	protected static final String				RECURRING_ADD_NEW_AHEAD_OF_TIME	= "add_new_ahead_of_time";
	protected static final String				RECURRING_MARK_NEW_AS_CLEARED	= "mark_new_as_cleared";
	protected static final String				RECURRING_NEXT_DATE		= "next_date";
	protected static final String				RECURRING_PERIOD		= "period";
	protected static final String				RECURRING_PERIOD_COUNT	= "period_count";

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version. Every step
	 * in onUpgrade is guarded by oldVersion, so each step runs at most once per upgrade.
	 */
	private static final int					DATABASE_VERSION		= 30;
	/**
	 * The order matters. marshalCursorToDO reads values by index, and mainTableColumns builds its
	 * select list from this array, so a new column must be appended here and read at the matching
	 * index.
	 */
	private static final String[]				COLUMNS					= { _ID, COLUMN_YEAR, COLUMN_MONTH, COLUMN_DAY,
			COLUMN_WEEK, COLUMN_CATEGORY, COLUMN_EXPENSE, COLUMN_AMOUNT, COLUMN_CURRENCY, COLUMN_AMOUNT_IN_DEFAULT_CURRENCY, COLUMN_CREATED,
			COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_IS_EXPENSE, COLUMN_ACCOUNT_ID, COLUMN_TRANSFER_ID, COLUMN_RECURRING_ID, COLUMN_CLEARED,
			COLUMN_ENTRY_TYPE, COLUMN_PARENT_ID, COLUMN_NOTE, COLUMN_DATE, COLUMN_ACCOUNT_BALANCE, COLUMN_PENDING_ACCOUNT_BALANCE,
			COLUMN_MODIFIED_DATE, COLUMN_SUB_CATEGORY};

	private static final String	SUB_CATEGORIES_TABLE					= "sub_categories";
	private static final String SUB_CATEGORY_NAME 						= "name";
	private static final String SUB_CATEGORY_PARENT_CATEGORY_ID 		= "parent_category_id";
	
	private static final String					CATEGORY_NAME			= "name";

	@Deprecated
	private static final String					OLD_TABLE_NAME			= "expenses";

	/**
	 * Newest date first. When two rows have the same timestamp, the higher _ID comes first, so the
	 * later insert is listed earlier.
	 */
	private static final String					ORDER_BY				= "t." + COLUMN_DATE + " DESC, t." + _ID + " DESC";
	protected Context							ctx;

	public DataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(MoneyWise.TAG, "Creating database");
		// Full current schema for a fresh install. The columns and defaults must match what
		// onUpgrade adds step by step, so new and upgraded databases agree. sub_category defaults
		// to -1, and entry_type defaults to the plain transaction value.
		String createTable = "CREATE TABLE " + TABLE_NAME + " ("
			+ _ID			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CREATED 	+ " INTEGER, "
			+ COLUMN_YEAR	+ " INTEGER, "
			+ COLUMN_MONTH	+ " INTEGER, "
			+ COLUMN_DAY	+ " INTEGER, "
			+ COLUMN_WEEK 	+ " INTEGER, "
			+ COLUMN_CATEGORY	+ " INTEGER, "
			+ COLUMN_EXPENSE + " TEXT, " 
			+ COLUMN_AMOUNT	 + " NUMERIC, " + COLUMN_CURRENCY + " TEXT, " 
			+ COLUMN_AMOUNT_IN_DEFAULT_CURRENCY	+ " NUMERIC, "
			+ COLUMN_LATITUDE + " REAL, " 
			+ COLUMN_LONGITUDE + " REAL, "
			+ COLUMN_IS_EXPENSE	+ " INTEGER NOT NULL DEFAULT 1, " 
			+ COLUMN_ACCOUNT_ID	+ " INTEGER, " 
			+ COLUMN_TRANSFER_ID + " INTEGER, " 
			+ COLUMN_RECURRING_ID	+ " INTEGER, "
			+ COLUMN_CLEARED	+ " INTEGER NOT NULL DEFAULT 1, "
			+ COLUMN_ENTRY_TYPE	+ " INTEGER NOT NULL DEFAULT "
			+ EntryTypeEnum.TRANSACTION.getInt() + ", " 
			+ COLUMN_PARENT_ID	+ " INTEGER, " 
			+ COLUMN_NOTE + " TEXT, " 
			+ COLUMN_DATE + " INTEGER NOT NULL DEFAULT 0, "
			+ COLUMN_ACCOUNT_BALANCE	+ " NUMERIC, " 
			+ COLUMN_PENDING_ACCOUNT_BALANCE	+ " NUMERIC, " 
			+ COLUMN_MODIFIED_DATE + " INTEGER, "
			+ COLUMN_SUB_CATEGORY + " INTEGER NOT NULL DEFAULT -1"
			+ ");";
		db.execSQL(createTable);

		// Then create all other tables

		// Database: Categories
		String createCategoriesTable = "CREATE TABLE " + CATEGORIES_TABLE + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CATEGORY_NAME + " TEXT);";
		db.execSQL(createCategoriesTable);
		// Uses the same helper as the version 28 upgrade, so both paths get an identical
		// subcategory table.
		createSubCategoriesTable(db);
		// Fill with original categories
		fillCategoryTableWithData(db);

		// Database: Tags + TagMapper
		String createTagsTable = "CREATE TABLE " + TAGS_TABLE + " (" + _ID
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ TAGS_NAME + " TEXT, "
		+ TAGS_BG_COLOR + " INTEGER, "
		+ TAGS_TEXT_COLOR + " INTEGER);";
		db.execSQL(createTagsTable);
		// Seeds two localized default tags before the mapper table that references tags exists.
		fillTagsTableWithData(db);
		// The composite primary key allows each tag only once per transaction. A second identical
		// mapping makes addTagMapping's insertOrThrow throw.
		String createTagMapperTable = "CREATE TABLE "
				+ TAG_MAPPER_TABLE + " ("
				+ TAG_MAPPER_EXPENSE_ID + " INTEGER NOT NULL, "
				+ TAG_MAPPER_TAG_ID + " INTEGER NOT NULL, "
				+ "PRIMARY KEY (" + TAG_MAPPER_EXPENSE_ID + ", " + TAG_MAPPER_TAG_ID + ") "
				+ "FOREIGN KEY(" + TAG_MAPPER_EXPENSE_ID + ") REFERENCES " + TABLE_NAME + "(" + _ID + ")"
				+ "FOREIGN KEY(" + TAG_MAPPER_TAG_ID + ") REFERENCES " + TAGS_TABLE + "(" + _ID + ")" 
				+ ");";
		db.execSQL(createTagMapperTable);

		// Generic KeyValue table
		String createKeyValueTable = "CREATE TABLE " + KEY_VALUE_TABLE + " ("
				+ KEY_VALUE_KEY + " TEXT PRIMARY KEY, " + KEY_VALUE_VALUE + " TEXT);";
		// key is the primary key, so each key holds at most one value.
		db.execSQL(createKeyValueTable);

		// The remaining tables come from helper classes, so the same creation code serves fresh
		// installs and the matching onUpgrade steps.
		BudgetDB.createBudgetTable(db);

		AccountDB.createAccountsTable(ctx, db);

		RecurringDB.createRecurringTable(db);

		ExchangeRateDB.createExchangeRatesTable(db);
		
		FilterDB.createFilterTable(db);
		
	}
	
	/**
	 * Subcategories are linked to their category only by parent_category_id. getAllCategories
	 * groups them by that value.
	 */
	private void createSubCategoriesTable(SQLiteDatabase db) {
		String createCategoriesTable = "CREATE TABLE " + SUB_CATEGORIES_TABLE + " (" + _ID
		+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
		+ SUB_CATEGORY_PARENT_CATEGORY_ID + " INTEGER, "
		+ SUB_CATEGORY_NAME + " TEXT);";
		db.execSQL(createCategoriesTable);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(MoneyWise.TAG, "Upgrading database from " + oldVersion + " to " + newVersion);

		// Steps run in ascending version order and add up. An upgrade from version 20 runs every
		// block whose guard holds for 20 (<21, <23, <24 and so on up to <30). Inner checks such as
		// oldVersion >= 12 restrict an ALTER to tables that existed before this upgrade; tables
		// created earlier in the same run come from the create helpers instead.
		if (oldVersion < 12) {
			BudgetDB.createBudgetTable(db);
		}

		if (oldVersion < 13) {
			// Before version 21 the transaction table still had its old name, so these early steps
			// address OLD_TABLE_NAME.
			db.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD " + COLUMN_IS_EXPENSE + " INTEGER NOT NULL DEFAULT 1;");

			String baseStatement = "INSERT INTO " + CATEGORIES_TABLE + " (" + CATEGORY_NAME + ") VALUES ('";
			String insertSalary = baseStatement + ctx.getString(R.string.cat_salary) + "');";
			String insertDeposit = baseStatement + ctx.getString(R.string.cat_deposit) + "');";

			db.execSQL(insertSalary);
			db.execSQL(insertDeposit);
			// Negates every stored amount once, so the existing rows become negative values.
			db.execSQL("UPDATE " + OLD_TABLE_NAME + " SET " + COLUMN_AMOUNT + "=(-1)*" + COLUMN_AMOUNT + ";");
			// The uncategorized entry gets the fixed id -1, which getAllCategories hides through
			// its _ID>=0 condition.
			db.execSQL("INSERT INTO " + CATEGORIES_TABLE + " (" + _ID + ", " + CATEGORY_NAME + ") VALUES (-1, '"
					+ ctx.getString(R.string.cat_uncategorized) + "');");
		}

		if (oldVersion < 15) {
			AccountDB.createAccountsTable(ctx, db);
			// Add account id to expense table, defaulting to 1
			db.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD " + COLUMN_ACCOUNT_ID + " INTEGER NOT NULL DEFAULT 1;");
			// Add account id to existing budgets, defaulting to -1 (all accounts)
			if (oldVersion >= 12) {
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_ACCOUNT_ID + " INTEGER NOT NULL DEFAULT -1;");
			}
		}

		if (oldVersion < 16) {
			// Add a Transfer category
			// The WHERE NOT EXISTS clause avoids insertion if the category already exists
			String transferCategoryName = ctx.getString(R.string.cat_transfer);
			db.execSQL("INSERT INTO " + CATEGORIES_TABLE + " (" + CATEGORY_NAME + ") "
					+ "SELECT '" + transferCategoryName + "' "
					+ "WHERE NOT EXISTS (SELECT 1 FROM " + CATEGORIES_TABLE + " WHERE " + CATEGORY_NAME + " = '" + transferCategoryName + "');");
			db.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD " + COLUMN_TRANSFER_ID + " INTEGER;");
			RecurringDB.createRecurringTable(db);
			db.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD " + COLUMN_RECURRING_ID + " INTEGER;");
		}

		if (oldVersion < 17) {
			db.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD " + COLUMN_CLEARED + " INTEGER NOT NULL DEFAULT 1;");
			if (oldVersion >= 12) {
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_INCLUDE_PENDING_EXPENSES + " INTEGER NOT NULL DEFAULT 0;");
			}
			if (oldVersion >= 14) {
				db.execSQL("ALTER TABLE " + ACCOUNT_TABLE + " ADD " + ACCOUNT_BALANCE_PENDING + " NUMERIC NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE " + ACCOUNT_TABLE + " ADD " + ACCOUNT_DEFAULT_CLEARED + " INTEGER NOT NULL DEFAULT 1;");
			}
		}

		if (oldVersion < 18) {
			if (oldVersion >= 16) {
				db.execSQL("ALTER TABLE " + RECURRING_TABLE + " ADD " + RECURRING_MARK_NEW_AS_CLEARED
						+ " INTEGER NOT NULL DEFAULT 1;");
			}
			if (oldVersion >= 12) {
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_TRANSACTIONS_TO_INCLUDE + " INTEGER NOT NULL DEFAULT 1;");
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_PERIOD + " INTEGER NOT NULL DEFAULT 1;");
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_SHIFT_MONTH_START + " INTEGER NOT NULL DEFAULT 1;");
			}
		}

		// Runs only for databases stored at exactly version 18 and turns any 0 in
		// shift_month_start into 1.
		if (oldVersion == 18) {
			db.execSQL("UPDATE " + BUDGET_TABLE + " SET " + BUDGET_SHIFT_MONTH_START + "=1 WHERE " + BUDGET_SHIFT_MONTH_START + "=0");
		}

		// Runs only where the recurring table existed before this upgrade (version 16 and later)
		// but lacked the column.
		if (oldVersion < 20 && oldVersion >= 16) {
			db.execSQL("ALTER TABLE " + RECURRING_TABLE + " ADD " + RECURRING_ADD_NEW_AHEAD_OF_TIME
					+ " INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 21) {
			if (oldVersion >= 16) {
				// Stores a transfer id of 0 as NULL, because filters and summaries find
				// non-transfers with "transfer_id IS null".
				db.execSQL("UPDATE " + OLD_TABLE_NAME + " SET " + COLUMN_TRANSFER_ID + "=NULL WHERE " + COLUMN_TRANSFER_ID + "=0");
			}
			// All later steps use TABLE_NAME, so this rename must come before them.
			db.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " RENAME TO " + TABLE_NAME);
		}

		if (oldVersion == 21) {
			// Runs only for databases stored at exactly version 21.
			PatchDBRelease22.deleteMassiveTransactionsBugFix(db);
		}

		if (oldVersion < 23) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + " NUMERIC;");
			// Existing rows have no conversion data, so their default-currency amount starts out
			// equal to their own amount.
			db.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + "=" + COLUMN_AMOUNT);
			ExchangeRateDB.createExchangeRatesTable(db);
		}
		
		if (oldVersion < 24) {
			FilterDB.createFilterTable(db);
			if (oldVersion >= 12) {
				// The budget filter column is added before BudgetDB.updateDuringRelease24 runs,
				// and that method receives oldVersion so it can adapt its work.
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_FILTER_ID + " INTEGER;");
			}
			BudgetDB.updateDuringRelease24(db, oldVersion);
		}

		if (oldVersion < 25) {
			if (oldVersion >= 12) {
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_ODD_START_WEEK + " INTEGER;");
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_VALID_FROM_DATE + " INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_VALID_TO_DATE + " INTEGER NOT NULL DEFAULT 0;");
			}
			
			// Add the exclude columns to filter tables created in version 24
			if (oldVersion == 24) {
				db.execSQL("ALTER TABLE " + FILTER_TABLE + " ADD " + FILTER_EXCLUDE_CATEGORIES + " INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE " + FILTER_TABLE + " ADD " + FILTER_EXCLUDE_TAGS + " INTEGER NOT NULL DEFAULT 0;");
			}
			
			// Update all filters in the system to only contain existing accounts/categories/tags
			UpdateFiltersAfter_4_1_0.updateAllFiltersToRemoveDeletedAccountsCategoriesOrTags(db);
		}
		
		if (oldVersion < 26) {
			// Adds the entry-type, split-parent, note, date and running-balance columns. The
			// patches below then fill the date and balance data for existing rows.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ENTRY_TYPE + " INTEGER NOT NULL DEFAULT " + EntryTypeEnum.TRANSACTION.getInt());
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_PARENT_ID + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_NOTE + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_DATE + " INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ACCOUNT_BALANCE + " NUMERIC");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_PENDING_ACCOUNT_BALANCE + " NUMERIC");
			// A progress dialog is shown on the context while the data patches run, and it is
			// dismissed once all of them return.
			ProgressDialog progressDialog = ProgressDialog.show(ctx, "", "Updating the database. Please wait..");
			PatchDBRelease26.updateAllTransactionsSetDate(db);
			PatchDBRelease26.updateAllTransactionUpdateDayColumn(db);
			if (oldVersion >= 16) {
				PatchDBRelease26.updateNextDateForAllRecurringTransactions(db);
			}
			PatchDBRelease26_RunningBalance.setRunningBalanceForAllAccounts(db);
			progressDialog.dismiss();
		}
		
		if (oldVersion < 27) {
			if (oldVersion >= 14) {
				db.execSQL("ALTER TABLE " + ACCOUNT_TABLE + " ADD " + ACCOUNT_INCLUDE_IN_TOTAL_BALANCE + " INTEGER NOT NULL DEFAULT 1;");
			}
			PatchDBRelease27.updateWeekNumbersToYYYYWW(db, ctx);
		}
		
		if (oldVersion < 28) {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_MODIFIED_DATE + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_SUB_CATEGORY + " INTEGER NOT NULL DEFAULT -1");
			createSubCategoriesTable(db);
		}
		
		if (oldVersion < 29) {
			// Every row without a created timestamp gets the same value: the moment this upgrade
			// runs.
			db.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_CREATED + "=" + System.currentTimeMillis() + " WHERE " + COLUMN_CREATED + " is null");
		}
		
		if (oldVersion < 30 && oldVersion >= 12) {
			// Only budget tables that existed before this upgrade get the column, defaulting to 1
			// for existing budgets.
			db.execSQL("ALTER TABLE " + BUDGET_TABLE + " ADD " + BUDGET_INCLUDE_IN_BUDGET_TOTAL + " INTEGER NOT NULL DEFAULT 1");
		}
	}

	public long addRecord(TransactionDO result) {
		// Stamps the created date on the passed object before marshalling, so the date is stored.
		// The new row id is then written back into the same object. insertOrThrow throws on
		// failure instead of returning -1.
		result.setCreatedDate(new Date());

		SQLiteDatabase db = getWritableDatabase();
		long id = db.insertOrThrow(TABLE_NAME, null, marshal(result));
		result.setId(id);

		return id;
	}

	public void updateRecord(TransactionDO newData) {
		SQLiteDatabase db = getWritableDatabase();

		// Rewrites every column that marshal produces for the row with this id, and marshal sets
		// modified_date to now. transfer_id and recurring_id keep their stored values when the
		// object is not a transfer or recurring, because marshal leaves them out.
		String whereClause = _ID + "=" + newData.getId();
		db.update(TABLE_NAME, marshal(newData), whereClause, null);
	}
	
	/**
	 * Updates only specific fields in the supplied transaction through direct SQL updates
	 * @param transactions Transaction with the values/fields to update
	 * @param accountBalances Set true if accountBalance and pendingAccountBalance should be updated
	 * @param amountInDefaultCurrency Set true if amountInDefaultCurrency should be updated
	 */
	public void updateRecordsPartially(Set<TransactionDO> transactions, boolean accountBalances, boolean amountInDefaultCurrency) {
		// All rows are updated inside one SQLite transaction. If any execSQL throws,
		// setTransactionSuccessful is skipped and nothing is committed.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (TransactionDO tdo : transactions) {
				StringBuilder sb = new StringBuilder();
				// With both flags true, the statement reads "UPDATE transactions SET
				// account_balance=A, pending_account_balance=P, amount_default_currency=D WHERE
				// _ID=n". With only amountInDefaultCurrency set, delimiter stays empty and only
				// that column is written.
				sb.append("UPDATE " + TABLE_NAME + " SET ");
				String delimiter = "";
				if (accountBalances) {
					sb.append(COLUMN_ACCOUNT_BALANCE + "=" + tdo.getAccountBalance() + ", ");					
					sb.append(COLUMN_PENDING_ACCOUNT_BALANCE + "=" + tdo.getPendingAccountBalance());
					delimiter = ", ";
				}
				if (amountInDefaultCurrency) {
					sb.append(delimiter + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + "=" + tdo.getAmountInDefaultCurrency());
				}
				sb.append(" WHERE " + _ID + "=" + tdo.getId());
				db.execSQL(sb.toString());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private ContentValues marshal(TransactionDO record) {
		// Builds the column map shared by insert and update. The week is stored in its LongWeek
		// integer form, and the category and subcategory ids come from the record's category.
		ContentValues values = new ContentValues();

		// getDate() must not be null. The date is stored as epoch milliseconds, the same unit the
		// date filters compare against.
		values.put(COLUMN_DATE, record.getDate().getTime());
		// created is written only when set, so updating an object without a created date keeps the
		// stored value.
		if (record.getCreatedDate() != null) {
			values.put(COLUMN_CREATED, record.getCreatedDate().getTime());
		}
		values.put(COLUMN_MODIFIED_DATE, System.currentTimeMillis());
		
		values.put(COLUMN_YEAR, record.getYear());
		values.put(COLUMN_MONTH, record.getMonth());
		// The day column holds the weekday, not the day of the month.
		// generateDateWhereClause(year, week, day) and marshalCursorToDO treat it the same way.
		values.put(COLUMN_DAY, record.getWeekday());
		values.put(COLUMN_WEEK, record.getWeek().getLongWeekAsInt());
		values.put(COLUMN_CATEGORY, record.getCategory().getCategoryId());
		values.put(COLUMN_SUB_CATEGORY, record.getCategory().getSubcategoryId());
		values.put(COLUMN_EXPENSE, record.getDescription());
		values.put(COLUMN_AMOUNT, record.getAmount());
		values.put(COLUMN_CURRENCY, record.getCurrencyCode());
		values.put(COLUMN_AMOUNT_IN_DEFAULT_CURRENCY, record.getAmountInDefaultCurrency());
		values.put(COLUMN_IS_EXPENSE, record.isExpense() ? 1 : 0);
		values.put(COLUMN_ACCOUNT_ID, record.getAccountId());
		if (record.isTransfer()) {
			// transfer_id is only stored for transfers
			values.put(COLUMN_TRANSFER_ID, record.getTransferId());
		}
		if (record.isRecurringTransaction()) {
			values.put(COLUMN_RECURRING_ID, record.getRecurringId());
		}
		values.put(COLUMN_CLEARED, record.isCleared() ? 1 : 0);
		values.put(COLUMN_ENTRY_TYPE, record.getEntryType().getInt());
		values.put(COLUMN_NOTE, record.getNote());
		values.put(COLUMN_ACCOUNT_BALANCE, record.getAccountBalance());
		values.put(COLUMN_PENDING_ACCOUNT_BALANCE, record.getPendingAccountBalance());
		return values;
	}

	public TransactionDO getRecord(long id) {
		// Returns null when no row has this id. The cursor is closed before returning in both
		// cases.
		TransactionDO result = null;

		SQLiteDatabase db = getReadableDatabase();
		String selection = _ID + "=" + id;

		Cursor c = db.query(TABLE_NAME, COLUMNS, selection, null, null, null, null);
		if (c.moveToNext()) {
			result = marshalCursorToDO(c);
		}
		c.close();

		return result;
	}

	private TransactionDO marshalCursorToDO(Cursor c) {
		// See array COLUMNS for column order
		long id = c.getInt(0);
		int year = c.getInt(1);
		int month = c.getInt(2);
		int day = c.getInt(3);
		int week = c.getInt(4);
		int category = c.getInt(5);
		String description = c.getString(6);
		float amount = c.getFloat(7);
		String currency = c.getString(8);
		float amountInDefaultCurrency = c.getFloat(9);
		Date createdDate = new Date(c.getLong(10));
		// Indexes 11 and 12 (latitude and longitude) are skipped. Booleans are stored as 1 or 0,
		// and any other value reads as false.
		boolean isExpense = c.getInt(13) == 1;
		int accountId = c.getInt(14);
		int transferId = c.getInt(15);
		int recurringId = c.getInt(16);
		boolean cleared = c.getInt(17) == 1;
		// The stored integer is turned back into the enum, matching marshal's
		// getEntryType().getInt().
		EntryTypeEnum entryType = EntryTypeEnum.getEnumFromInt(c.getInt(18));
		long parentId = c.getLong(19);
		String note = c.getString(20);
		long dateMilliSec = c.getLong(21);
		Date date = new Date(dateMilliSec);
		float accountBalance = c.getFloat(22);
		float pendingAccountBalance = c.getFloat(23);
		Date modifiedDate = new Date(c.getLong(24));
		int subcategoryId = c.getInt(25);

		return new TransactionDO(id, date, year, month, day, week, category, subcategoryId, description, amount, currency,
				amountInDefaultCurrency, createdDate, modifiedDate, isExpense, accountId, transferId, recurringId, cleared,
				entryType, parentId, note, accountBalance, pendingAccountBalance);
	}

	public int getNumberOfTransactions() {
		// Plain COUNT(*): it counts every row, including split-category children and
		// set-account-balance rows.
		String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	private String genericGetRecordsSQL(String columnsCSV, String addToWhereClause, String groupBy, String orderByFirstPriority, Filter filter,
			boolean includeGetAccountBalances, int limit) {
		// The WHERE clause is built from up to three parts joined by AND: the caller's condition,
		// the filter clause, and the exclusion of set-account-balance rows when
		// includeGetAccountBalances is false. Example: condition "t.year=2020 AND t.month=3", a
		// null filter and false give "WHERE t.year=2020 AND t.month=3 AND t.entry_type<>X", where
		// X is SET_ACCOUNT_BALANCE's integer.
		String whereClause = "";

		if (addToWhereClause != null) {
			whereClause += addToWhereClause;
		}

		String filterWhereClause = generateFilterWhereClause(filter);
		if (filterWhereClause.length() > 0) {
			if (whereClause.length() > 0) {
				whereClause += " AND ";
			}
			whereClause += filterWhereClause;
		}
		
		if (!includeGetAccountBalances) {
			String ignoreSetAccountBalanceRows = "t." + COLUMN_ENTRY_TYPE + "<>" + EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt();
			if (whereClause.length() > 0) {
				whereClause += " AND ";
			}
			whereClause += ignoreSetAccountBalanceRows;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT " + columnsCSV);
		// The table is aliased t, so callers' conditions and column lists may use the "t." prefix.
		sb.append(" FROM " + TABLE_NAME + " t");
		sb.append(" WHERE " + whereClause);
		if (groupBy != null) {
			sb.append(" GROUP BY " + groupBy);
		}
		if (orderByFirstPriority != null) {
			sb.append(" ORDER BY " + orderByFirstPriority);
		}
		// A limit of 0 or less adds no LIMIT clause.
		if (limit > 0) {
			sb.append(" LIMIT " + limit);
		}
		return sb.toString();
	}

	/**
	 * @return All records matching the input parameters.
	 */
	private List<TransactionDO> genericGetRecords(String addToWhereClause, String groupBy, String orderByFirstPriority, Filter filter,
			int limit) {
		List<TransactionDO> result = new ArrayList<TransactionDO>();
		// Always selects the full COLUMNS list and keeps set-account-balance rows (true). Anything
		// else is dropped only by the caller's condition and the filter.
		String sql = genericGetRecordsSQL(mainTableColumns(), addToWhereClause, groupBy, orderByFirstPriority, filter, true, limit);
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			result.add(marshalCursorToDO(c));
		}
		c.close();
		return result;
	}
	
	/**
	 * Built on first use and then cached for the process: "t._ID, t.year, t.month, ..." in COLUMNS
	 * order.
	 */
	private static String mainTableColumnsCSV;
	private static String mainTableColumns() {
		if (mainTableColumnsCSV == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("t.");
			boolean first = true;
			for (String column : COLUMNS) {
				if (first) {
					first = false;
				} else {
					sb.append(", t.");
				}
				sb.append(column);
			}
			mainTableColumnsCSV = sb.toString();
		}
		return mainTableColumnsCSV;
	}

	private String generateFilterWhereClause(Filter filter) {
		// A null filter yields an empty string, so genericGetRecordsSQL adds no filter condition.
		// For any other filter, the clause starts with either the category test or the exclusion
		// of split-category children, so it is never empty.
		if (filter == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (filter.hasCategoryFilter()) {
			// For category filters, split category children are included in the result.
			sb.append(generateCategoriesFilter(filter));
		} else {
			// No category filter, don't include split category children in the result
			sb.append("t." + COLUMN_ENTRY_TYPE + "<>" + EntryTypeEnum.SPLIT_CATEGORY.getInt());
		}
		// Example: tags 3 and 5 with excludeTags set give "t._ID NOT IN (SELECT expense_id FROM
		// tag_mapper WHERE tag_id IN (...))", which drops every transaction carrying either tag.
		if (filter.hasTagFilter()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			String columnRef = "t." + _ID;
			String not = "";
			if (filter.excludeTags) {
				not = " NOT";
			}
			sb.append(columnRef + not + " IN (" + generateTagSubSelect(filter.tags) + ")");
		}
		if (filter.hasMoreFilterOptions()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(generateMoreFiltersWhereClause(filter));
		}
		if (filter.hasAccountFilter()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("t." + COLUMN_ACCOUNT_ID + " IN (" + Util.toCSV(filter.accounts) + ")");
		}
		// The date bounds come last and use the inclusive BETWEEN built by
		// generateDateFilterClause.
		if (filter.hasDateFilter()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(generateDateFilterClause(filter.startDate, filter.endDate));
		}
		return sb.toString();
	}
	
	private String generateCategoriesFilter(Filter filter) {
		// Include mode joins one test per key with OR. Exclude mode negates each test and joins
		// them with AND, so a row must match none of them. Example: excluding key 4 and key 7 with
		// subcategory 2 gives "(NOT t.category=4 AND NOT (t.category=7 AND t.sub_category=2))".
		StringBuilder sb = new StringBuilder("(");
		String categoryConnector;
		if (filter.excludeCategories) {
			categoryConnector = " AND ";
		} else {
			categoryConnector = " OR ";
		}
		for (CategoryKey ck : filter.categories) {
			if (filter.excludeCategories) {
				sb.append("NOT ");
			}
			sb.append(convertCategoryKeyToSQL(ck, "t."));
			sb.append(categoryConnector);
		}
		// Cuts off the connector after the last key before adding the closing parenthesis.
		return sb.substring(0, sb.length() - categoryConnector.length()) + ")";
	}
	
	private String convertCategoryKeyToSQL(CategoryKey ck, String tablePrefix) {
		// A key without a subcategory matches every subcategory of its category. A key with one
		// requires both columns to match. tablePrefix is "t." inside the aliased selects and empty
		// for the plain UPDATE in updateCategories.
		if (ck.isSubCategorySpecified()) {
			return "(" + tablePrefix + COLUMN_CATEGORY + "=" + ck.getCategoryId() + " AND " 
			+ tablePrefix + COLUMN_SUB_CATEGORY + "=" + ck.getSubcategoryId() + ")";
		} else {
			return tablePrefix + COLUMN_CATEGORY + "=" + ck.getCategoryId();
		}
	}

	private static String generateDateFilterClause(Date startDate, Date endDate) {
		// An open start becomes the epoch and an open end becomes DateUtil's forever date, so a
		// single bound still yields a BETWEEN. SQLite's BETWEEN includes both ends, so rows
		// exactly at either timestamp match.
		if (startDate == null) {
			startDate = new Date(0);
		}
		if (endDate == null) {
			endDate = DateUtil.getForeverDate();
		}
		return "t." + COLUMN_DATE + " BETWEEN " + startDate.getTime() + " AND " + endDate.getTime();
	}
	
	private static String generateTagSubSelect(Set<Integer> tagIDs) {
		// Returns the ids of transactions carrying any of the given tags. It is compared with IN
		// or NOT IN against t._ID.
		return "SELECT " + TAG_MAPPER_EXPENSE_ID 
						+ " FROM " + TAG_MAPPER_TABLE
						+ " WHERE " + TAG_MAPPER_TAG_ID + " IN (" + Util.toCSV(tagIDs) + ")";
	}

	private String generateMoreFiltersWhereClause(Filter filter) {
		// Each part is added only when it restricts something, with AND between non-empty parts.
		StringBuilder sb = new StringBuilder();

		// Include income or expenses
		if (filter.income && !filter.expenses) {
			sb.append("t." + COLUMN_IS_EXPENSE + "=0");
		} else if (filter.expenses && !filter.income) {
			sb.append("t." + COLUMN_IS_EXPENSE + "=1");
		} else if (!filter.expenses && !filter.income) {
			sb.append("t." + COLUMN_ENTRY_TYPE + "=" + EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt());
		}

		// Include cleared or pending transactions
		String clearedString = null;
		// With both cleared and pending set, or neither, no cleared condition is added.
		if (filter.cleared && !filter.pending) {
			clearedString = "t." + COLUMN_CLEARED + "=1";
		} else if (filter.pending && !filter.cleared) {
			clearedString = "t." + COLUMN_CLEARED + "=0";
		}
		if (clearedString != null) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(clearedString);
		}

		// Include transfers
		if (!filter.includeTransfers) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			// Relies on non-transfers storing NULL: marshal leaves transfer_id out for them, and
			// the version 21 upgrade turned 0 into NULL.
			sb.append("t." + COLUMN_TRANSFER_ID + " IS null");
		}

		// Textsearch
		String textsearchQuery = filter.getTextsearchAsSqlFilter();
		if (textsearchQuery.length() > 0) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			// sqlEscapeString wraps the pattern in single quotes and doubles any quotes inside it,
			// so it is a literal in LIKE. Description and note are lowercased before matching, and
			// the pattern itself comes from getTextsearchAsSqlFilter.
			String quotedQuery = DatabaseUtils.sqlEscapeString(textsearchQuery);
			String descriptionMatch = "LOWER(t." + COLUMN_EXPENSE + ") LIKE " + quotedQuery;
			String noteMatch = "LOWER(t." + COLUMN_NOTE + ") LIKE " + quotedQuery;
			
			// Category names are matched against the raw search text by CategoryManager. When none
			// match, the category test is left out of the OR.
			String categories = Util.toCSV(CategoryManager.getCategoriesMatchingFilter(ctx, filter.textsearch));
			String categoryMatch = "t." + COLUMN_CATEGORY + " IN (" + categories + ")";
			
			if (categories.length() > 0) {
				sb.append("(" + descriptionMatch + " OR " + noteMatch + " OR " + categoryMatch + ")");
			} else {
				sb.append("(" + descriptionMatch + " OR " + noteMatch + ")");
			}
		}

		return sb.toString();
	}

	private static String generateDateWhereClause(int year, int week, int day) {
		// Matches all three fields exactly and has no disabling values, unlike the two-argument
		// overload. week is the stored LongWeek integer and day is the weekday.
		String sYear = "t." + COLUMN_YEAR + "=" + year;
		String sWeek = "t." + COLUMN_WEEK + "=" + week;
		String sDay = "t." + COLUMN_DAY + "=" + day;

		return sYear + " AND " + sWeek + " AND " + sDay;
	}

	/**
	 * Generate a where clause for the specified year and month. Use a year of 0 or less, or a month less than 0, to disable filtering of that field.
	 * @return A where clause or null if neither field is filtered
	 */
	private static String generateDateWhereClause(int year, int month) {
		StringBuilder sb = new StringBuilder();
		// Example: year 2021 with month -1 gives "t.year=2021". Year 0 with month -1 returns null,
		// which genericGetRecordsSQL treats as no extra condition. Month 0 is still filtered.
		if (year > 0) {
			sb.append("t." + COLUMN_YEAR + "=" + year);
		}
		if (month >= 0) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("t." + COLUMN_MONTH + "=" + month);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	public List<TransactionDO> getRecords(Set<Long> expenseIDs) {
		// No filter is passed, so split-category children among the ids are returned too, and the
		// rows come back with no ORDER BY.
		String whereClause = _ID + " IN (" + Util.toCSVFromLongSet(expenseIDs) + ")";
		return genericGetRecords(whereClause, null, null, null, -1);
	}
	
	public List<TransactionDO> getRecordsIncludingSplitCategoryChildren(Set<Long> expenseIDs) {
		// Returns the given rows plus every row whose parent_id is one of them, so a split parent
		// comes back together with its children.
		String csv = Util.toCSVFromLongSet(expenseIDs);
		String whereClause = _ID + " IN (" + csv + ") OR " 
		+ COLUMN_PARENT_ID + " IN (" + csv + ")";
		return genericGetRecords(whereClause, null, null, null, -1);
	}

	public List<TransactionDO> getRecords(Filter filter, int limit, boolean transactionsOnly) {
		String whereClause = null;
		// transactionsOnly keeps only plain transaction entries, dropping set-balance and split
		// rows before the filter applies. A limit of 0 or less means no limit.
		if (transactionsOnly) {
			whereClause = COLUMN_ENTRY_TYPE + "=" + EntryTypeEnum.TRANSACTION.getInt();
		}
		return genericGetRecords(whereClause, null, ORDER_BY, filter, limit);
	}

	public List<TransactionDO> getRecords(int year, int month, Filter filter) {
		String whereCondition = generateDateWhereClause(year, month);
		return genericGetRecords(whereCondition, null, ORDER_BY, filter, -1);
	}

	public List<TransactionDO> getRecords(int year, int week, int day, Filter filter) {
		String whereCondition = generateDateWhereClause(year, week, day);
		return genericGetRecords(whereCondition, null, ORDER_BY, filter, -1);
	}

	public List<TransactionDO> getRecordsByWeek(int week, Filter filter) {
		// In SQLite "==" means the same as "=". week must be in the stored LongWeek integer form.
		String whereCondition = COLUMN_WEEK + "==" + week;
		return genericGetRecords(whereCondition, null, ORDER_BY, filter, -1);
	}
	
	public List<TransactionDO> findTransactionsInvolvedInATransfer(int id) {
		// Returns every row sharing this transfer id, with no filter and no ordering.
		String whereCondition = COLUMN_TRANSFER_ID + "=" + id;
		return genericGetRecords(whereCondition, null, null, null, -1);		
	}
	
	public List<TransactionDO> findAllTransactionsForAccountAfterDate(int accountId, Date fromDate) {
		// A new Filter restricted to one account and an inclusive start date, sorted oldest first.
		// generateFilterWhereClause also applies whatever else a new Filter has by default.
		Filter filter = new Filter();
		filter.accounts.add(accountId);
		filter.startDate = fromDate;
		return genericGetRecords(null, null, "t." + COLUMN_DATE + " ASC", filter, -1);
	}

	public float getSummary(Filter filter) {
		// Sums default-currency amounts with their stored signs. Set-account-balance rows are left
		// out (false), so balance resets do not count toward the total.
		String sql = genericGetRecordsSQL("SUM(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + ")", null, null, null, filter, false, -1);
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		float result = 0;
		if (c.moveToFirst()) {
			result = c.getFloat(0);
		}
		c.close();
		return result;
	}

	public List<SumByDay> getSummaryByDay(int year, int month, Filter filter) {
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		String whereCondition = generateDateWhereClause(year, month);
		// The date is a bare column next to the aggregate, so SQLite takes it from one row of each
		// group. The groups are then sorted with ORDER_BY.
		sb.append("t." + COLUMN_DATE + ", " 
				+ "t." + COLUMN_YEAR + ", " 
				+ "t." + COLUMN_WEEK + ", " 
				+ "t." + COLUMN_DAY);
		sb.append(", SUM(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + ")");
		// Grouping by year, week and weekday gives one row per calendar day. Set-account-balance
		// rows are kept here (true), unlike in getSummary.
		String group = "t." + COLUMN_YEAR + ", t." + COLUMN_WEEK + ", t." + COLUMN_DAY;
		String sql = genericGetRecordsSQL(sb.toString(), whereCondition, group, ORDER_BY, filter, true, -1);
		Cursor c = db.rawQuery(sql, null);

		List<SumByDay> result = new ArrayList<SumByDay>();
		while (c.moveToNext()) {
			SumByDay data = new SumByDay(new Date(c.getLong(0)), c.getInt(1), c.getInt(2), c.getInt(3), c.getFloat(4));
			result.add(data);
		}

		c.close();
		return result;
	}

	public List<SumByMonth> getSummaryMonthsInYear(int year, int month, Filter filter) {
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		String whereCondition = generateDateWhereClause(year, month);
		sb.append("t." + COLUMN_YEAR + ", t." + COLUMN_MONTH);
		sb.append(", SUM(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + ")");
		// One row per year and month. Year or month can be disabled through the values
		// generateDateWhereClause accepts, e.g. year 2022 with month -1 gives every month of 2022.
		String sql = genericGetRecordsSQL(sb.toString(), whereCondition, "t." + COLUMN_YEAR + ", t." + COLUMN_MONTH,
				ORDER_BY, filter, true, -1);
		Cursor c = db.rawQuery(sql, null);

		List<SumByMonth> result = new ArrayList<SumByMonth>();
		while (c.moveToNext()) {
			SumByMonth data = new SumByMonth(c.getInt(0), c.getInt(1), c.getFloat(2));
			result.add(data);
		}

		c.close();
		return result;
	}
	
	public List<SumByWeek> getSummaryByWeeks(Filter filter) {
		SQLiteDatabase db = getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append("t." + COLUMN_WEEK);
		sb.append(", SUM(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + ")");
		// One entry per stored week value, with the largest value first.
		String orderBy = "t." + COLUMN_WEEK + " DESC";
		String sql = genericGetRecordsSQL(sb.toString(), null, "t." + COLUMN_WEEK, orderBy, filter, true, -1);
		Cursor c = db.rawQuery(sql, null);

		List<SumByWeek> result = new ArrayList<SumByWeek>();
		while (c.moveToNext()) {
			SumByWeek data = new SumByWeek(new LongWeek(c.getInt(0)), c.getFloat(1));
			result.add(data);
		}

		c.close();
		return result;
	}

	public Sum getSumForDateInterval(Date firstDayInPeriod, Date lastDayInPeriod, Filter filter) {
		// The interval is passed as the extra condition, and the filter may add its own date
		// bounds; a row must satisfy both. Both interval ends are inclusive.
		String sql = genericGetRecordsSQL("SUM(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + ")", 
				generateDateFilterClause(firstDayInPeriod, lastDayInPeriod), null, null, filter, false, -1);
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		float result = 0;
		// An aggregate without GROUP BY yields a single row, so the loop reads one value.
		while (c.moveToNext()) {
			result = c.getFloat(0);
		}
		c.close();
		return new Sum(result);
	}
	
	public List<PieItem> getSummaryCategoryMonth(int year, int month, Set<Integer> accounts, boolean pending, boolean cleared) {
		SQLiteDatabase db = getReadableDatabase();
		List<PieItem> result = new ArrayList<PieItem>();

		// Joins transactions to categories by id, so rows whose category id has no category row
		// are left out. The absolute default-currency amounts of expenses are summed per category,
		// largest first. year and month must match exactly, with no disabling values.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT c.name");
		sql.append(", sum(abs(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + "))");
		sql.append(" FROM " + TABLE_NAME + " t, " + CATEGORIES_TABLE + " c");
		sql.append(" WHERE t." + COLUMN_YEAR + "==" + year + " AND t." + COLUMN_MONTH + "==" + month);
		sql.append(" AND t." + COLUMN_IS_EXPENSE + "==" + 1);
		sql.append(" AND t." + COLUMN_CATEGORY + "==c." + _ID);
		sql.append(" AND t." + COLUMN_TRANSFER_ID + " IS null");
		// An empty account set means all accounts. With both cleared and pending set, or neither,
		// no cleared condition is added.
		if (!accounts.isEmpty()) {
			sql.append(" AND t." + COLUMN_ACCOUNT_ID + " IN (" + Util.toCSV(accounts) + ")");
		}
		if (cleared && !pending) {
			sql.append(" AND t." + COLUMN_CLEARED + "=1");
		} else if (pending && !cleared) {
			sql.append(" AND t." + COLUMN_CLEARED + "=0");
		}

		sql.append(" GROUP BY " + "t." + COLUMN_CATEGORY);
		sql.append(" ORDER BY sum(abs(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + ")) DESC");

		Cursor c = db.rawQuery(sql.toString(), null);
		while (c.moveToNext()) {
			result.add(new PieItem(c.getString(0), c.getFloat(1)));
		}

		c.close();
		return result;
	}

	public List<PieItem> getSummaryCategoryMonth(int year, int month, Filter filter) {
		SQLiteDatabase db = getReadableDatabase();
		// Builds a two-slice pie: the filtered share of the month's expenses and the remainder.
		// Example: a total of 500 and a filtered amount of 120 give slices of 120 (blue) and 380
		// (gray).
		String whereCondition = generateDateWhereClause(year, month);
		
		// Total expenses
		Filter totalExpenseFilter = new Filter();
		// The total uses only the accounts of the input filter, plus whatever else a new Filter
		// has by default, limited to expenses without transfers.
		totalExpenseFilter.accounts = filter.accounts;
		totalExpenseFilter.expenses = true;
		totalExpenseFilter.income = false;
		totalExpenseFilter.includeTransfers = false;
		String sql = genericGetRecordsSQL(
				"SUM(ABS(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + "))", 
				whereCondition, null, null, totalExpenseFilter, false, -1);
		Cursor c = db.rawQuery(sql, null);
		float totalAmount = 0;
		if (c.moveToFirst()) {
			totalAmount = c.getFloat(0);
		}
		c.close();

		// Filtered expenses
		Filter expenseFilter = filter.clone();
		expenseFilter.expenses = true;
		expenseFilter.income = false;
		expenseFilter.includeTransfers = false;
		sql = genericGetRecordsSQL(
				"SUM(ABS(t." + COLUMN_AMOUNT_IN_DEFAULT_CURRENCY + "))", 
				whereCondition, null, null, expenseFilter, false, -1);
		c = db.rawQuery(sql, null);
		float filteredAmount = 0;
		if (c.moveToFirst()) {
			filteredAmount = c.getFloat(0);
		}
		c.close();

		List<PieItem> pieItems = new ArrayList<PieItem>();
		// When both sums are 0, the list stays empty and no slices are drawn.
		if (filteredAmount > 0 || totalAmount > 0) {
			pieItems.add(new PieItem(ctx.getString(R.string.pie_filtered), filteredAmount, Color.BLUE));
			pieItems.add(new PieItem(ctx.getString(R.string.pie_the_rest), totalAmount - filteredAmount, Color.GRAY));
		}
		return pieItems;
	}

	/**
	 * Update one field for all selected transactions
	 * @param newAccountID Set to null if account should not be updated
	 * @param newCurrency Set to null if currency should not be updated
	 * @param newCategory Set to null if category should not be updated
	 * @param newBooleanValue Set to null if the cleared value should not be updated
	 */
	public void batchUpdater(Set<Long> recordIDs, Integer newAccountID, String newCurrency, CategoryKey newCategory, Boolean newBooleanValue) {
		// Only the first non-null argument is applied, in the order account, currency, category,
		// cleared; the rest are ignored. If all are null, a RuntimeException is thrown. Example:
		// newBooleanValue false gives "SET cleared=0 WHERE _ID IN (ids) OR parent_id IN (ids)".
		String updateStatement = "UPDATE " + TABLE_NAME + " SET ";
		if (newAccountID != null) {
			updateStatement += COLUMN_ACCOUNT_ID + "=" + newAccountID;
		} else if (newCurrency != null) {
			// The currency is quoted by sqlEscapeString, so it is written as a string literal.
			updateStatement += COLUMN_CURRENCY + "=" + DatabaseUtils.sqlEscapeString(newCurrency);
		} else if (newCategory != null) {
			updateStatement += COLUMN_CATEGORY + "=" + newCategory.getCategoryId() 
			+ ", " + COLUMN_SUB_CATEGORY + "=" + newCategory.getSubcategoryId();
		} else if (newBooleanValue != null) {
			updateStatement += COLUMN_CLEARED + "=" + (newBooleanValue ? 1 : 0);
		} else {
			throw new RuntimeException("All batch parameters are null!");
		}

		// Also update the split category children of the selected transactions
		String recordIdCSV = Util.toCSVFromLongSet(recordIDs);
		updateStatement += " WHERE " + _ID + " IN (" + recordIdCSV + ") OR " 
		+ COLUMN_PARENT_ID + " IN (" + recordIdCSV + ")";
		
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(updateStatement);
	}

	public void delete(long transactionId) {
		SQLiteDatabase db = getWritableDatabase();
		// Tag mappings for the id are removed first. Then the row and all rows whose parent_id is
		// this id are deleted.
		String deleteSpecifiedTag = "DELETE FROM " + TAG_MAPPER_TABLE + " WHERE " + TAG_MAPPER_EXPENSE_ID + "=" + transactionId;
		db.execSQL(deleteSpecifiedTag);
		String whereCondition = _ID + "=" + transactionId;
		// Delete split category children as well
		whereCondition += " OR " + COLUMN_PARENT_ID + "=" + transactionId;
		db.delete(TABLE_NAME, whereCondition, null);
	}
	
	public void batchDelete(Set<Long> transactionIDs) {
		// Same as delete, but for a set of ids turned into one list by Util.toCSVFromLongSet.
		SQLiteDatabase db = getWritableDatabase();
		String idCSV = Util.toCSVFromLongSet(transactionIDs);
		String deleteSpecifiedTag = "DELETE FROM " + TAG_MAPPER_TABLE + " WHERE " + TAG_MAPPER_EXPENSE_ID + " IN (" + idCSV + ")";
		db.execSQL(deleteSpecifiedTag);
		String whereCondition = _ID + " IN (" + idCSV + ")";
		// Delete split category children as well
		whereCondition += " OR " + COLUMN_PARENT_ID + " IN (" + idCSV + ")";
		db.delete(TABLE_NAME, whereCondition, null);
	}

	/**
	 * Result holder filled by getFirstAndLastTransactionDate.
	 */
	public static class FirstAndLastTransactionDate {
		public Date	firstDate;
		public Date	lastDate;

	}

	public FirstAndLastTransactionDate getFirstAndLastTransactionDate() {
		SQLiteDatabase db = getReadableDatabase();
		// MIN and MAX run over every row, including split children and set-account-balance rows.
		Cursor c = db.rawQuery("SELECT " + "min(" + COLUMN_DATE + "), " + "max(" + COLUMN_DATE + ") " + "FROM " + TABLE_NAME, null);
		FirstAndLastTransactionDate dates = new FirstAndLastTransactionDate();
		if (c.moveToFirst()) {
			dates.firstDate = new Date(c.getLong(0));
			dates.lastDate = new Date(c.getLong(1));
		}
		c.close();
		return dates;
	}
	
	/**
	 * Update the week column for all existing transactions. Useful after changing start day of week/month
	 * @param firstDayOfWeek New first day of the week
	 */
	public void updateWeeksForAllTransactions(int firstDayOfWeek) {
		// Reads each row's id, date and weekday into a map, then writes the new week one row at a
		// time, all within one transaction. The value written is whatever LongWeek.toString
		// returns, because it is concatenated into the SQL.
		SQLiteDatabase db = getWritableDatabase();
		Map<Long, LongWeek> transactionIdToNewWeek = new HashMap<Long, LongWeek>();
		
		db.beginTransaction();
        try {
        	String selectSQL = "SELECT " + _ID + ", " + COLUMN_DATE + ", " + COLUMN_DAY + " FROM " + TABLE_NAME;
    		// Read all rows before updating any of them
    		Cursor c = db.rawQuery(selectSQL, null);
    		while (c.moveToNext()) {
    			long id = c.getLong(0);
    			long date = c.getLong(1);
    			int weekday = c.getInt(2);
    			// The new week is derived from the stored date and weekday together with the new
    			// first day of the week.
    			LongWeek newWeek = UpdateWeeksHelper.calculateLongWeek(date, weekday, firstDayOfWeek);
    			transactionIdToNewWeek.put(id, newWeek);
    		}
    		c.close();
    		
    		Log.d(MoneyWise.TAG, "Updating week column for " + transactionIdToNewWeek.size() + " transactions. New start day of the week: " + firstDayOfWeek);
    		
    		for (long transactionId : transactionIdToNewWeek.keySet()) {
    			LongWeek newWeek = transactionIdToNewWeek.get(transactionId);
    			String updateSQL = "UPDATE " + TABLE_NAME + " SET " + COLUMN_WEEK + "=" + newWeek + " WHERE " + _ID + "=" + transactionId;
    			db.execSQL(updateSQL);
    		}
        	
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
	}
	
	/**
	 * Recalculate the running balances for all transactions belonging to this account that occurr after the input date.
	 * It will stop at the next setAccountBalance transaction.
	 * The running balances for transaction before this date are unchanged.
	 * Uses accountBalanceChange and pendingAccountBalanceChange as relatives delta values to apply on all existing running balances.
	 * @param accountId Account to recalculate
	 * @param date Transactions after this date should get new running balance
	 * @param accountBalanceChange Signed value to add/subtract to each transaction's accountBalance
	 * @param pendingAccountBalanceChange Signed value to add/subtract to each transaction's pendingAccountBalance
	 */
	public void recalculateRunningBalancesAfterDate(int accountId, Date date, float accountBalanceChange, float pendingAccountBalanceChange) {
		// Returns without touching the database when both deltas are zero.
		if (accountBalanceChange == 0 && pendingAccountBalanceChange == 0) {
			return;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		
		// Each delta is split into a sign and an absolute value, so the SQL reads "balance-12.5"
		// instead of "balance+-12.5". Example: -12.5 and 0 give
		// "account_balance=account_balance-12.5,
		// pending_account_balance=pending_account_balance+0.0".
		String pendingSign = pendingAccountBalanceChange < 0 ? "-" : "+";
		String pendingAbsValue = String.valueOf(Math.abs(pendingAccountBalanceChange));
		String sign = accountBalanceChange < 0 ? "-" : "+";
		String absValue = String.valueOf(Math.abs(accountBalanceChange));
		
		// Rows at or after the next set-account-balance entry keep their balances, because that
		// entry restarts the running total. If no such entry is found, every later row of the
		// account is shifted.
		Date nextBalanceDate = findNextSetAccountBalanceDateOrNull(db, accountId, date);
		String next = nextBalanceDate == null ? "" : " AND " + COLUMN_DATE + "<" + nextBalanceDate.getTime();
		
		String accountBalanceUpdate = COLUMN_ACCOUNT_BALANCE + "=" + COLUMN_ACCOUNT_BALANCE + sign + absValue;
		String pendingBalanceUpdate = COLUMN_PENDING_ACCOUNT_BALANCE + "=" + COLUMN_PENDING_ACCOUNT_BALANCE + pendingSign + pendingAbsValue;
		
		// The date comparison is strict, so rows exactly at the input date keep their balance.
		String sql = "UPDATE " + TABLE_NAME + " SET " + accountBalanceUpdate + ", " + pendingBalanceUpdate + " WHERE " 
		+ COLUMN_ACCOUNT_ID + "=" + accountId + " AND " 
		+ COLUMN_DATE + ">" + date.getTime() 
		+ next 
		// Split category children are not updated
		+ " AND " + COLUMN_ENTRY_TYPE + "<>" + EntryTypeEnum.SPLIT_CATEGORY.getInt();
		
		db.execSQL(sql);
	}
	
	/**
	 * @param tdo Transaction to find the previous for
	 * @return The transaction that occurs before the input transaction for the same account. 
	 */
	public TransactionDO findPreviousTransaction(TransactionDO tdo) {
		// Only rows with a strictly earlier date are candidates, so a row with the input's exact
		// timestamp is never returned. The latest earlier row wins, and the higher id breaks ties.
		// Set-account-balance rows can match. Returns null when none exists.
		String sql = "SELECT " + mainTableColumns() 
		+ " FROM " + TABLE_NAME + " t WHERE " 
		+ "t." + COLUMN_ACCOUNT_ID + "=" + tdo.getAccountId() 
		+ " AND t." + COLUMN_DATE + "<" + tdo.getDate().getTime()
		// Exclude split category child transactions from being a match
		+ " AND t." + COLUMN_ENTRY_TYPE + "<>" + EntryTypeEnum.SPLIT_CATEGORY.getInt()
		// Never match the input transaction itself
		+ " AND t." + _ID + "<>" + tdo.getId()
		+ " ORDER BY t." + COLUMN_DATE + " DESC, t." + _ID + " DESC LIMIT 1";
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		TransactionDO tdoResult = null;
		if (c.moveToFirst()) {
			tdoResult = marshalCursorToDO(c);
		}
		c.close();
		return tdoResult;
	}
	
	/**
	 * @return The next date where account balance is reset for this account. null if there are no more setAccountBalance
	 */
    private static Date findNextSetAccountBalanceDateOrNull(SQLiteDatabase db, int accountId, Date date) {
        // The three values are bound as selection arguments. The date must be strictly later, and
        // the earliest match wins, with the lower id breaking ties.
        String sql = "SELECT " + COLUMN_DATE
        + " FROM " + TABLE_NAME
        + " WHERE " + COLUMN_ACCOUNT_ID + "=? AND "
        + COLUMN_DATE + ">? AND "
        + COLUMN_ENTRY_TYPE + "=?"
        + " ORDER BY " + COLUMN_DATE + " ASC, " + _ID + " ASC LIMIT 1";
        String[] selectionArgs = { String.valueOf(accountId), String.valueOf(date.getTime()), String.valueOf(EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt()) };
        Cursor c = db.rawQuery(sql, selectionArgs);
        Date nextBalanceDate = null;
        if (c.moveToFirst()) {
        	nextBalanceDate = new Date(c.getLong(0));
        }
        c.close();
        return nextBalanceDate;
    }

    public Pair<Long, Float> findSetAccountBalanceForDate(int accountId, Date date) {
    	SQLiteDatabase db = getReadableDatabase();
        // Finds a set-account-balance row of the account anywhere within the calendar day of date,
        // bounded by DateUtil's start and end of day. Returns its id and balance, or null. If
        // several exist that day, the first cursor row is taken, with no ORDER BY.
        String dateClause = COLUMN_DATE + " BETWEEN " + DateUtil.setTimeToBeginningOfDay(date).getTime() + " AND " + DateUtil.setTimeToEndOfDay(date).getTime();
        String sql = "SELECT " + _ID + ", " + COLUMN_ACCOUNT_BALANCE
        + " FROM " + TABLE_NAME
        + " WHERE " + COLUMN_ACCOUNT_ID + "=" + accountId + " AND "
        		+ dateClause + " AND "
        		+ COLUMN_ENTRY_TYPE + "=" + EntryTypeEnum.SET_ACCOUNT_BALANCE.getInt();
        Cursor c = db.rawQuery(sql, null);
        Pair<Long, Float> pair = null;
        if (c.moveToFirst()) {
        	pair = new Pair<Long, Float>(c.getLong(0), c.getFloat(1));
        }
        c.close();
        return pair;
    }
    
    /**
     * Find the first transaction in each account that use the input currency.
     * @param earliestDate Will filter based on transaction.date >= earliestDate. Ignored if null.
     * @return Map: key = accountID, value = date
     */
    public Map<Integer, Date> findTheEarliestTransactionInSelectedCurrencyForEachAccount(String currency, Date earliestDate) {
    	SQLiteDatabase db = getReadableDatabase();
    	Map<Integer, Date> result = new HashMap<Integer, Date>();
    	// Runs one query per account id from AccountManager. Accounts without a matching row are
    	// absent from the map. The LIMIT is placed in the orderBy argument, which SQLiteDatabase
    	// appends after ORDER BY.
    	String generalWhere = COLUMN_CURRENCY + "=" + DatabaseUtils.sqlEscapeString(currency);
    	if (earliestDate != null) {
    		generalWhere += " AND " + COLUMN_DATE + ">=" + earliestDate.getTime();
    	}
    	for (int id : AccountManager.getAllAccountIds(ctx)) {
    		String accountWhere = generalWhere + " AND " + COLUMN_ACCOUNT_ID + "=" + id;
            Cursor c = db.query(TABLE_NAME, new String[] { COLUMN_DATE }, accountWhere, null, null, null, COLUMN_DATE + " ASC LIMIT 1");
            if (c.moveToFirst()) {
            	Date d = new Date(c.getLong(0));
            	result.put(id, d);
            }
            c.close();
    	}
    	return result;
    }
    
    /**
     * Find the earliest date among the input transactions in each account.
     * @return Map: key = accountID, value = date
     */
    public Map<Integer, Date> findTheEarliestTransactionDateForEachAccount(Set<Long> idSet) {
    	SQLiteDatabase db = getReadableDatabase();
    	Map<Integer, Date> result = new HashMap<Integer, Date>();
    	// Same per-account query, but restricted to the given transaction ids instead of a
    	// currency.
    	String generalWhere = _ID + " IN (" + Util.toCSVFromLongSet(idSet) + ")";
    	for (int id : AccountManager.getAllAccountIds(ctx)) {
    		String accountWhere = generalWhere + " AND " + COLUMN_ACCOUNT_ID + "=" + id;
            Cursor c = db.query(TABLE_NAME, new String[] { COLUMN_DATE }, accountWhere, null, null, null, COLUMN_DATE + " ASC LIMIT 1");
            if (c.moveToFirst()) {
            	Date d = new Date(c.getLong(0));
            	result.put(id, d);
            }
            c.close();
    	}
    	return result;
    }

    public long addCategory(String name) {
		// Returns the new category's row id. insertOrThrow throws on failure.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CATEGORY_NAME, name);

		long id = db.insertOrThrow(CATEGORIES_TABLE, null, values);
		return id;
	}

	public void deleteCategory(int categoryId) {
		// Removes only the category row.
		SQLiteDatabase db = getWritableDatabase();
		String whereCondition = _ID + "=" + categoryId;
		db.delete(CATEGORIES_TABLE, whereCondition, null);
	}

	public void renameCategory(int id, String newName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CATEGORY_NAME, newName);
		String whereCondition = _ID + "=" + id;
		db.update(CATEGORIES_TABLE, values, whereCondition, null);
	}

	/**
	 * The new subcategory is linked to its category through parent_category_id. Returns the new
	 * row id.
	 */
	public long addSubcategory(String subcategoryName, int categoryId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(SUB_CATEGORY_NAME, subcategoryName);
		values.put(SUB_CATEGORY_PARENT_CATEGORY_ID, categoryId);

		long subcategoryId = db.insertOrThrow(SUB_CATEGORIES_TABLE, null, values);
		return subcategoryId;		
	}
	
	public void deleteSubcategory(int subcategoryId) {
		SQLiteDatabase db = getWritableDatabase();
		String whereCondition = _ID + "=" + subcategoryId;
		db.delete(SUB_CATEGORIES_TABLE, whereCondition, null);		
	}
	
	public void renameSubcategory(int subcategoryId, String newName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(SUB_CATEGORY_NAME, newName);
		String whereCondition = _ID + "=" + subcategoryId;
		db.update(SUB_CATEGORIES_TABLE, values, whereCondition, null);		
	}
	
	/**
	 * Update all transactions to use the newCategory
	 */
	public void updateCategories(CategoryKey oldCategory, CategoryKey newCategory) {
		// When the old key has no subcategory, every transaction of that category is moved,
		// whatever its subcategory, and gets the new key's subcategory. Example: old 5 and new 8
		// with subcategory 3 make all category-5 rows category 8, subcategory 3.
		SQLiteDatabase db = getWritableDatabase();
		String updateStatement = "UPDATE " + TABLE_NAME + " SET " + COLUMN_CATEGORY + "=" + newCategory.getCategoryId()
							   + ", " + COLUMN_SUB_CATEGORY + "=" + newCategory.getSubcategoryId()
							   + " WHERE " + convertCategoryKeyToSQL(oldCategory, "");
		db.execSQL(updateStatement);
	}

	public List<CategoryDO> getAllCategories() {
		SQLiteDatabase db = getReadableDatabase();
		List<CategoryDO> result = new ArrayList<CategoryDO>();
		
		// _ID>=0 hides the uncategorized row with id -1. Categories are sorted by name.
		Cursor c = db.query(CATEGORIES_TABLE, new String[] { _ID, CATEGORY_NAME }, _ID + ">=0", null, null, null, CATEGORY_NAME + " ASC");
		while (c.moveToNext()) {
			CategoryDO category = new CategoryDO(c.getInt(0), c.getString(1));
			result.add(category);
		}
		c.close();
		
		// Runs one query per category to attach its subcategories, sorted by name.
		for (CategoryDO category : result) {
			String whereClause = SUB_CATEGORY_PARENT_CATEGORY_ID + "=" + category.getId();
			c = db.query(SUB_CATEGORIES_TABLE, new String[] { _ID, SUB_CATEGORY_NAME }, whereClause, null, null, null, SUB_CATEGORY_NAME + " ASC");
			while (c.moveToNext()) {
				SubCategoryDO subcategory = new SubCategoryDO(c.getInt(0), c.getString(1));
				category.addSubCategory(subcategory);
			}
			c.close();			
		}

		return result;
	}

	private void fillCategoryTableWithData(SQLiteDatabase db) {
		// Category names come from a localized resource array and are passed as bound arguments,
		// so quotes in a name are taken literally.
		String[] categories = ctx.getResources().getStringArray(R.array.db_categories);

		for (String cat : categories) {
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO " + CATEGORIES_TABLE);
			sb.append(" (" + CATEGORY_NAME + ")");
			sb.append(" VALUES (?);");
			String sql = sb.toString();
			String[] args = { cat };
			db.execSQL(sql, args);
		}

		// Only categories with ID >= 0 are listed; the uncategorized one uses -1.
		db.execSQL("INSERT INTO " + CATEGORIES_TABLE + " (" + _ID + ", " + CATEGORY_NAME + ") VALUES (-1, '"
				+ ctx.getString(R.string.cat_uncategorized) + "');");
	}
	
	public List<Tag> getTags(long expense_id) {
		List<Tag> result = new ArrayList<Tag>();
		SQLiteDatabase db = getReadableDatabase();
		// Joins tags with the mapper rows of one transaction. The tags come back unordered.
		String where = " AND m." + TAG_MAPPER_EXPENSE_ID + "=" + expense_id;
		String sql = "SELECT "
				+ "t." + _ID + ", " 
				+ "t." + TAGS_NAME + ", " 
				+ "t." + TAGS_BG_COLOR + ", "
				+ "t." + TAGS_TEXT_COLOR
				+ " FROM " 
				+ TAGS_TABLE + " t, " 
				+ TAG_MAPPER_TABLE + " m "
				+ " WHERE " 
				+ "t." + _ID + "=m." + TAG_MAPPER_TAG_ID 
				+ where;
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Tag tag = new Tag(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3));
			result.add(tag);
		}
		c.close();
		return result;
	}
	
	/**
	 * @return All the tags ever created, regardless if they are used or not
	 */
	public List<Tag> getAllTags() {
		// Returns every tag row, including tags mapped to no transaction, sorted by name.
		List<Tag> result = new ArrayList<Tag>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT " 
					+ _ID + ", " 
					+ TAGS_NAME + ", " 
					+ TAGS_BG_COLOR + ", " 
					+ TAGS_TEXT_COLOR 
					+ " FROM " + TAGS_TABLE
					+ " ORDER BY " + TAGS_NAME + " ASC";
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Tag tag = new Tag(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3));
			result.add(tag);
		}
		c.close();
		db.close();
		return result;
	}
	
	public List<Tag> findTags(Set<Integer> tagIDs) {
		List<Tag> result = new ArrayList<Tag>();
		SQLiteDatabase db = getReadableDatabase();
		// Ids with no tag row are simply missing from the result, which is sorted by name.
		String where = " WHERE " + _ID  + " IN (" + Util.toCSV(tagIDs) + ")";
		String sql = "SELECT "
				+ _ID + ", " 
				+ TAGS_NAME + ", " 
				+ TAGS_BG_COLOR + ", "
				+ TAGS_TEXT_COLOR
				+ " FROM " 
				+ TAGS_TABLE + where
				+ " ORDER BY " + TAGS_NAME + " ASC";
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Tag tag = new Tag(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3));
			result.add(tag);
		}
		c.close();
		db.close();
		return result;
	}
	
	public void addTag(String name, int bgColor, int textColor) {
		// Tag names are not constrained to be unique by the table. Colors are stored as color
		// integers.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAGS_NAME, name);
		values.put(TAGS_BG_COLOR, bgColor);
		values.put(TAGS_TEXT_COLOR, textColor);
		db.insertOrThrow(TAGS_TABLE, null, values);
	}
	
	public void updateTag(int tagId, String newName, int newBgColor, int newTextColor) {
		// Overwrites the name and both colors of the tag with this id.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAGS_NAME, newName);
		values.put(TAGS_BG_COLOR, newBgColor);
		values.put(TAGS_TEXT_COLOR, newTextColor);
		db.update(TAGS_TABLE, values, _ID + "=" + tagId, null);
	}
	
	public void deleteTag(int tagId) {
		SQLiteDatabase db = getWritableDatabase();
		// Remove all associated tag mappings first
		db.delete(TAG_MAPPER_TABLE, TAG_MAPPER_TAG_ID + "=" + tagId, null);
		db.delete(TAGS_TABLE, _ID + "=" + tagId, null);
	}
	
	public void deleteTagMappings(long expense_id) {
		// Removes every tag link of one transaction and leaves the tags themselves in place.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TAG_MAPPER_TABLE, TAG_MAPPER_EXPENSE_ID + "=" + expense_id, null);
	}
	
	public void addTagMapping(long expense_id, int tag_id) {
		// Because of the composite primary key, a duplicate mapping makes insertOrThrow throw.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TAG_MAPPER_EXPENSE_ID, expense_id);
		values.put(TAG_MAPPER_TAG_ID, tag_id);
		db.insertOrThrow(TAG_MAPPER_TABLE, null, values);
	}
	
	/**
	 * @return The tagmappings for all transactions that have tags assigned to them. Map: Key=transactionId, value=list of tags associated to this transactionId
	 */
	public Map<Long, List<Tag>> getAllTagMappings() {
		// Groups the joined rows by transaction id, so only transactions with at least one tag
		// appear, each with an unordered list of its tags.
		Map<Long, List<Tag>> result = new HashMap<Long, List<Tag>>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT " 
				+ "m." + TAG_MAPPER_EXPENSE_ID + ", "
				+ "t." + _ID + ", " 
				+ "t." + TAGS_NAME + ", " 
				+ "t." + TAGS_BG_COLOR + ", " 
				+ "t." + TAGS_TEXT_COLOR 
				+ " FROM " + TAG_MAPPER_TABLE + " m, " + TAGS_TABLE + " t"
				+ " WHERE m." + TAG_MAPPER_TAG_ID + " = t." + _ID;
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			// The transaction id is read as an int and widened to the long map key.
			long transactionId = c.getInt(0);
			int tagId = c.getInt(1);
			String tagName = c.getString(2);
			int tagBgColor = c.getInt(3);
			int tagTextColor = c.getInt(4);
			if (!result.containsKey(transactionId)) {
				result.put(transactionId, new ArrayList<Tag>());
			}
			result.get(transactionId).add(new Tag(tagId, tagName, tagBgColor, tagTextColor));
		}

		c.close();
		db.close();
		return result;
	}
	
	private void fillTagsTableWithData(SQLiteDatabase db) {
		// One ContentValues object is reused; all three keys are overwritten before the second
		// insert.
		ContentValues values = new ContentValues();
		values.put(TAGS_NAME, ctx.getString(R.string.default_tag_1));
		values.put(TAGS_BG_COLOR, Color.BLUE);
		values.put(TAGS_TEXT_COLOR, Color.WHITE);
		db.insertOrThrow(TAGS_TABLE, null, values);
		
		values.put(TAGS_NAME, ctx.getString(R.string.default_tag_2));
		values.put(TAGS_BG_COLOR, Color.RED);
		values.put(TAGS_TEXT_COLOR, Color.WHITE);
		db.insertOrThrow(TAGS_TABLE, null, values);		
	}

}
