package com.bririlin.appstudio.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** Job 15: the launch, the newest issue's download, its opening and its pages reach Google Analytics (v1, site "web"). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public AppRun app = new AppRun();

    /** Starts the app, lets the newest issue download by itself and reads it; returns when a page view is tracked. */
    static void readTheNewestIssue(AppRun app, final Callable<List<?>> hits) throws Exception {
        final Activity library = app.launch();
        AppRun.install(library, "December 2026");
        // read before: the app knows how to draw its first page (Robolectric's WebView runs no page script)
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        PageProperties known = new PageProperties();
        known.page = Issue.issueForIdentifier(db, "nip-2026-12", true).getFirstPage(db);
        known.accelerated = false;
        known.save(db);
        AppRun.tapAction(library, "December 2026");
        Intent reader = AppRun.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(library).getNextStartedActivity();
            }
        });
        AppRun.start(reader);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return hits.call().toString().contains("nip-2026-12/");
            }
        });
    }

    @Test
    public void launchDownloadIssueViewAndPageViewsAreTracked() throws Exception {
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        readTheNewestIssue(app, new Callable<List<?>>() {
            public List<?> call() {
                return tracker.getHits();
            }
        });
        String hits = tracker.getHits().toString();
        assertTrue(hits.contains("event Launch,Online,"));
        assertTrue(hits.contains("event Download,Automatic,nip-2026-12,0"));
        assertTrue(hits.contains("event DownloadComplete,DownloadComplete,nip-2026-12,0"));
        assertTrue(hits.contains("event Issue,View,nip-2026-12,0"));
        assertTrue(hits.contains("pageview nip-2026-12/"));
        assertEquals("UA-00000000-1", tracker.getAccountId());
    }
}
