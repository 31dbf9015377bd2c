/* Stand-in for the Urban Airship push SDK (served by no reachable registry; no push service is reached
 * from here). takeOff keeps the application and its options, so a run can read them back through
 * UAirship.shared().getAirshipConfigOptions(). */
package com.urbanairship;

import android.app.Application;

public class UAirship {

    private static UAirship sShared;

    private final AirshipConfigOptions options;

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        // The application is ignored; nothing is started, unlike the real SDK.
        sShared = new UAirship(options);
    }

    /** @return the instance made by takeOff, or null before it */
    public static synchronized UAirship shared() {
        return sShared;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }
}
