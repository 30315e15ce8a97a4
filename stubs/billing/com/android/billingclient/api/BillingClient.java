// Stand-in for the Google Play Billing Library, which no registry here serves: only the members the app calls.
// A client that connects at once, offers every product it is asked about, and holds the purchases its billing flow
// makes. The flow ends unpaid (canceled by the user) unless a test sets paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient
{
    // Set by tests alone: the billing flow then buys what it is given.
    public static boolean paid = false;

    public interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType
    {
        String INAPP = "inapp";
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        // The context is ignored here; the real client needs it to reach the Play service.
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        // Calls back before returning; the real client binds to the Play service and reports setup
        // later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "Billing service connected"));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
    {
        List<ProductDetails> details = new ArrayList<>();

        for(QueryProductDetailsParams.Product product : params.productList)
        {
            details.add(new ProductDetails(product.productId));
        }

        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, "Products found"), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
    {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, "Purchases found"), new ArrayList<>(purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        // Reports to the listener before returning and shows no purchase screen; the real client
        // opens Google Play's purchase UI and delivers the result to onPurchasesUpdated later.
        if(!paid)
        {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase canceled"), null);
        }
        else
        {
            List<String> products = new ArrayList<>();

            for(BillingFlowParams.ProductDetailsParams detailsParams : params.productDetailsParamsList)
            {
                products.add(detailsParams.productDetails.getProductId());
            }

            Purchase purchase = new Purchase(products, UUID.randomUUID().toString());
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, "Purchase complete"), List.of(purchase));
        }

        return new BillingResult(BillingResponseCode.OK, "Billing flow launched");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
    {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;

        for(Purchase purchase : purchases)
        {
            if(purchase.getPurchaseToken().equals(params.purchaseToken))
            {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }

        responseListener.onAcknowledgePurchaseResponse(new BillingResult(responseCode, "Acknowledge"));
    }
}
