/*
 * Starts the app with Urban Airship enabled through its variable constants. It checks that the
 * Airship config built at startup holds the keys, secrets and sender id the constants give, with
 * inProduction false, and that push is enabled. It then sends a notification-opened broadcast
 * straight to the push manager's intent receiver and idles the main looper so the receiver runs.
 * The activities it started are followed in turn: first the splash, then the library, which must
 * show the November cover.
 */
package com.bririlin.appstudio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.activities.PublicationManagerActivity;
import com.bririlin.appstudio.activities.SplashActivity;
import com.bririlin.appstudio.util.VariableConstants;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With push on, the app takes off with its keys at start; an opened notification opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushTest.App.class)
public class PushTest {
    /**
     * Application whose constants turn Airship on and supply each key, secret and sender that the
     * first assertion reads back.
     */
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                public boolean enableUrbanAirship() { return true; }
                public String getUrbanAirshipDevKey() { return "dev-key"; }
                public String getUrbanAirshipDevSecret() { return "dev-secret"; }
                public String getUrbanAirshipProductionKey() { return "prod-key"; }
                public String getUrbanAirshipProductionSecret() { return "prod-secret"; }
                public String getUrbanAirshipC2DMSender() { return "123456789"; }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void pushIsOnFromTheStartAndAnOpenedNotificationOpensTheLibrary() throws Exception {
        AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
        // Joins the six values so one assertion shows them all at once; the expected inProduction
        // is false.
        assertEquals("dev-key dev-secret prod-key prod-secret 123456789 false", options.developmentAppKey + " "
                + options.developmentAppSecret + " " + options.productionAppKey + " " + options.productionAppSecret
                + " " + options.gcmSender + " " + options.inProduction);
        assertTrue(PushManager.shared().getPreferences().isPushEnabled());

        Application context = RuntimeEnvironment.getApplication();
        // setClass aims the broadcast at the receiver class PushManager reports, so it is
        // delivered explicitly rather than through an intent filter.
        context.sendBroadcast(new Intent(UAIntentReceiver.ACTION_NOTIFICATION_OPENED)
                .setClass(context, PushManager.shared().getIntentReceiver()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // Each started intent is launched in turn; the splash's next started activity must be the
        // library.
        Activity splash = AppRun.start(opened);
        Activity library = AppRun.start(shadowOf(splash).getNextStartedActivity());
        assertTrue(library instanceof PublicationManagerActivity);
        AppRun.cover(library, "November 2026");
    }
}
