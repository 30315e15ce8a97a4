// Stand-in for the Google Play Billing Library, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

public class ProductDetails
{
    private final String productId;

    ProductDetails(String productId)
    {
        this.productId = productId;
    }

    public String getProductId()
    {
        return productId;
    }
}
