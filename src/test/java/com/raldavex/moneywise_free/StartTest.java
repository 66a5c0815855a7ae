package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.RecurringDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static long count(MoneyWise app, String sql) {
        SQLiteDatabase db = new DataBase(app).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    @Test
    public void startsWithFiveTabsDefaultDataAndCreatesDueRecurringOnResume() {
        ActivityController<MoneyWise> controller = Robolectric.buildActivity(MoneyWise.class).setup();
        MoneyWise app = controller.get();

        TabHost tabHost = app.findViewById(android.R.id.tabhost);
        String[] labels = {"Register", "List", "Graph", "Budget", "Accounts"};
        for (int i = 4; i >= 0; i--) {
            app.switchTab(i);
            assertEquals(labels[i], tabHost.getCurrentTabTag());
        }
        assertTrue(RegisterFragment.hasActiveInstance() && ListFragment.hasActiveInstance() && AccountsFragment.hasActiveInstance());
        assertEquals(1, count(app, "SELECT COUNT(*) FROM accounts"));
        assertEquals(app.getResources().getStringArray(R.array.db_categories).length + 1, count(app, "SELECT COUNT(*) FROM categories"));

        // A daily recurring expense whose last copy is three days old: two copies are due by today.
        Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 86400000L);
        int accountId = (int) count(app, "SELECT _id FROM accounts");
        TransactionDO rent = new TransactionDO(app, threeDaysAgo, new CategoryKey(1, -1), "Rent", -10f, "USD", true, accountId, true, EntryTypeEnum.TRANSACTION, "");
        long id = TransactionManager.saveTransaction(app, rent, new HashSet<Integer>());
        RecurringDB recurringDB = new RecurringDB(app);
        recurringDB.addRecurringTransaction(id, 1, 2, new Date(threeDaysAgo.getTime() + 86400000L), true, false);
        recurringDB.close();

        controller.pause().resume();

        assertEquals(4, count(app, "SELECT COUNT(*) FROM transactions WHERE expense = 'Rent'"));
        assertEquals(-40, count(app, "SELECT balance FROM accounts"));
    }
}
