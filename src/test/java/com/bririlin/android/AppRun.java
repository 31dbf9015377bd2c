package com.bririlin.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.FeaturedItemView;
import com.bririlin.publisher.ContentServer;
import com.selvevio.android.db.SelveVioDatabaseHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Runs the app as a user does: the publisher's content is served on 127.0.0.1:8765 (the app's
 * config URLs) from a copy of stubs/publication that a test may change, and the app starts from its
 * launcher. Afterwards the app's statics are cleared, so that the next test starts it afresh.
 */
public class AppRun extends ExternalResource {
    /**
     * Maps each activity from start() to its controller so that close() can drive its lifecycle.
     * It is static, so after() clears it for the next test.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> started =
            new HashMap<Activity, ActivityController<? extends Activity>>();
    public File publication;
    private ContentServer server;

    @Override
    protected void before() throws Throwable {
        // Each test gets its own copy, so changes a test makes to the publication don't reach
        // later tests.
        publication = Files.createTempDirectory("publication").toFile();
        Path from = new File("stubs/publication").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The walk's first path is the root itself; its relative path is empty, so it
                // resolves to the copy's root and createDirectories leaves it as it is.
                Path to = publication.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Statics left by an earlier test must be gone before this test's app can start.
        forgetApp();
        startServer();
    }

    @Override
    protected void after() {
        started.clear();
        stopServer();
        forgetApp();
    }

    /**
     * Closes the databases and clears the core that AppStudioCore keeps in statics (work left running
     * by an earlier test may have made one for its own application), and the market history's
     * statements on the closed database.
     */
    private static void forgetApp() {
        try {
            // Each helper is closed before its field is nulled, so no database stays open. A
            // renamed field fails the test through the AssertionError below.
            for (String name : new String[] {"writableDatabaseHelper", "readableDatabaseHelper",
                    "writableMarketDatabaseHelper", "readableMarketDatabaseHelper"}) {
                Field field = AppStudioCore.class.getDeclaredField(name);
                field.setAccessible(true);
                SelveVioDatabaseHelper helper = (SelveVioDatabaseHelper) field.get(null);
                if (helper != null) {
                    helper.close();
                }
                field.set(null, null);
            }
            MarketHistory.insertStatement = null;
            MarketHistory.updateStatement = null;
            Field instance = AppStudioCore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A fresh install of the app within this run: its databases are deleted and the statics that
     * hold them cleared. What lives outside the app (the content server, the stores) stays.
     */
    public void freshInstall() {
        forgetApp();
        Application application = RuntimeEnvironment.getApplication();
        // forgetApp has already closed the helpers, so no open database is deleted here.
        for (String name : application.databaseList()) {
            application.deleteDatabase(name);
        }
    }

    public void startServer() throws IOException {
        server = new ContentServer(publication, 8765);
        server.start();
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the launcher activity, waits out the splash and returns the screen it opens. */
    public Activity launch() throws Exception {
        // setup() runs create, start and resume. The splash then starts its next screen on the
        // looper, which waitFor turns until an intent appears.
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(splash).getNextStartedActivity();
            }
        });
        return start(next);
    }

    /** Starts the activity that an intent names, as Android would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // Fails with ClassCastException if the intent names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.put(controller.get(), controller);
        return controller.get();
    }

    /** Android's part once a child activity started for a result has finished: the result goes to its parent. */
    public static void returnResult(Activity parent, Intent request, Activity child) {
        close(child);
        // The child finishes before its parent receives the result, as on a device.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Ends an activity that start() started as Android does once it has finished: pause, stop, destroy. */
    public static void close(Activity activity) {
        // Only activities from start() can be closed here; for any other activity the map gives
        // null and this fails.
        started.remove(activity).pause().stop().destroy();
    }

    /** The cover of the library's issue with this title: its featured_item view. */
    public static FeaturedItemView cover(final Activity library, final String title) throws Exception {
        return waitFor(new Callable<FeaturedItemView>() {
            public FeaturedItemView call() {
                return find(library.getWindow().getDecorView(), title);
            }
        });
    }

    private static FeaturedItemView find(View view, String title) {
        if (view instanceof FeaturedItemView) {
            TextView titleView = (TextView) view.findViewById(R.id.featured_title);
            // A cover with another title returns null without searching inside it, so covers
            // nested within covers are never found.
            return title.equals(titleView.getText().toString()) ? (FeaturedItemView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                FeaturedItemView found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the action button on an issue's cover: Download, Cancel, View... */
    public static String action(Activity library, String title) throws Exception {
        return ((TextView) cover(library, title).findViewById(R.id.featured_action)).getText().toString();
    }

    /** Taps the action button of an issue's cover. */
    public static void tapAction(Activity library, String title) throws Exception {
        cover(library, title).findViewById(R.id.featured_action).performClick();
    }

    /** Installs an issue from the library as a user does: Download, then wait until it reads View. */
    public static void install(final Activity library, final String title) throws Exception {
        // While the cover shows neither View nor Download (Cancel during a download), nothing is
        // tapped and the wait simply continues.
        if (!"View".equals(action(library, title))) {
            if ("Download".equals(action(library, title))) {
                tapAction(library, title);
            }
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "View".equals(action(library, title));
                }
            });
        }
    }

    /** Installs an issue from the library if need be and opens it with its View button: returns the reader. */
    public static Activity read(final Activity library, String title) throws Exception {
        install(library, title);
        tapAction(library, title);
        // The View tap makes the library start the reader; waitFor turns the looper until that
        // intent exists.
        return start(waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(library).getNextStartedActivity();
            }
        }));
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition answers true or non-null;
     * background work goes on meanwhile.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // The 30 second limit is wall-clock time. Each round advances the looper clock by 20 ms,
        // then sleeps 20 ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            // null and Boolean.FALSE mean "not yet". Any other value, Boolean.TRUE included, ends
            // the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + condition);
        // fail() throws, so this line is never reached.
        return null;
    }

    /** The texts on the screen, one visible view a line, indented by depth. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), "", text);
        return text.toString();
    }

    private static void describe(View view, String indent, StringBuilder text) {
        // A hidden view's whole subtree is left out, not just the view itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The children of a list view are indented two spaces deeper; for example, a
                // ListView's rows print as "  Triage" under the text above the list.
                describe(group.getChildAt(i), view instanceof AbsListView ? indent + "  " : indent, text);
            }
        }
    }
}
