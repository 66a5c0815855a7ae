/*
 * Robolectric tests of the upgrade screen, the licence check that decides whether the app is paid,
 * the About dialog and the ad views, all driven through the main activity that the inherited
 * start() opens. The billing client's list of purchased products is static state set by
 * BillingClient.setPurchasedProductsForTest. It lasts across activity restarts, so a test that
 * changes it restarts the activity before the resume-time licence check can see the change.
 * Helpers rebuild the options menu to read whether Upgrade is visible, and collect the AdView of
 * each tab, including ad rows inside the account and budget lists.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J30 upgrade and licence check, J31 about, J32 ads. */
public class UpgradeAboutAdsJobsTest extends AppTest {

    /**
     * A free user opens Upgrade and leaves the billing flow, so nothing changes. Only after a
     * purchase of the pro product is reported does a restart show the access message, hide Upgrade
     * and lift the recurring-transactions limit.
     */
    @Test
    public void upgradeOffersTheProductAndOnlyAReportedPurchaseMakesTheAppPaid() {
        start();
        assertTrue(upgradeInMenu());
        menu(R.id.menu_upgrade);
        // The main activity is paused and stopped, as when another activity covers it. Robolectric
        // does not launch started activities, so UpgradeActivity is built by hand from the intent
        // that was started.
        controller.pause().stop();
        ActivityController<UpgradeActivity> upgrade = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(text(upgrade.get(), R.id.upgrade_html).contains("The upgrade unlocks"));
        TextView upgradeBtn = upgrade.get().findViewById(R.id.upgrade_btn);
        assertEquals(app.getString(R.string.upgrade), upgradeBtn.getText().toString());
        upgradeBtn.performClick(); // the stand-in offers the product; the user leaves the purchase flow
        idle();
        // The label is unchanged because launchBillingFlow reports USER_CANCELED to the purchases
        // listener.
        assertEquals(app.getString(R.string.upgrade), upgradeBtn.getText().toString());
        upgrade.pause().stop().destroy();
        // Coming back resumes the main activity, which runs the licence check while no purchase is
        // reported.
        controller.restart().resume();
        idle();

        // Free: the licence check on resume found no purchase and the paid recurring transactions stay locked.
        assertTrue(upgradeInMenu());
        menu(R.id.menu_recurring_transactions);
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.recuring_limitation).getVisibility());

        // From here queryPurchasesAsync reports one acknowledged purchase holding the pro product.
        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        restart();
        // Runs main-looper tasks posted with a delay of up to three seconds, so the access dialog
        // exists before it is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.you_have_access_to_mwp_features), shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString());
        assertFalse(upgradeInMenu());
        menu(R.id.menu_recurring_transactions);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.recuring_limitation).getVisibility());
    }

    /**
     * Paid status needs the pro product id among the reported products. Tracing it:
     * "another_product" alone stays free; adding the pro id makes it paid after a restart; an
     * empty list, as after a refund, makes it free again, with Upgrade back in the menu.
     */
    @Test
    public void licenceCheckOnResumeGrantsOnlyTheProProductAndWithdrawsARefundedOne() {
        // Set before start so that the very first resume already sees this purchase.
        BillingClient.setPurchasedProductsForTest("another_product");
        start();
        assertFalse(AppType.isPayd(app));
        BillingClient.setPurchasedProductsForTest("another_product", "moneywise_pro_package");
        restart();
        assertTrue(AppType.isPayd(app));
        BillingClient.setPurchasedProductsForTest();
        restart();
        assertFalse(AppType.isPayd(app));
        assertTrue(upgradeInMenu());
    }

    /**
     * The free About dialog shows its texts. Rate opens the store page of this package and closes
     * the dialog, and Upgrade starts UpgradeActivity.
     */
    @Test
    public void aboutShowsTheAboutTextAndChangeHistoryWithUpgradeAndRateButtons() {
        start();
        menu(R.id.menu_about);
        Dialog about = latestDialog();
        assertEquals(app.getString(R.string.about_title_free), shadowOf(about).getTitle().toString());
        assertTrue(text(about, R.id.about_html).contains("Upgrade to unlock transfers"));
        assertTrue(text(about, R.id.change_history_html).contains("First release"));

        about.findViewById(R.id.about_rate_btn).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.raldavex.moneywise_free", rate.getDataString());
        assertFalse(about.isShowing());

        // Rate dismissed the dialog, so it is opened again to reach its Upgrade button.
        menu(R.id.menu_about);
        latestDialog().findViewById(R.id.about_upgrade_btn).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A free app requests and shows an ad in all five places. Once the pro purchase is known, each
     * place either has no ad row or has an AdView that never requested an ad and is GONE.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void freeAppRequestsAnAdInEveryTabAndThePaidAppShowsNone() {
        start();
        saveAnExpense();
        for (AdView ad : ads()) {
            assertNotNull(ad.getLastAdRequestForTest());
            assertEquals(View.VISIBLE, ad.getVisibility());
        }

        BillingClient.setPurchasedProductsForTest("moneywise_pro_package");
        restart(); // its licence check finds the purchase
        // The first restart only learns of the purchase on resume, after its views exist. This
        // second start builds them while the app already reports paid.
        restart();
        saveAnExpense();
        for (AdView ad : ads()) {
            // && binds tighter than ||, so a missing ad row passes, and a present view must have
            // neither a request nor visibility.
            assertTrue(ad == null || ad.getLastAdRequestForTest() == null && ad.getVisibility() == View.GONE);
        }
    }

    /** Closes the app and starts it again: the new start checks the licence on resume. */
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private boolean upgradeInMenu() {
        // The PopupMenu only supplies an empty Menu. The activity's own create and prepare
        // callbacks fill it, in Android's order, so the visibility left after preparation is what
        // gets returned.
        Menu menu = new PopupMenu(app, app.findViewById(android.R.id.tabhost)).getMenu();
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_upgrade).isVisible();
    }

    private void saveAnExpense() {
        ((TextView) app.findViewById(R.id.edit_amount)).setText("5");
        app.findViewById(R.id.editSave).performClick();
        // Gives delayed work started by the save up to three seconds before the tabs are
        // inspected.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** The ad views of the Register, List, Graph, Accounts and Budget tabs (null where a list has none). */
    private AdView[] ads() {
        return new AdView[] {app.findViewById(R.id.editor_ad), app.findViewById(R.id.list_ad), app.findViewById(R.id.ad_graph),
                adRowIn(R.id.balance_account_list), adRowIn(R.id.budget_list)};
    }

    private AdView adRowIn(int listId) {
        ListView list = app.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh with no recycled view. The first row that is an AdView is
        // returned; a list with no such row gives null.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row instanceof AdView) {
                return (AdView) row;
            }
        }
        return null;
    }

    /**
     * Two overloads are needed because Activity and Dialog share no type that declares
     * findViewById.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
