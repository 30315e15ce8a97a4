// Stand-in for the Google Play Billing Library, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        // This stand-in sells in-app products alone.
        public Builder setProductType(String productType)
        {
            return this;
        }

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams();
        }
    }
}
