/*
 * Checks, in the free edition, whether the user owns the pro in-app product and stores the answer
 * as a shared-preference flag. onResume gates the check by elapsed-time rules; verifyPurchase then
 * builds a new BillingClient and connects, and on successful setup doVerifyPurchase queries in-app
 * purchases asynchronously, handing the list to onReceivedPurchases, which updates the flag and
 * may show a dialog. The billingClient field is shared by these callbacks and is ended and nulled
 * after a successful query, on any error, on disconnect, before each new check and from onDestroy.
 * Both timestamps start at zero, so the first eligible resume always checks.
 */
package com.raldavex.moneywise_free;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.util.Util;

import java.util.List;

public class InAppPurchaseVerifier {

    private static final String TAG = "InAppPurchaseVerifier";
    private final Context ctx;
    /**
     * Set only once a query is sent, not when connecting starts, so a failed billing setup leaves
     * it unchanged and the next resume may retry.
     */
    private long lastTimeChecked;
    /**
     * Updated only on an OK query response, so errors keep the ten-minute retry window open.
     */
    private long lastTimeSuccessfulCheck;
    private static final int ONE_MINUTE_IN_MILLIS = 60000;
    private BillingClient billingClient;


    public InAppPurchaseVerifier(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * In the free version, verifies the in-app purchases if it is time to check again.
     */
    public void onResume() {
        if(Util.isMoneyWiseFree(ctx)){
            final boolean isTimeToCheck = isTimeToCheck();
            Log.i(TAG,"Time to check for in-app purchases: " + isTimeToCheck);
            if(isTimeToCheck) {
                verifyPurchase();
            }
        }
    }

    /**
     * Example without a valid IAP: last success 4 minutes ago and last attempt 30 seconds ago
     * gives false; once the attempt is over a minute old it gives true, and once the success is
     * over ten minutes old every resume gives true. With a valid IAP only the hourly attempt age
     * matters.
     */
    private boolean isTimeToCheck(){
        // If user has a valid IAP, we will recheck every hour.
        if(SharedPreferencesManager.hasValidIap(ctx)){
            return lastTimeChecked < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
        }

        // If user has no valid IAP, we will recheck if there was no successful check in the last 10 minutes,
        // otherwise at most once a minute.
        return (lastTimeSuccessfulCheck < System.currentTimeMillis() - (10*DateUtils.MINUTE_IN_MILLIS))
                || lastTimeChecked < System.currentTimeMillis() - ONE_MINUTE_IN_MILLIS;
    }

    private void verifyPurchase() {
       endConnection(); // Clean up first, so every check uses a fresh BillingClient instance.

        this.billingClient = BillingClient.newBuilder(ctx)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // For queryPurchases we handle everything ourselves.
                        Log.w(TAG,"Received unexpected onPurchasesUpdated event from billingClient. result="+ billingResult.getResponseCode() +" -- Skipping event!");
                    }
                })
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG,"Billing client is ready");
                    doVerifyPurchase(billingClient);
                } else {
                    handleErrorResponse("Can't connect to Google Play Billing Service: "+ billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Billing client disconnected");
                // No reconnect is tried here; the next eligible resume builds a new client.
                endConnection();
            }
        });
    }

    private void doVerifyPurchase(BillingClient billingClient){
                // Indicate the time of the verify attempt.
                this.lastTimeChecked = System.currentTimeMillis();

                // Only the INAPP product type is queried, so subscriptions play no part in the
                // flag.
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    lastTimeSuccessfulCheck = System.currentTimeMillis(); // Indicate a successful check
                                    onReceivedPurchases(purchases);
                                    endConnection();
                                } else {
                                    // Else handle error
                                    handleErrorResponse("Unexpected error occurred when querying purchases: "+ billingResult.getResponseCode());
                                }
                            }
                        }
                );
    }

    private void onReceivedPurchases(List<Purchase> purchases){
        for(Purchase purchase : purchases){
            // The first purchase that lists the pro product and is PURCHASED decides the outcome;
            // pending purchases fall through and count as not owned.
            if(purchase.getProducts().contains("moneywise_pro_package") &&
                    (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
                // Only an acknowledged purchase grants access; otherwise the stored state is left unchanged.
                if(purchase.isAcknowledged()){
                    Log.i(TAG,"Has purchased MWP: true");
                    // The dialog appears only on the change from false to true, so hourly rechecks
                    // of an owned product stay silent.
                    if(SharedPreferencesManager.hasValidIap(ctx) == false){
                        SharedPreferencesManager.setHasValidIap(ctx,true);
                        showJustGainedProStatusConfirmation();
                    }
                }
                // Returning here, even when unacknowledged, keeps the flag from being cleared
                // below.
                return;
            }
        }
        // Reached when no matching purchase exists, including an empty list, so the stored flag is
        // cleared.
        Log.i(TAG,"Has purchased MWP: false");
        SharedPreferencesManager.setHasValidIap(ctx,false);
    }

    private void showJustGainedProStatusConfirmation(){
        // If MoneyWise instance is valid, show the message on the UI thread.
        if(MoneyWise.instance != null){
            // The Handler is created inside the UI-thread runnable, so it posts the two-second
            // delayed dialog to the main looper.
            MoneyWise.instance.runOnUiThread(() -> {

                // Slightly delay showing the dialog.
                new Handler().postDelayed(() -> new AlertDialog.Builder(MoneyWise.instance)
                        .setMessage(R.string.you_have_access_to_mwp_features)
                        .setPositiveButton(android.R.string.ok,null)
                        .create().show(),2*DateUtils.SECOND_IN_MILLIS);
            });
        }
    }


    /**
     * Timestamps are left as they were, so the no-IAP rules allow another attempt on a later
     * resume.
     */
    private void handleErrorResponse(String errorMessage){
        Log.w(TAG,errorMessage);
        endConnection();
    }

    public void onDestroy() {
        endConnection();
    }

    private void endConnection(){
        if(billingClient != null){
            billingClient.endConnection();
            // Nulling the field turns later calls into no-ops, since success, error and disconnect
            // paths can each call this for the same client.
            billingClient = null;
        }
    }

}
