/*
 * Drives a v2 billing purchase under Robolectric. The test binds V2BillingService by hand and taps
 * the November issue's action. It then reads the requests the app sent through the
 * IMarketBillingService stub to find the purchase request and the restore nonce. Next it
 * broadcasts a PURCHASE_STATE_CHANGED answer carrying that nonce and the test signature, runs the
 * receiver and the started services, and waits for Security to log a refusal. The issue must still
 * read Buy, and MarketHistory must not record it as purchased.
 */
package com.bririlin.appstudio.market;

import static com.bririlin.appstudio.market.PurchasingApp.NOVEMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.bririlin.android.AppRun;
import com.bririlin.appstudio.billing.MarketHistory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Purchases with Google Play billing v2 ("googleV2"), as far as its code goes, on the build's store key: requests
 * reach the store, and the store's PURCHASE_STATE_CHANGED answer to a restore does not pass the signature check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurchasingApp.GoogleV2.class)
public class GoogleV2PurchaseTest {
    @Rule
    public AppRun app = new AppRun();

    /**
     * Scans the stub's recorded requests in order and returns the NONCE of the first
     * RESTORE_TRANSACTIONS request; 0 means none has been sent yet, which the caller treats as not
     * ready.
     */
    private static long restoreNonce() {
        for (Bundle request : IMarketBillingService.Stub.requestsForTest()) {
            if ("RESTORE_TRANSACTIONS".equals(request.getString("BILLING_REQUEST"))) {
                return request.getLong("NONCE");
            }
        }
        return 0;
    }

    @Test
    public void buyReachesTheStoreAndItsAnswerToARestoreDoesNotUnlockWithoutTheStoreKey() throws Exception {
        V2BillingService service = PurchasingApp.bindBillingService(V2BillingService.class);
        final Activity library = app.launch();
        AppRun.tapAction(library, "November 2026");
        // Polls until the restore request exists, then reuses its nonce in the answer built below.
        final long nonce = AppRun.waitFor(() -> restoreNonce() != 0 ? restoreNonce() : null);
        Bundle purchase = IMarketBillingService.Stub.requestsForTest().stream()
                .filter(r -> "REQUEST_PURCHASE".equals(r.getString("BILLING_REQUEST"))).findFirst().get();
        assertEquals(NOVEMBER, purchase.getString("ITEM_ID"));
        assertEquals("Buy", AppRun.action(library, "November 2026"));

        // the store broadcasts its answer naming the item; the app's service gets it
        String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"orderId\":\"order-1\",\"productId\":\"" + NOVEMBER
                + "\",\"purchaseTime\":1793000000000,\"purchaseState\":0}]}";
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
                        .putExtra("inapp_signature", PurchasingApp.SIGNATURE));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services itself, so without this step the intents the
        // receiver started would never reach the bound service.
        PurchasingApp.deliverStartedServices(service);
        PurchasingApp.waitForRefusal();
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        assertFalse(MarketHistory.isPurchased(NOVEMBER));
    }
}
