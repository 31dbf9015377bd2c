/*
 * Runs the library at tablet size under the Amazon purchasing app, where PurchasingManager's test
 * grants decide what the store answers. Before any grant, both issues stay on Buy after a purchase
 * attempt; a granted November purchase unlocks that issue on tap and is recorded in MarketHistory,
 * and a granted yearly subscription unlocks December through the subscription button. After
 * freshInstall, a new launch must show both unlocked again, restored from the store.
 */
package com.bririlin.appstudio.market;

import static com.bririlin.appstudio.market.PurchasingApp.NOVEMBER;
import static com.bririlin.appstudio.market.PurchasingApp.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.bririlin.android.AppRun;
import com.bririlin.appstudio.billing.MarketHistory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** Purchases with Amazon in-app purchasing: buy an issue or a subscription, refused or granted, and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurchasingApp.Amazon.class, qualifiers = "w1280dp-h800dp-mdpi")
public class AmazonPurchaseTest {
    @Rule
    public AppRun app = new AppRun();

    @Test
    public void whatTheStoreGrantsUnlocksAndIsRestoredAfterAFreshInstall() throws Exception {
        PurchasingApp.offerSubscription(app);
        final Activity library = app.launch();
        AppRun.tapAction(library, "November 2026");
        PurchasingApp.tapSubscription(library);
        // The pause lets the ungranted purchase attempts finish before the Buy labels are checked.
        Thread.sleep(300);
        AppRun.waitFor(() -> true);
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        assertEquals("Buy", AppRun.action(library, "December 2026"));

        // Only once the store grants the product does tapping Buy switch the action to Download.
        PurchasingManager.grantPurchaseForTest(NOVEMBER);
        AppRun.tapAction(library, "November 2026");
        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "November 2026")));
        assertTrue(MarketHistory.isPurchased(NOVEMBER));
        // a year's subscription from 15 November 2026 covers the December issue
        PurchasingManager.grantSubscriptionForTest(YEAR, new Date(1794700800000L), null);
        PurchasingApp.tapSubscription(library);
        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "December 2026")));

        // A fresh install leaves nothing stored locally, so the unlocks that follow must come from
        // the store.
        app.freshInstall();
        final Activity again = app.launch();
        AppRun.waitFor(() -> "Download".equals(AppRun.action(again, "November 2026"))
                && "Download".equals(AppRun.action(again, "December 2026")));
    }
}
