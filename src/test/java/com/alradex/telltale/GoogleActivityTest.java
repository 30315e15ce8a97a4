package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alradex.engine.ShadowTelltaleActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest
{
    /**
     * SkuInfos, paid and lastOutcome are static and outlive each test's activity, so clearing them
     * stops entries or outcomes leaking into the next test; for example, a paid flag left on would
     * make the cancel test buy.
     */
    @Before
    public void setUp()
    {
        SkuInfo.SkuInfos.clear();
        BillingClient.paid = false;
        ShadowTelltaleActivity.lastOutcome = null;
    }

    // Starts the app as Android does: the activity that the manifest's launcher intent names.
    private GoogleActivity start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the merged manifest for this package; if no launcher
        // is declared, launch is null and the next line throws a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.alradex.walkingdead200");
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible; the cast throws
        // ClassCastException if the launcher names any activity other than GoogleActivity.
        return (GoogleActivity) Robolectric.buildActivity(activity, launch).setup().get();
    }

    @Test
    public void startsFromLauncherIntentConnected() throws Exception
    {
        GoogleActivity activity = start();
        assertEquals("com.alradex.walkingdead200", activity.getPackageName());

        activity.updatePurchasesInternal();
        assertTrue(activity.isDataReturned);
    }

    @Test
    public void updateOffersEveryProductUnpurchased() throws Exception
    {
        GoogleActivity activity = start();
        activity.updatePurchasesInternal();

        for(String sku : MySKU.getAll())
        {
            SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
            assertTrue(skuInfo.enabled);
            assertEquals(sku, skuInfo.productDetails.getProductId());
            assertFalse(skuInfo.purchased);
        }
        assertTrue(activity.isDataReturned);
        assertTrue(activity.isDataValid);
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception
    {
        GoogleActivity activity = start();
        activity.updatePurchasesInternal();
        activity.onPurchaseInternal(MySKU.EPISODE_2);

        assertEquals(MySKU.EPISODE_2 + " false Error purchasing: Transaction was canceled by the user.", ShadowTelltaleActivity.lastOutcome);
        assertFalse(SkuInfo.GetSkuInfo(MySKU.EPISODE_2).purchased);
    }

    @Test
    public void purchaseOfProductNeverOfferedFails() throws Exception
    {
        GoogleActivity activity = start();
        activity.updatePurchasesInternal();
        // episode9 is outside MySKU.getAll; unlike the cancel case, the failure message is
        // "unknown product" rather than a cancellation.
        activity.onPurchaseInternal("episode9");

        assertEquals("episode9 false Error purchasing: unknown product", ShadowTelltaleActivity.lastOutcome);
    }

    @Test
    public void paidPurchaseSucceedsAndIsAcknowledged() throws Exception
    {
        BillingClient.paid = true;
        GoogleActivity activity = start();
        activity.updatePurchasesInternal();
        activity.onPurchaseInternal(MySKU.EPISODE_3);

        assertEquals(MySKU.EPISODE_3 + " true Purchase Successful", ShadowTelltaleActivity.lastOutcome);
        assertTrue(SkuInfo.GetSkuInfo(MySKU.EPISODE_3).purchased);

        List<Purchase> owned = new ArrayList<>();
        activity.mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> owned.addAll(purchases));
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).isAcknowledged());

        // Dropping the entries and updating again shows that purchased is rebuilt from the
        // client's held purchases, not kept from the earlier entry.
        SkuInfo.SkuInfos.clear();
        activity.updatePurchasesInternal();
        assertTrue(SkuInfo.GetSkuInfo(MySKU.EPISODE_3).purchased);
    }

    @Test
    public void purchaseProviderIsGoogle() throws Exception
    {
        // getPurchaseProviderInternal is protected; the test can call it because it is in the same
        // package.
        assertEquals("Google", start().getPurchaseProviderInternal());
    }

    @Test
    public void alertShowsDialog() throws Exception
    {
        start().alert("Progress saved");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Progress saved", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void complainLogsError() throws Exception
    {
        start().complain("save failed");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDL");
        // Takes the last SDL entry because other code also logs under this tag, such as the engine
        // shadow's nativeOnPurchaseComplete line.
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.ERROR, last.type);
        assertEquals("**** Telltale Error: save failed", last.msg);
    }
}
