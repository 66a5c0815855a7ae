/*
 * Shows one budget's state for the period containing a given date, and lets the user edit or
 * delete that budget. onCreate binds the layout and then calls populateDialog, which asks
 * BudgetManager for the budget item and its period bounds and fills the graph, the amount labels,
 * the ahead/behind and per-day hints, the period name and up to twenty transactions. Editing opens
 * BudgetSettingsDialog, whose listener refills this dialog and refreshes an active BudgetFragment.
 * Deleting asks for confirmation, removes the budget and its filter, notifies the caller's
 * listener and closes.
 */
package com.raldavex.moneywise_free.budget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.BudgetFragment;
import com.raldavex.moneywise_free.Preferences;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.BudgetDB;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.FilterDB;
import com.raldavex.moneywise_free.filter.Filter;
import com.raldavex.moneywise_free.list.SimpleListHelper;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

    /**
     * A graphical overview of a particular budget
     *
     */
    public class BudgetOverviewDialog extends AppCompatDialog implements View.OnClickListener {

        //layout objects
        private Context ctx = super.getContext();

        /**
         * Graph view given the budget item and view date on every populateDialog call, then
         * invalidated so it redraws.
         */
        private BudgetView budgetGraph;
        /**
         * Labels bound in onCreate; the ahead/behind and per-day labels are also shown or hidden
         * by populateDialog depending on the budget and period.
         */
        private TextView budgetTypeLabel, startDateLabel, endDateLabel, loggedAmountTitleLabel, loggedAmountLabel,
                            amountLeftTitleLabel, amountLeftLabel, youAreAheadOfBudget, youHavePerDayToSpend;

        /** The transactions that were logged within the budget period */
        private TableLayout transactionList;

        /**
         * All three buttons share this dialog as click listener, and onClick tells them apart by
         * view id.
         */
        private Button editBudgetBtn, deleteBtn, closeBtn;

        //model
        private int budgetId;
        /**
         * Date that picks which period of a recurring budget is shown; it is passed to
         * BudgetManager and the graph, and the period bounds are computed from it.
         */
        private Calendar budgetViewDate;
        /**
         * Caller's listener, used here only for onDeleted after a confirmed delete.
         */
        private OnBudgetModifiedListener callback;
        /**
         * Number format for the default locale with at least two fraction digits, so 5 becomes
         * 5.00 where a period is the decimal separator.
         */
        private final NumberFormat NF;

        /**
         * Constructor
         * @param ctx
         * @param budgetId
         * @param budgetViewDate
         * @param callback
         */
        public BudgetOverviewDialog(Context ctx, int budgetId, Calendar budgetViewDate,
                                    OnBudgetModifiedListener callback) {
            // The wrapped context applies DialogTheme, and the ctx field reads it back through
            // getContext, so strings, views and child dialogs created from ctx carry that theme.
            super(new ContextThemeWrapper(ctx, R.style.DialogTheme));

            this.budgetId = budgetId;
            this.budgetViewDate = budgetViewDate;
            this.callback = callback;

            NF = NumberFormat.getNumberInstance();
            NF.setMinimumFractionDigits(2);
        }

        /**
         * Binds every view and listener before filling any value, because populateDialog writes to
         * these fields.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features have to be requested before setContentView, which is why the icon
            // request comes first and the drawable is set after the layout.
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.budget_overview_dialog);
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
            setTitle(ctx.getString(R.string.budget_overview_dialog_title));
            setCancelable(true);

            //get layout objects
            budgetGraph = findViewById(R.id.budget_graph);

            //text objects
            budgetTypeLabel = findViewById(R.id.budget_type);
            startDateLabel = findViewById(R.id.start_date);
            endDateLabel = findViewById(R.id.end_date);
            loggedAmountTitleLabel = findViewById(R.id.logged_amount_title);
            loggedAmountLabel = findViewById(R.id.logged_amount);
            amountLeftTitleLabel = findViewById(R.id.amount_left_title);
            amountLeftLabel = findViewById(R.id.amount_left);

            //transactions
            transactionList = findViewById(R.id.transactions_included);

            //buttons
            editBudgetBtn = findViewById(R.id.edit_budget_btn);
            deleteBtn = findViewById(R.id.delete_btn);
            closeBtn = findViewById(R.id.close_btn);

            youAreAheadOfBudget = findViewById(R.id.you_are_ahead_of_budget);
            youHavePerDayToSpend = findViewById(R.id.you_have_per_day_to_spend);

            //handle button click listeners
            editBudgetBtn.setOnClickListener(this);
            deleteBtn.setOnClickListener(this);
            closeBtn.setOnClickListener(this);

            //hide the delete button for budgets without a valid id
            deleteBtn.setVisibility(budgetId < 0 ? View.GONE : View.VISIBLE);

            // Filling runs last, once all fields it touches are bound.
            populateDialog();
        }

        @Override
        public void onClick(View target) {
            // Dispatches on the clicked view's id; an id matching none of the three branches is
            // ignored.
            int id = target.getId();
            if (id == R.id.edit_budget_btn) {
                // The settings dialog gets its own listener from createOnBudgetSettingsListener,
                // so saving refills this dialog instead of going straight to the caller's
                // callback.
                BudgetSettingsDialog settingsDialog = new BudgetSettingsDialog(ctx, budgetId, createOnBudgetSettingsListener());
                settingsDialog.show();
            } else if (id == R.id.delete_btn) {
                deleteBtnClicked();
            } else if (id == R.id.close_btn) {
                this.dismiss();
            }
        }

        /**
         * This function fills the dialog with the presently displayed budget
         */
        private void populateDialog() {
            //retrieve the budget item to get at the data stored within
            BudgetManager budgetManager = new BudgetManager(ctx);
            // The item and both bounds come from the same budgetViewDate; either bound may be
            // null, which the label and active-period code handle.
            BudgetItem budgetItem = budgetManager.getBudgetItem(budgetId, budgetViewDate);
            Date startDate = budgetManager.calculateStartDate(budgetItem, budgetViewDate);
            Date endDate = budgetManager.calculateEndDate(budgetItem, budgetViewDate);

            //build budget graph and update screen
            budgetGraph.setModel(budgetItem, budgetViewDate);
            budgetGraph.invalidate();

            //populate amount statistics
            populateLoggedStatistics(budgetItem, startDate, endDate);

            //populate 'you are x per day statistics' where it is relevant
            if (budgetItem.getPeriod() != BudgetPeriodEnum.NEVER_ENDING && isActivePeriod(startDate, endDate)
                    && (!budgetItem.getFilter().income || budgetItem.getFilter().expenses)) {
                // The hints only make sense for a running, finite period with a spending side: a
                // never-ending budget, a period not containing now, or an income-only filter hides
                // both labels.
                populateYouAreStatistics(budgetItem, startDate, endDate);
            } else {
                youAreAheadOfBudget.setVisibility(View.GONE);
                youHavePerDayToSpend.setVisibility(View.GONE);
            }

            //translate budget period from enumeration to human-readable string
            populateBudgetType(budgetItem);

            //populate transactions within the budget
            populateRecentTransactions(budgetItem, startDate, endDate);
        }

        /**
         * Each of the five period constants maps to one string; the label keeps its layout text
         * only if the period were none of them.
         */
        private void populateBudgetType(BudgetItem budgetItem) {
            switch(budgetItem.getPeriod()) {
                case WEEKLY: budgetTypeLabel.setText(ctx.getString(R.string.budget_weekly)); break;
                case BIWEEKLY: budgetTypeLabel.setText(ctx.getString(R.string.budget_biweekly)); break;
                case MONTHLY: budgetTypeLabel.setText(ctx.getString(R.string.budget_monthly)); break;
                case YEARLY: budgetTypeLabel.setText(ctx.getString(R.string.budget_yearly)); break;
                case NEVER_ENDING: budgetTypeLabel.setText(ctx.getString(R.string.budget_never_ending)); break;
            }
        }

        /**
         * Returns true if both dates are set and the current date lies between them.
         *
         * @param startDate
         * @param endDate
         * @return
         */
        private static boolean isActivePeriod(Date startDate, Date endDate) {
            // A missing bound means the period has no usable range, so it never counts as active.
            if (startDate == null || endDate == null) {
                return false;
            }

            Date now = new Date();
            // Both comparisons are strict, so a moment exactly equal to the start or end is
            // outside the period.
            return now.after(startDate) && now.before(endDate);
        }

        private void populateLoggedStatistics(BudgetItem budgetItem, Date startDate, Date endDate) {
            // Shown in place of a date when the period has no start or no end.
            final String none = ctx.getString(R.string.none);

            //start date
            startDateLabel.setText((startDate == null) ? none :
                    Preferences.dateFormat(ctx).format(startDate));

            //end date
            endDateLabel.setText((endDate != null) ?
                    Preferences.dateFormat(ctx).format(endDate) : none);

            //logged amount
            loggedAmountLabel.setText(CurrencyUtil.formatAmount(ctx, Math.abs(budgetItem.getLoggedAmount()),
                                                                budgetItem.getCurrencyNotNull(ctx)));
            // Both amounts are shown without sign; the title labels set below carry whether the
            // figure is spent, saved, left or overdrawn.
            amountLeftLabel.setText(CurrencyUtil.formatAmount(ctx, Math.abs(budgetItem.calculateAmountLeft()),
                                                                budgetItem.getCurrencyNotNull(ctx)));

            // Income-only budget: a negative amount left means the target is not yet reached, zero
            // or more means it is met or exceeded.
            if (budgetItem.getFilter().income && !budgetItem.getFilter().expenses) {
                //income only budget
                loggedAmountTitleLabel.setText(R.string.amount_saved_colon);

                if (budgetItem.calculateAmountLeft() < 0) {
                    //still some amount left to save
                    amountLeftTitleLabel.setText(R.string.left_to_save_colon);
                } else {
                    //saved more than the budget target
                    amountLeftTitleLabel.setText(R.string.saved_over_target_colon);
                }
            } else {
                // The spending titles are set as defaults first, then overridden: a positive
                // logged amount is a net saving, a negative amount left means the budget is
                // exceeded.
                loggedAmountTitleLabel.setText(R.string.spent_colon);
                amountLeftTitleLabel.setText(R.string.left_colon);
                if (budgetItem.getLoggedAmount() > 0) {
                    loggedAmountTitleLabel.setText(R.string.amount_saved_colon);
                }

                if (budgetItem.calculateAmountLeft() < 0) {
                    amountLeftTitleLabel.setText(R.string.overdrawn_colon);
                }
            }
        }

        private void populateYouAreStatistics(BudgetItem budgetItem, Date startDate, Date endDate) {
            float targetToday = calculateBudgetTargetToday(budgetItem, startDate, endDate);
            // Spending is logged as a negative amount, so adding today's target gives the margin:
            // a target of 100 with -80 logged gives 20 ahead, with -130 logged gives 30 behind.
            float aheadByThisMuch = budgetItem.getLoggedAmount() + targetToday;
            String amountStr;
            youAreAheadOfBudget.setVisibility(View.VISIBLE);
            youHavePerDayToSpend.setVisibility(View.VISIBLE);

            // Margins within one cent either way hide the label instead of showing a zero amount.
            if (aheadByThisMuch > 0.01) {
                amountStr = CurrencyUtil.formatAmount(ctx, aheadByThisMuch, budgetItem.getCurrencyNotNull(ctx));
                youAreAheadOfBudget.setText(ctx.getString(R.string.you_are_ahead_of_budget)
                        .replace("AMOUNT", amountStr));
            } else if (aheadByThisMuch < -0.01) {
                amountStr = CurrencyUtil.formatAmount(ctx, Math.abs(aheadByThisMuch), budgetItem.getCurrencyNotNull(ctx));
                youAreAheadOfBudget.setText(ctx.getString(R.string.you_are_behind_budget)
                        .replace("AMOUNT", amountStr));
            } else {
                youAreAheadOfBudget.setVisibility(View.GONE);
            }

            //if you are budgeting for only income, this figure isn't relevant
            if ((!budgetItem.getFilter().income || budgetItem.getFilter().expenses) && budgetItem.calculateAmountLeft() > 0) {
                // Spreads what remains over the days left, today included; 200 left with 10 days
                // to go shows 20 per day.
                float perDayAmount = budgetItem.calculateAmountLeft() / numberOfDaysLeftUntilEndDate(endDate);
                String youHaveTo = ctx.getString(R.string.you_have_per_day_to_spend);
                amountStr = CurrencyUtil.formatAmount(ctx, perDayAmount, budgetItem.getCurrencyNotNull(ctx));
                youHaveTo = youHaveTo.replace("AMOUNT", amountStr);
                youHavePerDayToSpend.setText(youHaveTo);
            } else {
                youHavePerDayToSpend.setVisibility(View.GONE);
            }
        }

        private void populateRecentTransactions(BudgetItem budgetItem, Date startDate, Date endDate) {
            //get transactions which were logged within the budget
            DataBase db = new DataBase(ctx);
            // The filter from clone() receives this period's bounds so the query only covers
            // transactions inside the period.
            Filter filter = budgetItem.getFilter().clone();
            filter.startDate = startDate;
            filter.endDate = endDate;

            final int MAX_TRANSACTION_LIST = 20;
            // At most MAX_TRANSACTION_LIST records are fetched, and the database is closed before
            // any view is built.
            List<TransactionDO> transactions = db.getRecords(filter, MAX_TRANSACTION_LIST, false);
            db.close();

            //show transactions
            SimpleListHelper list = new SimpleListHelper(ctx);
            list.populateLinearLayout(transactionList, transactions);

            //if the maximum amount of results was returned, append a note that the list is truncated
            if (transactions.size() == MAX_TRANSACTION_LIST) {
                // A result of exactly the limit is taken as a sign that more exist, so a note is
                // added below the listed rows.
                TextView tableRow = new TextView(ctx);
                tableRow.setText(ctx.getString(R.string.max_X_transactions_shown)
                                    .replace("NUMBER", String.valueOf(MAX_TRANSACTION_LIST)));
                transactionList.addView(tableRow);
            }
        }

        private static float calculateBudgetTargetToday(BudgetItem budgetItem, Date startDate, Date endDate) {
            //scale the budget amount by the elapsed share of the period, capped at the full amount
            float elapsedTime = new Date().getTime() - startDate.getTime();
            // Times are millisecond differences held as floats; only their ratio matters. Callers
            // reach this only while the period is active, so both dates are set and now lies
            // between them.
            float totalTimeFrame = endDate.getTime() - startDate.getTime();
            // Budget amount 300 over a 30-day period with 10 days elapsed gives 300 * (10 / 30) =
            // 100 expected by now.
            float idealTarget = budgetItem.getAmount() * (elapsedTime / totalTimeFrame);
            // Caps the target at the full amount if now has passed the end date.
            if (idealTarget > budgetItem.getAmount()) {
                idealTarget = budgetItem.getAmount();
            }
            return idealTarget;
        }

        private static int numberOfDaysLeftUntilEndDate(Date endDate) {
            // A new GregorianCalendar holds the current moment, so the count starts from today.
            GregorianCalendar startCal = new GregorianCalendar();
            GregorianCalendar endCal = new GregorianCalendar();
            endCal.setTime(endDate);

            int numDaysLeft = 0;
            // End date in a later year: days left in this year plus the end's day of year plus
            // one; today day 360 of a 365-day year and end day 5 gives 365 - 360 + 5 + 1 = 11.
            if (startCal.get(GregorianCalendar.YEAR) < endCal.get(GregorianCalendar.YEAR)) {
                //end date is in upcoming year
                numDaysLeft = (startCal.isLeapYear(startCal.get(GregorianCalendar.YEAR)) ? 366 : 365)
                                - startCal.get(GregorianCalendar.DAY_OF_YEAR) + endCal.get(GregorianCalendar.DAY_OF_YEAR) + 1;
            } else {
                //simple single year calculation

                //'+ 1' because: if there is 1 day left between start & end dates, subtracting day numbers will yield '0'.
                numDaysLeft = endCal.get(GregorianCalendar.DAY_OF_YEAR) - startCal.get(GregorianCalendar.DAY_OF_YEAR) + 1;
            }

            //avoiding divide by 0 errors
            return (numDaysLeft > 0) ? numDaysLeft : 1;
        }

        //=============================================================================================
        //  Listeners
        //=============================================================================================

        private OnBudgetModifiedListener createOnBudgetSettingsListener() {
            // Built per edit so both callbacks act on this dialog instance.
            return new OnBudgetModifiedListener() {
                @Override
                public void onChanged() {
                    // Reloads the budget from storage so edited amounts, periods and filters show
                    // at once.
                    populateDialog();

                    //refresh budget list
                    if (BudgetFragment.hasActiveInstance()) BudgetFragment.instance.onResume();
                }

                @Override
                public void onDeleted() {
                    // Closes this overview because the budget it shows no longer exists.
                    cancel();
                }
            };
        }

        /**
         * Deletion happens only after the user confirms in a separate alert.
         */
        private void deleteBtnClicked() {
            AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
            ad.setMessage(R.string.confirm_delete_budget);
            ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BudgetDB db = new BudgetDB(ctx);

                    //delete the budget along with its filter
                    BudgetDO budgetDO = db.getBudget(budgetId);
                    // The budget is read before it is deleted so its filter id is still known; the
                    // filter is removed afterwards only if that read found a budget.
                    db.deleteBudget(budgetId);
                    db.close();
                    if (budgetDO != null) {
                        FilterDB filterDB = new FilterDB(ctx);
                        filterDB.deleteFilter(budgetDO.getFilterId());
                        filterDB.close();
                    }

                    // The caller hears of the deletion before this dialog closes.
                    callback.onDeleted();
                    dismiss();
                }
            });

            // Declining only closes the alert, leaving the budget and this dialog unchanged.
            ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // no-op
                }
            });

            ad.show();
        }

    }
