package com.bririlin.appstudio.market;

import static com.bririlin.appstudio.market.PurchasingApp.DECEMBER;
import static com.bririlin.appstudio.market.PurchasingApp.NOVEMBER;
import static com.bririlin.appstudio.market.PurchasingApp.purchase;
import static com.bririlin.appstudio.market.PurchasingApp.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/** Job 12 with Google Play billing v3 ("google"): buy, refused or granted by the store, and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurchasingApp.class)
public class GooglePurchaseTest {
    @Rule
    public AppRun app = new AppRun();

    @Test
    public void anIssueTheStoreHoldsUnlocksAndIsRestoredAfterAFreshInstall() throws Exception {
        PurchasingApp.offerSubscription(app);
        PurchasingApp.bindBillingService(V3BillingService.class);
        Activity library = app.launch();
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        AppRun.tapAction(library, "November 2026");
        PurchasingApp.tapSubscription(library);
        AppRun.waitFor(() -> true);
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        assertEquals("Buy", AppRun.action(library, "December 2026"));

        String november = purchase(NOVEMBER, "inapp");
        IInAppBillingService.Stub.grantPurchaseForTest("inapp", november, sign(PurchasingApp.KEYS.getPrivate(), november));
        String december = purchase(DECEMBER, "inapp");
        IInAppBillingService.Stub.grantPurchaseForTest("inapp", december,
                sign(PurchasingApp.newKeys().getPrivate(), december));
        AppRun.tapAction(library, "November 2026");
        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "November 2026")));
        assertNotNull(Issue.issueForPurchaseId(NOVEMBER).getPurchaseDate());

        app.freshInstall();
        final Activity again = app.launch();
        AppRun.waitFor(() -> "Download".equals(AppRun.action(again, "November 2026")));
        assertTrue(MarketHistory.isPurchased(NOVEMBER));
        assertNotNull(Issue.issueForPurchaseId(NOVEMBER).getPurchaseDate());
        assertFalse(MarketHistory.isPurchased(DECEMBER));
        assertEquals("Buy", AppRun.action(again, "December 2026"));
    }
}
