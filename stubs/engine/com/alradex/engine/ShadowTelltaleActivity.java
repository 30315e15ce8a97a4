// Stand-in for the game's native engine, which is not part of this repository: a Robolectric shadow of
// TelltaleActivity that receives nativeOnPurchaseComplete, logs it and keeps the last outcome for tests to read.
package com.alradex.engine;

import android.util.Log;

import com.alradex.telltale.TelltaleActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TelltaleActivity.class)
public class ShadowTelltaleActivity extends ShadowActivity
{
    // "<productId> <success> <message>" of the last purchase outcome the engine received.
    public static String lastOutcome = null;

    @Implementation
    protected static void nativeOnPurchaseComplete(String productId, boolean success, String message)
    {
        lastOutcome = productId + " " + success + " " + message;
        Log.d("SDL", "nativeOnPurchaseComplete: " + lastOutcome);
    }
}
