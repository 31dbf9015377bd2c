/* Stand-in for the Urban Airship push SDK (served by no reachable registry; no push service is reached
 * from here). PushManager keeps what the app gives it: push on or off (in PushPreferences) and the
 * receiver class for push intents, readable with getIntentReceiver(). No push ever arrives. */
package com.urbanairship.push;

public class PushManager {

    private static PushManager sShared;

    private final PushPreferences preferences = new PushPreferences();
    private Class<?> intentReceiver;

    private PushManager() {
    }

    public static synchronized PushManager shared() {
        if (sShared == null) {
            sShared = new PushManager();
        }
        return sShared;
    }

    /** Turns push on; the first time, the device gets its push ID. */
    public static void enablePush() {
        shared().preferences.setPushEnabled(true);
    }

    public static void disablePush() {
        shared().preferences.setPushEnabled(false);
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    /** The receiver that push intents would be sent to. */
    public synchronized void setIntentReceiver(Class<?> receiver) {
        intentReceiver = receiver;
    }

    public synchronized Class<?> getIntentReceiver() {
        return intentReceiver;
    }
}
