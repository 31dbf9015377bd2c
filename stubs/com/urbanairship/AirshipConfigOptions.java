/* Stand-in for the Urban Airship push SDK (served by no reachable registry; no push service is reached
 * from here). This class holds the app's Airship settings; the stand-in loads no properties file, so
 * the defaults are empty and the app sets every field itself. */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public boolean inProduction;
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    /** "gcm" (the only transport the app uses). */
    public String transport;
    /** The GCM sender ID. */
    public String gcmSender;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
