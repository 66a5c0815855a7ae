/*
 * Runs start-up work for an activity from its lifecycle callbacks. On create it stores the current
 * version code in KeyValueDB when it is newer than the stored one. On resume it reloads a
 * transaction being edited, processes recurring transactions and recalculates every account
 * balance, and in the free build it warns when the other package is installed. The warning's
 * last-shown time is static, so its once-a-minute cap is shared by all instances.
 */
package com.raldavex.moneywise_free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.db.KeyValueDB;
import com.raldavex.moneywise_free.recurring.RecurringManager;
import com.raldavex.moneywise_free.util.Util;

class StartupEventHandler {

    /**
     * One-shot flag; doingOnStart only clears it back to false and does nothing else with it.
     */
    public static boolean skipNextOnStartEvent = false;
    private RecurringManager recurringManager;
    private Activity ctx;
    /**
     * Starts at 0, so the first warning in a process is always shown.
     */
    private static long lastTimeStartingWrongAppDialogWasShown;

    StartupEventHandler(Activity context) {
        ctx = context;
        recurringManager = new RecurringManager(ctx);
    }

    public void doingOnCreate() {
        handleNewVersionEvent();
    }

    public void doingOnStart() {
        if (skipNextOnStartEvent) {
            skipNextOnStartEvent = false;
        }
    }

    public void doingOnResume() {
        switchToCorrectTab();
        checkForRecurringTransactions();

        // check if the wrong app is running
        if (AppType.isFree(ctx) && isProVersionInstalled()) {
            showStartingTheWrongAppAlert();
        }
    }

    private void handleNewVersionEvent() {
        KeyValueDB db = new KeyValueDB(ctx);
        String strLastUpdatedVersion = db.getKeyValue(KeyValueDB.LAST_UPDATED_VERSION_KEY);
        db.close();
        // True on first run (no stored value) or when the stored code is lower, e.g. stored "41"
        // with current 42; an equal or higher stored code leaves the store untouched.
        boolean sofwareHasBeenUpdated = (strLastUpdatedVersion == null || Integer.parseInt(strLastUpdatedVersion) < Util.getVersionCode(ctx));

        if (sofwareHasBeenUpdated) {
            db = new KeyValueDB(ctx);
            db.addOrUpdateKeyValue(KeyValueDB.LAST_UPDATED_VERSION_KEY, String.valueOf(Util.getVersionCode(ctx)));
            db.close();
        }
    }

    private void switchToCorrectTab() {
        // Runs only when an edit id is set and the fragment instance is live: clearing the form
        // and re-running onResume reloads that transaction.
        if (RegisterFragment.idToEdit > 0 && RegisterFragment.hasActiveInstance()) {
            RegisterFragment.instance.clearForm();
            RegisterFragment.instance.onResume(); // re-load and update transaction on screen
        }
    }

    private void checkForRecurringTransactions() {
        ProgressDialog progress = ProgressDialog.show(ctx, null, ctx.getString(R.string.please_wait));
        Log.d(MoneyWise.TAG, "Processing recurring transactions and recalculating balance.");
        // Recurring transactions are created before balances are recalculated so the new entries
        // are counted; both run on the calling thread while the dialog is up.
        recurringManager.checkForRecurringTransactions();
        AccountManager.updateBalanceForAllAccounts(ctx);
        progress.cancel();
    }

    private boolean isProVersionInstalled() {
        boolean proVersionInstalled = false;
        try {
            // Throws NameNotFoundException when the package is absent, which leaves the result
            // false.
            ctx.getPackageManager().getApplicationInfo("com.raldavex.moneywise", 0);
            proVersionInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return proVersionInstalled;
    }

    private void showStartingTheWrongAppAlert() {
        // Example: shown at time t, a resume at t+30 s is skipped and one at t+61 s shows it
        // again.
        if (lastTimeStartingWrongAppDialogWasShown + (1000 * 60) > System.currentTimeMillis()) { // 1000 ms * 60 = 60 seconds
            Log.i(MoneyWise.TAG, "Capping showStartingTheWrongAppAlert to once a minute");
            return;
        }

        // build alert to notify user
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.starting_the_wrong_app_notifyer)
                .setCancelable(true)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close and move on with app flow
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        // remember the time it was shown to avoid showing it too often
        lastTimeStartingWrongAppDialogWasShown = System.currentTimeMillis();
    }

}
