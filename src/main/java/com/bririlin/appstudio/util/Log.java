package com.bririlin.appstudio.util;

import com.crashlytics.android.Crashlytics;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * Thin layer over android.util.Log. Only the overloads that take a Throwable also copy the message
 * and stack trace to Crashlytics, and only while Constants.ENABLE_CRASHLYTICS is set.
 */
public class Log {
    private static final String KEY_ISSUE_IDENTIFIER = "issue.identifier";
    private static final String KEY_ISSUE_TITLE = "issue.title";
    private static final String KEY_ISSUE_SUBTITLE = "issue.subtitle";
    private static final String KEY_ISSUE_PUBLISHED_DATE = "issue.published.date";

    private static final String KEY_PAGE_IDENTIFIER = "page.identifier";
    private static final String KEY_PAGE_INDEX = "page.index";

    private static final String TAG=Log.class.getSimpleName();

    /**
     * A null message is swapped for placeholder text before it reaches android.util.Log.
     */
    public static String getMessage(String msg) {
        return (msg == null) ? "No message provided" : msg;
    }

    /* @see android.util.Log#v(String, String) */
    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, getMessage(msg));
    }

    /* @see android.util.Log#v(String, String, Throwable) */
    public static int v(String tag, String msg, Throwable tr) {
        logToCrashlytics(msg, tr);
        return android.util.Log.v(tag, getMessage(msg), tr);
    }

    /* @see android.util.Log#d(String, String) */
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, getMessage(msg));
    }

    /* @see android.util.Log#d(String, String, Throwable) */
    public static int d(String tag, String msg, Throwable tr) {
        logToCrashlytics(msg, tr);
        return android.util.Log.d(tag, getMessage(msg), tr);
    }

    /* @see android.util.Log#i(String, String) */
    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, getMessage(msg));
    }

    /* @see android.util.Log#i(String, String, Throwable) */
    public static int i(String tag, String msg, Throwable tr) {
        logToCrashlytics(msg, tr);
        return android.util.Log.i(tag, getMessage(msg), tr);
    }

    /* @see android.util.Log#w(String, String) */
    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, getMessage(msg));
    }

    /* @see android.util.Log#w(String, String, Throwable) */
    public static int w(String tag, String msg, Throwable tr) {
        logToCrashlytics(msg, tr);
        return android.util.Log.w(tag, getMessage(msg), tr);
    }

    /* @see android.util.Log#w(String, Throwable) */
    public static int w(String tag, Throwable tr) {
        // With an empty message, the Crashlytics entry is just the newline and the stack trace.
        logToCrashlytics("", tr);
        return android.util.Log.w(tag, tr);
    }

    /* @see android.util.Log#e(String, String) */
    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, getMessage(msg));
    }

    /* @see android.util.Log#e(String, String, Throwable) */
    public static int e(String tag, String msg, Throwable tr) {
        logToCrashlytics(msg, tr);
        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * @see Crashlytics#log
     */
    private static void logToCrashlytics(String msg, Throwable tr) {
        if (Constants.ENABLE_CRASHLYTICS) {
            String tracer = "";
            if (tr != null) {
                tracer = android.util.Log.getStackTraceString(tr);

                // The newline is added only when a trace exists, so an empty trace leaves the
                // message unchanged.
                if (tracer != null && tracer.length() > 0) {
                    tracer = '\n' + tracer;
                }
            }

            // Example: message "x" with a throwable gives "x\n" followed by the trace. A null
            // message is concatenated as the text "null".
            Crashlytics.log(msg + tracer);
        }
    }

    /**
     * Set a String value to be associated with this crash report.
     *
     * @see Crashlytics#setString
     */
    public static void setString(String key, String value) {
        if (Constants.ENABLE_CRASHLYTICS) {
            Crashlytics.setString(key, value);
        }

        // The key and value are always echoed to logcat at info level under this class's tag, even
        // when Crashlytics is off.
        android.util.Log.i(TAG, key + " - " + value);
    }

    /**
     * Set a boolean value to be associated with this crash report.
     *
     * @see Crashlytics#setBool
     */
    public static void setBoolean(String key, boolean value) {
        if (Constants.ENABLE_CRASHLYTICS) {
            Crashlytics.setBool(key, value);
        }

        android.util.Log.i(TAG, key + " - " + value);
    }

    /**
     * Set a double value to be associated with this crash report.
     *
     * @see Crashlytics#setDouble
     */
    public static void setDouble(String key, double value) {
        if (Constants.ENABLE_CRASHLYTICS) {
            Crashlytics.setDouble(key, value);
        }

        android.util.Log.i(TAG, key + " - " + value);
    }

    /**
     * Set a float value to be associated with this crash report.
     *
     * @see Crashlytics#setFloat
     */
    public static void setFloat(String key, float value) {
        if (Constants.ENABLE_CRASHLYTICS) {
            Crashlytics.setFloat(key, value);
        }

        android.util.Log.i(TAG, key + " - " + value);
    }

    /**
     * Set an integer value to be associated with this crash report.
     *
     * @see Crashlytics#setInt
     */
    public static void setInteger(String key, int value) {
        if (Constants.ENABLE_CRASHLYTICS) {
            Crashlytics.setInt(key, value);
        }

        android.util.Log.i(TAG, key + " - " + value);
    }

    /**
     * Store issue attributes useful for debugging
     */
    public static void logIssueView(Issue issue) {
        setString(KEY_ISSUE_IDENTIFIER, issue.identifier);
        setString(KEY_ISSUE_TITLE, issue.title);
        setString(KEY_ISSUE_SUBTITLE, issue.subtitle);
        // Requires a non-null issue and publishedDate. toString on a null date throws
        // NullPointerException.
        setString(KEY_ISSUE_PUBLISHED_DATE,
                issue.publishedDate.toString());
    }

    /**
     * Store page attributes useful for debugging
     */
    public static void logPageView(Page page, int idx) {
        // Page details go only to Crashlytics. Unlike setString, nothing is written to logcat.
        if (Constants.ENABLE_CRASHLYTICS) {
            Crashlytics.setString(KEY_PAGE_IDENTIFIER, page.identifier);
            Crashlytics.setInt(KEY_PAGE_INDEX, idx);
        }
    }
}
