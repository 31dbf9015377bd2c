/*
 * Runs under the Google purchasing app with V3BillingService bound and a November purchase already
 * held by the store. At launch the held purchase is refused, so November stays on Buy and nothing
 * enters MarketHistory. Buying December's subscription leaves December locked, while tapping
 * November's Buy gets the store's already-owned answer, which unlocks November and sets its
 * purchase date.
 */
package com.bririlin.appstudio.market;

import static com.bririlin.appstudio.market.PurchasingApp.NOVEMBER;
import static com.bririlin.appstudio.market.PurchasingApp.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;
import com.bririlin.android.AppRun;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.db.Issue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Purchases with Google Play billing v3 ("google") on the build's store key: the store answers a buy unpaid, a
 * purchase it holds does not pass the signature check, and its "already owned" answer to Buy unlocks the issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurchasingApp.class)
public class GooglePurchaseTest {
    @Rule
    public AppRun app = new AppRun();

    @Test
    public void buyIsRefusedAndAnIssueTheStoreHoldsUnlocksOnlyThroughItsAlreadyOwnedAnswer() throws Exception {
        PurchasingApp.offerSubscription(app);
        PurchasingApp.bindBillingService(V3BillingService.class);
        // The held purchase is signed with PurchasingApp.SIGNATURE, yet the check at launch still
        // refuses it.
        IInAppBillingService.Stub.grantPurchaseForTest("inapp", purchase(NOVEMBER, "inapp"), PurchasingApp.SIGNATURE);
        final Activity library = app.launch();
        PurchasingApp.waitForRefusal();
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        // Even though the store holds November, no purchase is recorded locally.
        assertFalse(MarketHistory.isPurchased(NOVEMBER));

        AppRun.tapAction(library, "December 2026");
        PurchasingApp.tapSubscription(library);
        AppRun.waitFor(() -> true);
        assertEquals("Buy", AppRun.action(library, "December 2026"));

        AppRun.tapAction(library, "November 2026");
        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "November 2026")));
        // The already-owned answer gives November's issue a purchase date.
        assertNotNull(Issue.issueForPurchaseId(NOVEMBER).getPurchaseDate());
        // Unlocking November leaves December locked.
        assertEquals("Buy", AppRun.action(library, "December 2026"));
    }
}
