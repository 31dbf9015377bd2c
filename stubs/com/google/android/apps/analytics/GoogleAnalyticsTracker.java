/* Stand-in for the old Google Analytics SDK (v1; served by no reachable registry, and no hit is sent
 * anywhere). The tracker keeps each page view and event it is given between start() and stop() in a
 * list, readable with getHits(), e.g. "pageview /Library" or "event Issue,Download,Title,0". */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker sInstance;

    private final List<String> hits = new ArrayList<String>();
    private String accountId;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    /**
     * Starts tracking for the account.
     *
     * @param dispatchPeriod seconds between dispatches (nothing is dispatched here)
     */
    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
        // The dispatch period and context are ignored, while the real tracker uses them to
        // schedule dispatches.
        this.accountId = accountId;
    }

    public synchronized void trackPageView(String page) {
        addHit("pageview " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        addHit("event " + category + "," + action + "," + label + "," + value);
    }

    /** Ends tracking; later hits are dropped until the next start(). */
    public synchronized void stop() {
        accountId = null;
    }

    /** @return the account given to start(), or null when not started */
    public synchronized String getAccountId() {
        return accountId;
    }

    /** @return a copy of the hits tracked so far */
    public synchronized List<String> getHits() {
        return new ArrayList<String>(hits);
    }

    private void addHit(String hit) {
        if (accountId != null) {
            hits.add(hit);
        }
    }
}
