/*
 * Starts the app once, checks its tabs, fragments and default rows, then adds a recurring rule and
 * checks that a pause and resume creates the due copies.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.RecurringDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;

/** J1: the app starts with its five tabs and its default data, and creates due recurring transactions on resume. */
public class StartTest extends AppTest {

    @Test
    public void startsWithFiveTabsDefaultDataAndCreatesDueRecurringOnResume() {
        start();

        TabHost tabHost = app.findViewById(android.R.id.tabhost);
        String[] labels = {"Register", "List", "Graph", "Budget", "Accounts"};
        // Walks from the last tab to the first while checking each tag, so the test ends on
        // Register after visiting every tab; the next assertion needs all five fragments active.
        for (int i = 4; i >= 0; i--) {
            app.switchTab(i);
            assertEquals(labels[i], tabHost.getCurrentTabTag());
        }
        assertTrue(RegisterFragment.hasActiveInstance() && ListFragment.hasActiveInstance() && GraphFragment.hasActiveInstance()
                && BudgetFragment.hasActiveInstance() && AccountsFragment.hasActiveInstance());
        assertEquals(1, count("SELECT COUNT(*) FROM accounts"));
        // The categories table holds one row for each entry of the db_categories array plus one
        // more.
        assertEquals(app.getResources().getStringArray(R.array.db_categories).length + 1, count("SELECT COUNT(*) FROM categories"));

        // A daily recurring expense whose last copy is three days old: three more are due by today.
        Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 86400000L);
        int accountId = (int) count("SELECT _id FROM accounts");
        TransactionDO rent = new TransactionDO(app, threeDaysAgo, new CategoryKey(1, -1), "Rent", -10f, "USD", true, accountId, true, EntryTypeEnum.TRANSACTION, "");
        long id = TransactionManager.saveTransaction(app, rent, new HashSet<Integer>());
        RecurringDB recurringDB = new RecurringDB(app);
        // The next copy is due two days ago, so copies for two days ago, yesterday and today make
        // three.
        recurringDB.addRecurringTransaction(id, 1, 2, new Date(threeDaysAgo.getTime() + 86400000L), true, false);
        recurringDB.close();

        // Pausing and resuming runs the resume step that creates due copies: the original plus
        // three gives four Rent rows, and 4 × -10 gives a balance of -40.
        controller.pause().resume();

        assertEquals(4, count("SELECT COUNT(*) FROM transactions WHERE expense = 'Rent'"));
        assertEquals(-40, count("SELECT balance FROM accounts"));
    }
}
