/* Stand-in for Google Analytics SDK v3 (served by no reachable registry, and no hit is sent anywhere).
 * GAServiceManager keeps the dispatch period it is given (nothing is dispatched). */
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static GAServiceManager sInstance;

    private int localDispatchPeriod;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    /** @param seconds seconds between dispatches of the kept hits */
    public synchronized void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public synchronized int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }
}
