package com.bririlin.appstudio.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririlin.android.AppRun;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** The launch, the newest issue's download, its opening and its pages reach Google Analytics (v1, site "web"). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public AppRun app = new AppRun();

    /** Starts the app, lets the newest issue download by itself and reads it; returns when a page view is tracked. */
    static void readTheNewestIssue(AppRun app, final Callable<List<?>> hits) throws Exception {
        // Reading needs the December issue downloaded, which happens by itself as the newest
        // issue.
        AppRun.read(app.launch(), "December 2026");
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Page views are tracked with the issue's id followed by "/", so a match means the
                // pages are being tracked.
                return hits.call().toString().contains("nip-2026-12/");
            }
        });
    }

    @Test
    public void launchDownloadIssueViewAndPageViewsAreTracked() throws Exception {
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        // The hits are read through a Callable so the v3 test can reuse this with its own tracker.
        readTheNewestIssue(app, new Callable<List<?>>() {
            public List<?> call() {
                return tracker.getHits();
            }
        });
        String hits = tracker.getHits().toString();
        assertTrue(hits.contains("event Launch,Online,"));
        // The trailing 0 is the event value; "Automatic" marks a download the app started by
        // itself.
        assertTrue(hits.contains("event Download,Automatic,nip-2026-12,0"));
        assertTrue(hits.contains("event DownloadComplete,DownloadComplete,nip-2026-12,0"));
        assertTrue(hits.contains("event Issue,View,nip-2026-12,0"));
        assertTrue(hits.contains("pageview nip-2026-12/"));
        // The account id the app's config gives the v1 tracker.
        assertEquals("UA-00000000-1", tracker.getAccountId());
    }
}
