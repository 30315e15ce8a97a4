// Stand-in for the Google Play Billing Library, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
}
