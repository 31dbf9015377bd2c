/*
 * Opens settings from the reader on a phone, under an application whose variable constants turn
 * the privacy policy link on. It checks that Help, About and Privacy policy are listed and then
 * follows two of them. Help starts the web view screen from the settings activity itself. The
 * privacy policy intent is recorded on the application and may appear later, so the test waits for
 * it before starting it.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** The settings screen and its links, with the privacy policy link turned on (off in this build). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = SettingsTest.WithPrivacyLink.class)
public class SettingsTest {
    /**
     * The class Config names this as the application, and only shouldShowPrivacyLink differs from
     * the boutique defaults.
     */
    public static class WithPrivacyLink extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                @Override
                public boolean shouldShowPrivacyLink() {
                    return true;
                }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void settingsShowHelpAndThePrivacyPolicyWhichOpenInTheAppsWebView() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        reader.findViewById(R.id.setting).performClick();
        final PreferenceActivity settings = (PreferenceActivity) AppRun.start(shadowOf(reader).getNextStartedActivity());
        assertEquals("SimpleSettingsActivity\n  Help\n  About\n  Privacy policy\nSettings\n", AppRun.screen(settings));
        ListView list = settings.getListView();
        // Position 0 is Help, whose intent carries the help page URL for WebViewActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://127.0.0.1:8765/help.html",
                shadowOf(settings).getNextStartedActivity().getStringExtra(WebViewActivity.WEB_URL));
        // Position 2 is Privacy policy; its intent is read from the application's shadow, not from
        // the settings activity's.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
        // below.
        AppRun.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(settings.getApplication()).peekNextStartedActivity();
            }
        });
        Activity privacy = AppRun.start(shadowOf(settings.getApplication()).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8765/privacy.html", privacy.getIntent().getStringExtra(WebViewActivity.WEB_URL));
    }
}
