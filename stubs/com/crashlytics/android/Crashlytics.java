/* Stand-in for the Crashlytics SDK (served by no reachable registry; no report is sent anywhere). It
 * keeps the log lines and the custom keys the app sets, readable with getLogLines() and getKeys()
 * (each value as its string form, the last one set winning). */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {

    private static final List<String> sLogLines = new ArrayList<String>();
    private static final Map<String, String> sKeys = new HashMap<String, String>();

    private Crashlytics() {
    }

    /**
     * Lines are kept here without limit; Crashlytics keeps only the newest 64 kB of log.
     */
    public static synchronized void log(String msg) {
        sLogLines.add(msg);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, String.valueOf(value));
    }

    public static void setDouble(String key, double value) {
        setKey(key, String.valueOf(value));
    }

    public static void setFloat(String key, float value) {
        setKey(key, String.valueOf(value));
    }

    public static void setInt(String key, int value) {
        setKey(key, String.valueOf(value));
    }

    /** @return a copy of the lines logged so far */
    public static synchronized List<String> getLogLines() {
        return new ArrayList<String>(sLogLines);
    }

    /** @return a copy of the custom keys set so far */
    public static synchronized Map<String, String> getKeys() {
        return new HashMap<String, String>(sKeys);
    }

    private static synchronized void setKey(String key, String value) {
        sKeys.put(key, value);
    }
}
