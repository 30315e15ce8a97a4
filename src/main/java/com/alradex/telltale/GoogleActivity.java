/*
 * Connects the activity to the Play Billing library, loads the in-app product list and the user's
 * owned purchases into the shared SkuInfo registry, and runs purchase flows whose results go to
 * the native side through nativeOnPurchaseComplete. A request that arrives before the client is
 * connected is queued in mbEnumerationRequested or mbPurchaseRequested. The setup callback in
 * connect then replays the request on success or fails it on error. The product query and the
 * purchase query run side by side, and each sets its own completed and successful flags, so
 * isDataReturned and isDataValid turn true only after both callbacks have reported. Only one
 * purchase is tracked at a time, in mCurrentPurchaseSku.
 */
package com.alradex.telltale;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleActivity extends TelltaleActivity
{
    BillingClient mBillingClient;
    /**
     * Product id of the purchase in progress. onPurchaseInternal always overwrites it, and it is
     * reset to null after every reported outcome, so each purchase is reported to the native side
     * only once.
     */
    String mCurrentPurchaseSku;

    /**
     * True from startConnection until onBillingSetupFinished; enumerate and purchase check it so
     * that a queued request does not start a second connection.
     */
    boolean mBillingClientConnecting = false;
    boolean mBillingClientConnected = false;

    /**
     * Set when enumerate or purchase is called before the connection is ready. The setup callback
     * clears each one after acting on it, and the disconnect callback reconnects while either is
     * still set.
     */
    boolean mbEnumerationRequested = false;
    boolean mbPurchaseRequested = false;
    /**
     * A completed flag records that a query's callback ran, whatever its result; a successful flag
     * records that it returned OK. Each pair is combined into isDataReturned or isDataValid.
     */
    boolean mbOfferEnumerationCompleted = false;
    boolean mbOfferEnumerationSuccessful = false;
    boolean mbPurchaseEnumerationCompleted = false;
    boolean mbPurchaseEnumerationSuccessful = false;

    @Override
    protected String getPurchaseProviderInternal()
    {
        return "Google";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCurrentPurchaseSku = null;

        Log.d("SDL", "Creating BillingClient.");

        // Receives the results of launched billing flows. Every PURCHASED item in the update is
        // acknowledged if needed and marked purchased in SkuInfo, but the native completion
        // callback fires only when the update concerns mCurrentPurchaseSku.
        mBillingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
            {
                Log.d("SDL", "onPurchasesUpdated: " + result.getDebugMessage());

                if(mBillingClient == null)
                {
                    return;
                }

                boolean bFoundSku = false;

                // A null list while a purchase is in progress is still treated as that purchase's
                // outcome, so the response code alone decides whether success or failure is
                // reported.
                if(purchases == null)
                {
                    if(mCurrentPurchaseSku != null)
                    {
                        bFoundSku = true;
                    }
                }
                else
                {
                    for(Purchase purchase : purchases)
                    {
                        for(String productId : purchase.getProducts())
                        {
                            if(mCurrentPurchaseSku != null && mCurrentPurchaseSku.equals(productId))
                            {
                                bFoundSku = true;
                            }

                            // Only the PURCHASED state marks a product as owned; items in any
                            // other state, such as pending, leave SkuInfo unchanged.
                            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                if(!purchase.isAcknowledged())
                                {
                                    acknowledge(purchase);
                                }

                                // For an unknown id, GetSkuInfo returns a new record that is not
                                // stored, so AddSkuInfo is needed to keep it; for a known id it
                                // stores the same object again.
                                SkuInfo skuInfo = SkuInfo.GetSkuInfo(productId);
                                skuInfo.enabled = true;
                                skuInfo.purchased = true;
                                SkuInfo.AddSkuInfo(skuInfo);
                            }
                        }
                    }
                }

                if(bFoundSku)
                {
                    // Success depends only on the response code, not on whether the matching
                    // purchase reached the PURCHASED state.
                    final boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;

                    if(!success)
                    {
                        TelltaleActivity.nativeOnPurchaseComplete(mCurrentPurchaseSku, false, getPurchaseErrorMessage(result));
                        mCurrentPurchaseSku = null;
                    }
                    else
                    {
                        Log.d("SDL", "Purchase successful.");

                        TelltaleActivity.nativeOnPurchaseComplete(mCurrentPurchaseSku, true, "Purchase Successful");
                        mCurrentPurchaseSku = null;
                    }
                }
            }
        }).enablePendingPurchases().build();

        Log.d("SDL", "Starting connection.");

        // Connecting at creation lets later enumerate and purchase calls usually run at once
        // instead of being queued.
        connect();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPurchaseInternal(String productId)
    {
        Log.i("SDL", "onPurchaseInternal");
        mCurrentPurchaseSku = productId;
        purchase();
    }

    @Override
    public void updatePurchasesInternal()
    {
        Log.i("SDL", "updatePurchasesInternal");

        enumerate();
    }

    /**
     * Returns early only when already connected. It does not check mBillingClientConnecting
     * itself, so enumerate and purchase do that before calling it.
     */
    private void connect()
    {
        if(mBillingClientConnected)
        {
            return;
        }

        mBillingClientConnecting = true;

        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
                Log.d("SDL", "onBillingServiceDisconnected");

                mBillingClientConnected = false;

                // Reconnects only while a queued request is still waiting; otherwise the next
                // enumerate or purchase call starts a new connection.
                if(mbEnumerationRequested || mbPurchaseRequested)
                {
                    connect();
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                Log.d("SDL", "onBillingSetupFinished: " + result.getDebugMessage());

                mBillingClientConnecting = false;

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && mBillingClient != null)
                {
                    mBillingClientConnected = true;

                    // Replays the queued requests now that the connection is up, clearing each
                    // flag after its call.
                    if(mbEnumerationRequested)
                    {
                        enumerate();
                        mbEnumerationRequested = false;
                    }
                    if(mbPurchaseRequested)
                    {
                        purchase();
                        mbPurchaseRequested = false;
                    }
                }
                else
                {
                    // On a failed setup, a queued enumeration is marked completed but unsuccessful
                    // and a queued purchase is reported as failed, so neither one waits forever.
                    if(mbEnumerationRequested)
                    {
                        mbOfferEnumerationCompleted = true;
                        mbPurchaseEnumerationCompleted = true;

                        mbOfferEnumerationSuccessful = false;
                        mbPurchaseEnumerationSuccessful = false;

                        mbEnumerationRequested = false;
                    }
                    if(mbPurchaseRequested)
                    {
                        TelltaleActivity.nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing: failed to connect");
                        mCurrentPurchaseSku = null;
                        mbPurchaseRequested = false;
                    }
                }
            }
        });
    }

    /**
     * Clears both completed flags so that whichever query callback returns first computes
     * isDataReturned as false, and only the second one can make it true.
     */
    private void enumerate()
    {
        mbOfferEnumerationCompleted = false;
        mbPurchaseEnumerationCompleted = false;

        // If not connected to the billing service yet, queue the enumeration.
        if (!mBillingClientConnected)
        {
            if (!mBillingClientConnecting)
            {
                connect();
            }

            mbEnumerationRequested = true;
            return;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        // Every id from MySKU.getAll is queried as a one-time in-app product.
        for(String sku : MySKU.getAll())
        {
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails)
            {
                Log.d("SDL", "onProductDetailsResponse: " + result.getDebugMessage());

                // Completion is recorded before the response check, so a failed query still counts
                // toward isDataReturned.
                mbOfferEnumerationCompleted = true;
                isDataReturned = mbPurchaseEnumerationCompleted && mbOfferEnumerationCompleted;

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    return;
                }

                if(mBillingClient == null)
                {
                    return;
                }

                if(productDetails != null)
                {
                    // Each returned product is marked enabled and its details are stored; purchase
                    // needs these details to launch a billing flow.
                    for (ProductDetails details : productDetails)
                    {
                        String sku = details.getProductId();

                        SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
                        skuInfo.enabled = true;
                        skuInfo.productDetails = details;
                        SkuInfo.AddSkuInfo(skuInfo);
                    }
                }

                mbOfferEnumerationSuccessful = true;

                isDataValid = mbPurchaseEnumerationSuccessful && mbOfferEnumerationSuccessful;
            }
        });

        // Runs alongside the product query; the two callbacks may finish in either order.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
            {
                Log.d("SDL", "onQueryPurchasesResponse: " + result.getDebugMessage());

                mbPurchaseEnumerationCompleted = true;
                isDataReturned = mbPurchaseEnumerationCompleted && mbOfferEnumerationCompleted;

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    return;
                }

                if(mBillingClient == null)
                {
                    return;
                }

                if(purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        // Owned items are acknowledged and marked purchased, just as in
                        // onPurchasesUpdated, so ownership is restored from the store even when no
                        // purchase flow ran in this session.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            if (!purchase.isAcknowledged())
                            {
                                acknowledge(purchase);
                            }

                            for(String sku : purchase.getProducts())
                            {
                                SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
                                skuInfo.enabled = true;
                                skuInfo.purchased = true;
                                SkuInfo.AddSkuInfo(skuInfo);
                            }
                        }
                    }
                }

                mbPurchaseEnumerationSuccessful = true;

                isDataValid = mbPurchaseEnumerationSuccessful && mbOfferEnumerationSuccessful;
            }
        });
    }

    /**
     * Does nothing while disconnected. A later enumeration will find the purchase still
     * unacknowledged and call this again.
     */
    private void acknowledge(Purchase purchase)
    {
        if (!mBillingClientConnected)
        {
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
            {

            }
        });
    }

    /**
     * Reads its target from mCurrentPurchaseSku, so onPurchaseInternal must set it first. While
     * the client is disconnected, the request is queued and later replayed by the setup callback.
     */
    private void purchase()
    {
        // If not connected to the billing service yet, queue the purchase.
        if (!mBillingClientConnected)
        {
            if (!mBillingClientConnecting)
            {
                connect();
            }

            mbPurchaseRequested = true;
            return;
        }

        SkuInfo skuInfo = SkuInfo.GetSkuInfo(mCurrentPurchaseSku);

        // GetSkuInfo never returns null, so ids that no product query has returned fail here
        // through the missing productDetails.
        if(skuInfo == null || skuInfo.productDetails == null)
        {
            TelltaleActivity.nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing: unknown product");
            mCurrentPurchaseSku = null;
            return;
        }

        BillingFlowParams billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuInfo.productDetails).build()
                    )
                )
                .build();

        // An OK result only means the flow started; the final outcome arrives later through
        // onPurchasesUpdated.
        BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);

        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            TelltaleActivity.nativeOnPurchaseComplete(mCurrentPurchaseSku, false, getPurchaseErrorMessage(billingResult));
            mCurrentPurchaseSku = null;
        }
    }

    /**
     * Turns a response code into a message that starts with "Error purchasing". Codes with no text
     * of their own, including NETWORK_ERROR and any unlisted code, give just "Error purchasing";
     * for example, USER_CANCELED gives "Error purchasing: Transaction was canceled by the user."
     */
    private String getPurchaseErrorMessage(BillingResult result)
    {
        String message = null;

        switch (result.getResponseCode())
        {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "The requested feature is not supported by the Play Store on the current device.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "Transaction was canceled by the user.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "A user billing error occurred during processing.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "The requested product is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                break;
            case BillingClient.BillingResponseCode.ERROR:
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "The purchase failed because the item is already owned.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "Requested action on the item failed since it is not owned by the user.";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                message = null;
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "The request has reached the maximum timeout before Google Play responds.";
                break;
        }

        if(message != null)
        {
            message = "Error purchasing: " + message;
        }
        else
        {
            message = "Error purchasing";
        }

        return message;
    }

    /**
     * Shows a dialog whose single OK button only closes it; the message is logged as well.
     */
    void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("SDL", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Only writes the message to the error log and shows nothing to the user.
     */
    void complain(String message)
    {
        Log.e("SDL", "**** Telltale Error: " + message);
    }
}
