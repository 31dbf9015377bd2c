/*
 * Reuses AnalyticsTest's flow of reading the newest issue, but with the Analytics site set to
 * "app" and a tablet-sized screen. Hits come from the v3 tracker for the test account.
 * readTheNewestIssue polls those hits until a page view for the December issue shows up. The test
 * then checks that the launch, automatic download, download-complete and issue events are among
 * them, plus an app view whose screen names the issue.
 */
package com.bririlin.appstudio.tracking;

import static org.junit.Assert.assertTrue;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.util.VariableConstants;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

/** Analytics with the site set to "app", on a tablet: the same events and page views reach Google Analytics v3. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsV3Test.App.class, qualifiers = "w1280dp-h800dp-mdpi")
public class AnalyticsV3Test {
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                public String getGoogleAnalyticsSite() { return "app"; }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void launchDownloadIssueViewAndPageViewsAreTracked() throws Exception {
        final Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-00000000-1");
        AnalyticsTest.readTheNewestIssue(app, new Callable<List<?>>() {
            public List<?> call() {
                return tracker.getHits();
            }
        });
        String hits = tracker.getHits().toString();
        // &t=appview is the v3 hit type for a screen view, and &cd carries the screen name.
        for (String hit : new String[] {"&ec=Launch", "&ea=Automatic", "&ec=DownloadComplete", "&ec=Issue",
                "&cd=nip-2026-12/", "&t=appview"}) {
            // Each wanted parameter is checked separately and named in the failure message.
            assertTrue(hit, hits.contains(hit));
        }
    }
}
