/*
 * Shows the upgrade page and sells a single in-app product through the Play Billing Library. A
 * button tap connects the billing client, which on success queries the product details and
 * launches the purchase screen; each returned purchase goes to handlePurchase for acknowledgement.
 * Once a purchase is acknowledged or already owned, the upgrade flag is stored, RESULT_OK is set
 * and a dialog finishes the activity. isPurchaseOngoing is the state shared across these
 * asynchronous callbacks: set on tap, it blocks repeat taps and shows the waiting label, and the
 * cancel and error paths reset it.
 */
package com.raldavex.moneywise_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.raldavex.moneywise_free.db.SharedPreferencesManager;
import com.raldavex.moneywise_free.util.HtmlUtil;

import java.util.Collections;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity {
    public static final String PRODUCT_ID = "moneywise_pro_package";
    private static final String TAG = "UpgradeActivity";

    private BillingClient billingClient;
    private Button upgradeBtn;
    /**
     * True from the button tap until a cancel or error; while true, taps are ignored and the
     * button shows the waiting label.
     */
    private boolean isPurchaseOngoing;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);
        setTitle(R.string.upgrade);

        setupView();
        setupBillingClient();
    }

    /**
     * Plain explicit intent; the activity reports RESULT_OK only after a purchase is acknowledged
     * or found already owned.
     */
    public static Intent buildRequestIntent(Context ctx) {
        return new Intent(ctx, UpgradeActivity.class);

    }

    private void setupView() {
        upgradeBtn = findViewById(R.id.upgrade_btn);
        upgradeBtn.setOnClickListener(this::onUpgradeBtnClicked);

        injectHtml();
        setupUpgradeBtn();
    }

    private boolean hasBeenUpgraded() {
        return SharedPreferencesManager.hasValidIap(this);
    }

    private void setupUpgradeBtn() {
        // The label depends on the stored purchase flag, read each time the view is set up.
        upgradeBtn.setText( hasBeenUpgraded() ? R.string.close : R.string.upgrade);
    }

    private void injectHtml() {
        String html = HtmlUtil.getAsset(this, "upgrade.html");
        // Renders the bundled upgrade.html asset as styled text in a TextView.
        Spanned spannedHtml = Html.fromHtml(html);
        TextView htmlView = findViewById(R.id.upgrade_html);
        htmlView.setText(spannedHtml, TextView.BufferType.SPANNABLE);
    }

    private void setupBillingClient() {

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // OK with a purchase list sends each purchase to acknowledgement; a null list
                // under OK falls through to the generic error branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Cancelling is not shown as an error: the flag and button are reset without a
                    // dialog.
                    isPurchaseOngoing = false;
                    updatePurchaseBtn();
                    Log.i(TAG, "User cancelled the purchase");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                    // the user already owns the product, so treat it as purchased
                    productHasBeenPurchasedAndAcknowledged();

                } else {
                    // Any other response code resets the flag and shows the numeric code in a
                    // dialog.
                    handleErrorResponse("Unable to complete the purchase (error code: " + billingResult.getResponseCode() + ")");
                }
            }
        };

        // The listener set here receives the results of every launchBillingFlow call; the client
        // is only built now and connects later, on each button tap.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing service connection opened by the last tap, if any.
        if(billingClient != null) billingClient.endConnection();
    }

    private void onUpgradeBtnClicked(View v) {
        // Ignores taps while a purchase is already running, so a double tap cannot start two
        // flows.
        if(isPurchaseOngoing) return;

        // disable the upgrade button while the purchase is ongoing
        isPurchaseOngoing = true;
        updatePurchaseBtn();

        // connect to Play Services
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Each tap opens a new connection; the purchase only proceeds after setup reports
                // OK.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Billing client is ready");

                    purchaseFlow_prepare();
                } else {
                    handleErrorResponse("Can't connect to Google Play Billing Service: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A drop is reported only mid-purchase; the connection is then ended so the next
                // tap starts a fresh one.
                if(isPurchaseOngoing) {
                    handleErrorResponse("Billing client disconnected");
                    billingClient.endConnection();
                }
            }
        });

    }

    private void purchaseFlow_prepare() {
        QueryProductDetailsParams queryParams =
                QueryProductDetailsParams.newBuilder().setProductList(
                        Collections.singletonList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(PRODUCT_ID)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build())).build();
        // Asynchronous: the result arrives in the listener, which launches the flow for the first
        // returned product whose id equals PRODUCT_ID.
        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    for(ProductDetails product : productDetailsList) {
                        if(product.getProductId().equals(PRODUCT_ID)) {
                            purchaseFlow_launch(product);
                            return;
                        }
                    }

                } else {
                    handleErrorResponse("An unexpected error occurred preparing the purchase: " + billingResult.getResponseCode());
                }
            }
        });
    }

    private void purchaseFlow_launch(ProductDetails product) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(product)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        Log.i(TAG, "Launching billing flow for: " + product.getProductId());

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(UpgradeActivity.this, billingFlowParams);

        // launchBillingFlow only reports whether the purchase screen could be shown; the purchase
        // outcome comes later through the listener set in setupBillingClient.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            handleErrorResponse("An unexpected error occurred launching billing flow: " + billingResult.getResponseCode());
        }
    }

    private void handlePurchase(Purchase purchase) {
        Log.i(TAG, "handlePurchase " + purchase.getOrderId());
        // Acknowledgement uses the purchase token; the upgrade is granted only in the OK callback,
        // not here.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    productHasBeenPurchasedAndAcknowledged();
                } else {
                    handleErrorResponse("Unexpected error occurred acknowledging the purchase: " + billingResult.getResponseCode());
                }
            }
        };

        Log.i(TAG, "Consuming purchased product...");
        // Acknowledging keeps the product owned; a later purchase attempt then returns
        // ITEM_ALREADY_OWNED, which the listener treats as purchased.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    private void productHasBeenPurchasedAndAcknowledged() {
        Log.i(TAG, "Product has been purchased and acknowledged. Done!");
        // The flag is written first, so the upgrade holds whether the user taps OK or cancels the
        // dialog; both paths finish the activity.
        SharedPreferencesManager.setHasValidIap(this, true);

        setResult(RESULT_OK); // Notify calling activity that purchase was successful

        new AlertDialog.Builder(this)
                .setMessage(R.string.iap_upgrade_done_message)
                .setOnCancelListener(dialog -> finish())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .create()
                .show();
    }

    private void handleErrorResponse(String message) {
        Log.e(TAG, message);
        isPurchaseOngoing = false;
        updatePurchaseBtn();

        // Billing callbacks can arrive after the activity closes, and showing a dialog on a
        // finishing or destroyed activity's window fails, so only the log and the state reset
        // happen then.
        if(!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    private void updatePurchaseBtn() {
        // Sets the upgrade label whenever no purchase is ongoing, whatever the stored purchase
        // flag.
        upgradeBtn.setClickable(!isPurchaseOngoing);
        upgradeBtn.setText(isPurchaseOngoing ? R.string.please_wait : R.string.upgrade);
    }

}
