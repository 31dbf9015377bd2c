/*
 * Launches the app under an application whose constants switch both library banners on, then
 * checks each banner in turn. For each one it waits until the banner is visible with its bundled
 * page loaded. It then taps the page's Sponsor link through the WebEngine shadow and checks that
 * the next intent the library started opens WebViewActivity at that banner's address on the local
 * content server.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.android.WebEngine;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library's sponsorship and top ad banners, both turned on (off in this build). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi", application = BannerTest.App.class)
public class BannerTest {
    /**
     * The Config annotation has Robolectric build this application for the tests here. Overriding
     * only the two banner switches leaves the other constants as BoutiqueTemplateVariableConstants
     * gives them.
     */
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                @Override
                public boolean enableSponsorshipBanner() {
                    return true;
                }

                @Override
                public boolean enableAdTopBanner() {
                    return true;
                }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void theLibraryShowsBothBannersWhoseLinksOpenInTheAppsWebView() throws Exception {
        Activity library = app.launch();
        // Each call consumes the intent its own tap started, so the second banner is checked
        // against a fresh intent and not the first banner's.
        opensItsLink(library, R.id.sponsor_banner, "http://127.0.0.1:8765/sponsor.html");
        opensItsLink(library, R.id.ad_banner, "http://127.0.0.1:8765/sponsor-top.html");
    }

    /** The banner shows its bundled index.html; a tap on its link opens the link in WebViewActivity. */
    private static void opensItsLink(Activity library, int id, String link) throws Exception {
        final WebView banner = (WebView) library.findViewById(id);
        // waitFor idles the main looper and re-checks this for up to 30 seconds. The tap then
        // happens only once the banner is shown and its last loaded URL is the bundled index.html,
        // whose page the shadow has parsed.
        AppRun.waitFor(() -> banner.getVisibility() == View.VISIBLE
                && shadowOf(banner).getLastLoadedUrl().endsWith("/banner/index.html"));
        WebEngine.of(banner).tap("Sponsor");
        // getNextStartedActivity takes the intent off the queue, so the tap must have started
        // exactly the activity checked here.
        Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra(WebViewActivity.WEB_URL));
    }
}
