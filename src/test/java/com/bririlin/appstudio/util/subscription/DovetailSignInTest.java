/*
 * Tests Dovetail sign-in against a local SignInServer, reached through the SOAP endpoint the
 * constants name; the server starts before each test and stops after it. The sign-in test
 * registers a subscriber and reuses SelveVioSignInTest.signsInAndOut with Dovetail's own
 * incorrect-login string as the expected refusal. A correct sign-in must unlock November and leave
 * December at Buy. The second test writes three subscription events straight into MarketHistory
 * and then asks the core to recheck issues.
 */
package com.bririlin.appstudio.util.subscription;

import static com.bririlin.appstudio.util.subscription.SelveVioSignInTest.reads;
import static com.bririlin.appstudio.util.subscription.SelveVioSignInTest.signsInAndOut;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;
import com.bririlin.publisher.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.GregorianCalendar;

/** A subscriber signs in to the publisher's Dovetail service (SOAP) from the library and out again;
 * and the subscription period rule that unlocks paid issues. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DovetailSignInTest.App.class)
public class DovetailSignInTest {
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                public boolean shouldEnableInAppPurchase() { return true; }
                public String getBillingManager() { return "test"; }
                public boolean enabledDovetail() { return true; }
                public String getDovetailUrl() { return "http://127.0.0.1:8766/CustomerServiceBean?wsdl"; }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();
    /**
     * The port must match the one in getDovetailUrl, or the app reaches no server.
     */
    private final SignInServer signIn = new SignInServer(8766, "LTL");

    @Before
    public void startSignIn() throws Exception {
        signIn.start();
    }

    @After
    public void stopSignIn() {
        signIn.stop();
    }

    @Test
    public void aRegisteredSubscriberUnlocksTheCoveredIssueUntilSignOut() throws Exception {
        signIn.subscriber("nurse@example.org", "Ward?>7", "01112026");
        Activity library = app.launch();
        signsInAndOut(library, library.getString(R.string.dovetail_incorrect_login), "November 2026", "December 2026");
    }

    private static Date day(int year, int month, int day) {
        // GregorianCalendar months are zero-based, so month - 1 turns 11 into index 10, November;
        // the time is local midnight.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /** The rule the gate rests on: a store subscription unlocks what is published inside its paid period. */
    @Test
    public void aSubscriptionUnlocksOnlyTheIssuesPublishedInsideAPaidPeriod() throws Exception {
        Activity library = app.launch();
        AppRun.waitFor(reads(library, "December 2026", "Buy"));
        long now = System.currentTimeMillis();
        // December turns to Download under the first paid period. November stays Buy, so neither
        // the earlier paid period nor the refunded one covers it.
        MarketHistory.handleSubscriptionEvent("o1", "nip_monthly", PurchaseState.PURCHASED, now, day(2026, 11, 15), day(2026, 12, 15), null);
        MarketHistory.handleSubscriptionEvent("o2", "nip_monthly", PurchaseState.PURCHASED, now, day(2026, 10, 2), day(2026, 10, 31), null);
        MarketHistory.handleSubscriptionEvent("o3", "nip_monthly", PurchaseState.REFUNDED, now, day(2026, 10, 31), day(2026, 11, 14), null);
        // The events only write history; this call is what the wait below relies on to refresh the
        // library's labels.
        AppStudioCore.getInstance().handleIssuePurchaseStateChanged();
        AppRun.waitFor(reads(library, "December 2026", "Download"));
        assertEquals("Buy", AppRun.action(library, "November 2026"));
    }
}
