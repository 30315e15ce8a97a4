// Stand-in for the Google Play Billing Library, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
    }

    private final List<String> products;
    private final String purchaseToken;
    boolean acknowledged = false;

    Purchase(List<String> products, String purchaseToken)
    {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts()
    {
        return products;
    }

    // This stand-in's billing flow completes a purchase when it makes it: none is ever pending.
    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }
}
