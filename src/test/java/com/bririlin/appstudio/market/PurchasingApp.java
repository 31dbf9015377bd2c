package com.bririlin.appstudio.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The app with in-app purchase turned on through its own hook, for the billing manager a subclass
 * names, on the build's own store key. Also what the purchase tests do around the app: the publication's
 * offer, the host's service binding.
 */
public class PurchasingApp extends BoutiqueTemplate {
    /**
     * Store product ids for the publication's November issue and its one-year subscription.
     */
    public static final String NOVEMBER = "com.velrezo.nursinginpractice1.nip_2026_11";
    public static final String YEAR = "com.velrezo.nursinginpractice1.year";
    /** A signature as the store sends one with its purchase data (base64); the build's key verifies none. */
    public static final String SIGNATURE = "c2lnbmF0dXJl";

    /**
     * Subclasses override this to run the same app on another billing manager.
     */
    protected String billingManager() {
        return "google";
    }

    @Override
    public VariableConstants getVariableConstants() {
        // Read on the app itself, so a subclass's override decides what the constants report.
        final String manager = billingManager();
        return new BoutiqueTemplateVariableConstants() {
            @Override
            public boolean shouldEnableInAppPurchase() {
                return true;
            }

            @Override
            public String getBillingManager() {
                return manager;
            }
        };
    }

    public static class GoogleV2 extends PurchasingApp {
        @Override
        protected String billingManager() {
            return "googleV2";
        }
    }

    public static class Amazon extends PurchasingApp {
        @Override
        protected String billingManager() {
            return "amazon";
        }
    }

    public static class Test extends PurchasingApp {
        @Override
        protected String billingManager() {
            return "test";
        }
    }

    /** Google Play's purchase data for one item. */
    public static String purchase(String productId, String developerPayload) {
        // purchaseState 0 is purchased in Google Play's data. Order id and token are derived from
        // the product id, so each product gets its own. The payload is inserted unescaped and must
        // hold no quote or backslash.
        return "{\"orderId\":\"order-" + productId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":"
                + "1793000000000,\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                + "\",\"purchaseToken\":\"token-" + productId + "\"}";
    }

    /** Waits until the app's signature check (Security, which logs each refusal) has refused purchase data. */
    public static void waitForRefusal() throws Exception {
        // Any "Security" log entry counts, including one from an earlier refusal in the same test.
        AppRun.waitFor(() -> !ShadowLog.getLogsForTag("Security").isEmpty());
    }

    /** The publisher's config offers a one-year subscription; the library shows its banner. */
    public static void offerSubscription(AppRun app) throws Exception {
        File config = new File(app.publication, "config/application.json");
        // Inserts the subscription just before the exact text "issues": [ with one space. If the
        // config differs, nothing is replaced and no banner appears. length is 12.
        String json = new String(Files.readAllBytes(config.toPath()), "UTF-8").replace("\"issues\": [",
                "\"subscriptions\": [{\"appleId\": \"" + YEAR + "\", \"title\": \"One year\", \"length\": 12}],"
                + " \"issues\": [");
        // Must run before the app launches and reads the config.
        Files.write(config.toPath(), json.getBytes("UTF-8"));
    }

    /** Taps the library's subscription banner. */
    public static void tapSubscription(final Activity library) throws Exception {
        // The banner is drawn asynchronously; its first child is clicked only once "One year" is
        // on screen.
        AppRun.waitFor(() -> AppRun.screen(library).contains("One year"));
        ((android.view.ViewGroup) library.findViewById(R.id.subs_header_content_container)).getChildAt(0)
                .performClick();
    }

    /**
     * The host's part: Robolectric creates no service for a binding, so the app's billing service is
     * created here and handed to whoever in the app binds to it.
     */
    public static <T extends AbstractBillingService<?>> T bindBillingService(Class<T> type) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, type);
        // setupService creates the service and runs its onCreate.
        T service = Robolectric.setupService(type);
        // Any bind to this intent's component receives this service's binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, type), service.onBind(intent));
        return service;
    }

    /** The host's part: the intents the app started its billing service with reach the service. */
    public static void deliverStartedServices(AbstractBillingService<?> service) {
        Intent intent;
        // Drains the queue: each started intent reaches the service once, all with flags 0 and
        // start id 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }
}
