// Stand-in for the Google Play Billing Library, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult result);
}
