/*
 * Runs the library with the test billing manager and a config offering a one-year subscription.
 * Before launch, the December issue's publish time in the config is moved to one day before now,
 * in UTC. Tapping November's action leaves it at Buy. Tapping the subscription banner turns
 * December to Download and makes MarketHistory report a subscription for now. November still reads
 * Buy afterwards.
 */
package com.bririlin.appstudio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.billing.MarketHistory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Purchases with the "test" billing manager: subscriptions only, granted at once; an issue's Buy does nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurchasingApp.Test.class)
public class TestManagerPurchaseTest {
    @Rule
    public AppRun app = new AppRun();

    @Test
    public void aSubscriptionUnlocksTheLatestIssue() throws Exception {
        PurchasingApp.offerSubscription(app);
        // the December issue came out yesterday, whatever the clock says
        File config = new File(app.publication, "config/application.json");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String yesterday = iso.format(new Date(System.currentTimeMillis() - 86400000L));
        // Replaces the exact timestamp literal the config carries for December; String.replace
        // leaves the text unchanged if that literal is absent.
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8")
                .replace("2026-12-01T08:00:00Z", yesterday).getBytes("UTF-8"));

        final Activity library = app.launch();
        AppRun.tapAction(library, "November 2026");
        AppRun.waitFor(() -> true);
        assertEquals("Buy", AppRun.action(library, "November 2026"));
        PurchasingApp.tapSubscription(library);
        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "December 2026")));
        assertTrue(MarketHistory.isUnderSubscription(new Date(), null));
        assertEquals("Buy", AppRun.action(library, "November 2026"));
    }
}
