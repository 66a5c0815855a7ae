package com.raldavex.moneywise_free;

import android.app.Dialog;
import android.database.Cursor;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.raldavex.moneywise_free.accounts.AccountManager;
import com.raldavex.moneywise_free.autocompletion.AutoCompletionManager;
import com.raldavex.moneywise_free.categories.CategoryManager;
import com.raldavex.moneywise_free.currency.ExchangeRateManager;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;
import com.raldavex.moneywise_free.util.CurrencyFormatterCache;
import com.raldavex.moneywise_free.util.CurrencyUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Base of the job tests: each test starts the app as a new process would, with a new database and
 * the app's in-memory caches loaded from it and FileProvider's paths forgotten (Robolectric keeps static fields
 * from test to test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MoneyWise> controller;
    protected MoneyWise app;

    /** As on a device, a spinner tells its listener of a new selection only, with its view. */
    static {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Before
    public void newProcess() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Reloads every static cache from the new database, so nothing an earlier test loaded
        // leaks into this one.
        AccountManager.refresh(ctx);
        CategoryManager.refresh(ctx);
        FilterManager.refresh(ctx);
        // No filter stays active from an earlier test.
        FilterManager.setActiveFilter(ctx, null);
        AutoCompletionManager.setDirty();
        ExchangeRateManager.getAll(ctx);
        CurrencyUtil.refreshNumberOfDecimals(Preferences.getNumberOfDecimals(ctx));
        CurrencyFormatterCache.refreshCache();
        StartupEventHandler.skipNextOnStartEvent = false;
        RegisterFragment.idToEdit = -1;
        // With no products given, each test starts as the free app. A paid test buys the package
        // again after this runs.
        BillingClient.setPurchasedProductsForTest();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Starts MoneyWise as the launcher does. */
    protected MoneyWise start() {
        // setup() creates, starts and resumes the activity. Idling afterwards runs what it posted
        // to the main looper.
        controller = Robolectric.buildActivity(MoneyWise.class).setup();
        app = controller.get();
        idle();
        return app;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of MoneyWise's options menu. */
    protected void menu(int itemId) {
        // The PopupMenu only supplies an empty Menu. Create, prepare, then select is the order the
        // framework calls these.
        Menu menu = new PopupMenu(app, app.findViewById(android.R.id.tabhost)).getMenu();
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        app.onOptionsItemSelected(menu.findItem(itemId));
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first column of the first row of a query on the app's database. */
    protected String query(String sql) {
        DataBase db = new DataBase(RuntimeEnvironment.getApplication());
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        // Null when the query returns no rows; count then throws NumberFormatException from
        // Long.parseLong.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    protected long count(String sql) {
        return Long.parseLong(query(sql));
    }
}
