/* Stand-in for Google Analytics SDK v3 (served by no reachable registry, and no hit is sent anywhere).
 * MapBuilder builds a hit as a map of Measurement Protocol parameters ("&t" hit type, "&cd" screen,
 * "&ec"/"&ea"/"&el"/"&ev" event category, action, label, value). */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> params = new HashMap<String, String>();

    private MapBuilder() {
    }

    /** A screen view; the screen name is set with set("&cd", name). */
    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    /** An event; a null value is left out. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder().set("&t", "event").set("&ec", category)
                .set("&ea", action).set("&el", label);
        if (value != null) {
            builder.set("&ev", value.toString());
        }
        return builder;
    }

    public MapBuilder set(String name, String value) {
        params.put(name, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
