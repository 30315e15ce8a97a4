/*
 * A store-specific activity supplies a provider name, a way to start a purchase and a way to
 * refresh owned products, and sets two flags the engine reads; nativeOnPurchaseComplete sends each
 * purchase outcome to native code.
 */
package com.alradex.telltale;

import android.app.Activity;

public abstract class TelltaleActivity extends Activity
{
    // Polled by the engine once it has asked for an update of the purchases.
    public boolean isDataReturned = false;
    public boolean isDataValid = false;

    protected abstract String getPurchaseProviderInternal();

    public abstract void onPurchaseInternal(String productId);

    public abstract void updatePurchasesInternal();

    public static native void nativeOnPurchaseComplete(String productId, boolean success, String message);
}
