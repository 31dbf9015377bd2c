/* Stand-in for Google Analytics SDK v3 (served by no reachable registry, and no hit is sent anywhere).
 * Tracker keeps each hit it is sent (a MapBuilder map, with "&tid" set to its tracking ID) in a list,
 * readable with getHits(). */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        copy.put("&tid", trackingId);
        hits.add(copy);
    }

    /** @return a copy of the hits sent so far */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
