/*
 * Checks two purchase rules. The first test builds an Issue by hand and asserts isIssueFree after
 * each change to its free flag, purchase id, purchase date and MarketHistory events. The second
 * binds V3BillingService and taps Buy. It then feeds a buy-page result back through
 * onActivityResult, carrying the app's own developer payload and the test signature. That data
 * must be refused: a generic failure toast shows, the issue still reads Buy and nothing is
 * recorded as purchased.
 */
package com.bririlin.appstudio.market;

import static com.bririlin.appstudio.market.PurchasingApp.NOVEMBER;
import static com.bririlin.appstudio.market.PurchasingApp.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.bririlin.android.AppRun;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The rules that purchases rest on: when an issue is free to download, and the signature check on the store's data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurchasingApp.class)
public class PurchaseRulesTest {
    /**
     * One day in milliseconds, for the subscription offsets below.
     */
    private static final long DAY = 86400000L;
    /**
     * Reference publication time; the subscription window and the published dates below are
     * offsets from it.
     */
    private static final long DECEMBER_1 = 1795939200000L;

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void anIssueIsFreeWhenFreePurchasedOrUnderASubscription() throws Exception {
        AppStudioCore.getInstance().initializeApplication();
        Issue issue = new Issue();
        issue.config = new ApplicationConfig();
        issue.publishedDate = new Date(DECEMBER_1);
        issue.purchaseId = "paid";
        assertFalse(issue.isIssueFree());
        issue.setFree(true);
        assertTrue(issue.isIssueFree());
        issue.setFree(false);
        // An empty purchase id counts as free, and so does a null one just after.
        issue.purchaseId = "";
        assertTrue(issue.isIssueFree());
        issue.purchaseId = null;
        assertTrue(issue.isIssueFree());
        issue.purchaseId = "paid";
        // A purchase date on the issue makes a paid id free; it is cleared so that the history
        // events below decide.
        issue.purchaseDate = new Date();
        assertTrue(issue.isIssueFree());
        issue.purchaseDate = null;

        MarketHistory.handlePurchaseEvent("o1", "paid", PurchaseState.PURCHASED, DECEMBER_1, null);
        assertTrue(issue.isIssueFree());
        // A REFUNDED event for the same order takes the purchase back, so the issue is paid again.
        MarketHistory.handlePurchaseEvent("o1", "paid", PurchaseState.REFUNDED, DECEMBER_1, null);
        assertFalse(issue.isIssueFree());

        // a subscription from 15 November to 15 December covers issues published in between; a lapsed one nothing
        MarketHistory.handleSubscriptionEvent("o2", "sub", PurchaseState.PURCHASED, DECEMBER_1,
                new Date(DECEMBER_1 - 16 * DAY), new Date(DECEMBER_1 + 14 * DAY), null);
        // The window runs from 16 days before DECEMBER_1 to 14 days after. An issue at DECEMBER_1
        // is free, while 20 days before or after falls outside it. The lapsed subscription adds no
        // coverage.
        MarketHistory.handleSubscriptionEvent("o3", "lapsed", PurchaseState.SUBSCRIPTION_EXPIRED, DECEMBER_1,
                new Date(DECEMBER_1 + 15 * DAY), null, null);
        assertTrue(issue.isIssueFree());
        issue.publishedDate = new Date(DECEMBER_1 - 20 * DAY);
        assertFalse(issue.isIssueFree());
        issue.publishedDate = new Date(DECEMBER_1 + 20 * DAY);
        assertFalse(issue.isIssueFree());
    }

    @Test
    public void aBuyPagesAnswerIsRefusedWithAFailureToastWithoutTheStoreKey() throws Exception {
        V3BillingService service = PurchasingApp.bindBillingService(V3BillingService.class);
        final Activity library = app.launch();
        AppRun.tapAction(library, "November 2026");
        // Polls until the app's purchase request has reached the stub; its developer payload goes
        // into the purchase data built next.
        String payload = AppRun.waitFor(() -> IInAppBillingService.Stub.lastDeveloperPayloadForTest());
        buyPageAnswers(library, service, purchase(NOVEMBER, payload), PurchasingApp.SIGNATURE);
        assertEquals(library.getString(R.string.purchase_fail_generic_toast_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        assertFalse(MarketHistory.isPurchased(NOVEMBER));
    }

    /** The store's buy page returns to the library, which hands its purchase data to the billing service. */
    private static void buyPageAnswers(Activity library, V3BillingService service, String data, String signature)
            throws Exception {
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(library).callOnActivityResult(10001, Activity.RESULT_OK, result);
        // The library passes the data on by starting the billing service; this runs those intents
        // on the bound service.
        PurchasingApp.deliverStartedServices(service);
        AppRun.waitFor(() -> true);
    }
}
