/*
 * Drives the reader of the installed December issue under Robolectric on phone and tablet screen
 * sizes, and reads each page's title from the web view of the shown page. The static helpers,
 * which the drawer test also uses, wait for a page to load, advance the main looper while drawing,
 * and build finger gestures from motion events. Each test opens the reader from the library
 * through AppRun, acts through clicks, menu items, gestures or taps on named links, and then
 * checks the started intents and the resulting titles. Started activities do not run by
 * themselves: a test pulls each intent with getNextStartedActivity, starts it with AppRun.start,
 * and hands results back with AppRun.returnResult where the reader expects one.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bririlin.android.AppRun;
import com.bririlin.android.WebEngine;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.smartphone.view.CustomAdapterView;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AppStudioWebViewPage;
import com.bririlin.appstudio.view.Widget360ImageView;
import com.bririlin.appstudio.view.WidgetInlineVideoPosterView;
import com.bririlin.appstudio.view.WidgetInlineVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Jobs 5, 6, 10 and 11: reading an installed issue, its contents and scrubbers, sharing a page, settings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * JUnit builds a new test instance, and so a new rule, for each test method, so every test
     * launches its own app.
     */
    @Rule
    public AppRun app = new AppRun();

    /** The reader of the installed December issue, opened from the library's View button. */
    private Activity openDecember() throws Exception {
        return AppRun.read(app.launch(), "December 2026");
    }

    /** The web view of the page the reader shows, once it has loaded. */
    static WebView shown(final Activity reader) throws Exception {
        // The callable answers null while any link in the chain is missing: no current page, no
        // view tagged with that page's identifier, no web view, or a web view whose text is still
        // empty.
        return AppRun.waitFor(new Callable<WebView>() {
            public WebView call() {
                AppStudioViewPager pager = (AppStudioViewPager) reader.findViewById(R.id.flipper);
                View page = pager.getCurrentPage() == null ? null
                        : pager.findViewWithTag(pager.getCurrentPage().getIdentifier());
                WebView view = page == null ? null : ((AppStudioWebViewPage) page).getWebView();
                return view == null || WebEngine.of(view).text().isEmpty() ? null : view;
            }
        });
    }

    /** The title of the shown page. */
    static String title(Activity reader) throws Exception {
        return WebEngine.of(shown(reader)).title();
    }

    /** The screen draws its frames for a second (scrolls and animations go on). */
    static void frames(Activity activity) {
        // A 1x1 bitmap is enough because the pixels are never read; drawing only makes the views
        // run their draw-time work.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms idle the main looper for 960 ms, roughly one second at sixty frames
        // a second. A draw follows each step so that scrolls and animations advance frame by
        // frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A finger moves across a view from one x to another, or taps it when both are the same. */
    static void touch(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // When fromX equals toX no move events are sent, so the gesture is a tap. Otherwise five
        // moves step evenly, 10 ms apart; for example, from 900 to 100 the x runs 740, 580, 420,
        // 260, 100.
        for (int i = 1; i <= 5 && fromX != toX; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        // The up event comes 60 ms after the down and 10 ms after the last move. Every event
        // carries the same down time t, which marks them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    static void swipeLeft(Activity reader) {
        View pager = reader.findViewById(R.id.flipper);
        // A drag from 90% to 10% of the pager's width along its middle is a leftward swipe, which
        // the tests expect to bring up the next page.
        touch(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2);
        frames(reader);

    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletShowsTheIssuesPagesWithTheirWidgetsAndFollowsTheirLinks() throws Exception {
        // Every media source reports a 60000 ms duration, so the shadow player has media info for
        // the audio the Listen link plays.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        Activity reader = openDecember();
        assertEquals(PageViewActivity.class, reader.getClass());
        WebView page = shown(reader);
        assertEquals("Managing winter pressures", title(reader));
        StringBuilder widgets = new StringBuilder();
        // The widgets are child views of the page's web view, and the expected string fixes both
        // their kinds and their order.
        for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
            widgets.append(((ViewGroup) page).getChildAt(i).getClass().getSimpleName()).append(' ');
        }
        assertEquals("WidgetInlineVideoView WidgetInlineVideoPosterView Widget360ImageView ", widgets.toString());

        WebEngine.of(page).tap("Chart");
        // Each tap queues one started activity. The taps and the getNextStartedActivity calls
        // therefore have to alternate, or an intent would be paired with the wrong link.
        Activity image = AppRun.start(shadowOf(reader).getNextStartedActivity());
        assertNotNull(((ImageView) image.findViewById(R.id.image_view_image)).getDrawable());
        assertFalse(image.isFinishing());

        WebEngine.of(page).tap("Gallery");
        Intent gallery = shadowOf(reader).getNextStartedActivity();
        Activity slides = AppRun.start(gallery);
        assertEquals(2, ((android.support.v4.view.ViewPager) slides.findViewById(R.id.slide_show_pager)).getAdapter().getCount());
        Bundle saved = new Bundle();
        // Saving state from one instance and building a second one from that bundle exercises
        // recreation. The recreated slide show must still show an image.
        Robolectric.buildActivity(SlideShowActivity.class, gallery).setup().saveInstanceState(saved);
        Activity recreated = Robolectric.buildActivity(SlideShowActivity.class, gallery).setup(saved).get();
        ImageView slide = (ImageView) recreated.findViewById(R.id.slide_show_image);
        assertEquals(24, ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth()); // the 24x16 chart

        WebEngine.of(page).tap("Map");
        Intent map = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("http://maps.google.co.uk/maps?q=51.5074 -0.1278", map.getStringExtra(WebViewActivity.WEB_URL));
        AppRun.start(map);

        WebEngine.of(page).tap("References");
        Intent local = shadowOf(reader).getNextStartedActivity();
        // The References link resolves to a file URI that names an existing local file.
        assertTrue(new File(java.net.URI.create(local.getStringExtra(WebViewActivity.WEB_URL))).isFile());

        WebEngine.of(page).tap("Email the editor");
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editor@nursinginpractice.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        WebEngine.of(page).tap("Web link");
        // This web link leaves the app as an intent whose data is the link's address.
        assertEquals("http://127.0.0.1:8765/help.html", shadowOf(reader).getNextStartedActivity().getDataString());

        WebEngine.of(page).tap("Listen");
        final PageViewActivity player = (PageViewActivity) reader;
        // The audio starts only after the tap returns, so the test waits for the player to report
        // that it is playing.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.mMediaPlayer.isPlaying();
            }
        });
        assertTrue(player.mMediaPlayer.getLastDataPath().endsWith("/audio/interview.wav"));
        // A second tap on Listen stops playback, and the audio controller stays visible
        // afterwards.
        WebEngine.of(page).tap("Listen");
        assertFalse(player.mMediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.audio_controller).getVisibility());

        WebEngine.of(page).tap("Back to the store");
        // The reader finishes, but its activity object and web view remain, so the test can still
        // tap links on the page.
        assertTrue(reader.isFinishing());

        // A web link that no app opens loads in the page's view, without the app's bridge.
        shadowOf(reader.getApplication()).checkActivities(true);
        WebEngine.of(page).tap("Web link");
        assertNull(WebEngine.of(page).getJavascriptInterface("javascriptHandler"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneSwipesGoesBackAndForwardAndReopensTheLastPageRead() throws Exception {
        Activity library = app.launch();
        Activity reader = AppRun.read(library, "December 2026");
        assertEquals("Managing winter pressures", title(reader));
        View back = reader.findViewById(R.id.go_back_action);
        View forward = reader.findViewById(R.id.go_forward_action);
        // Back and forward act like browser history: going back enables forward, and a fresh swipe
        // afterwards disables it again, as the final lines of this test check.
        assertFalse(back.isEnabled());
        swipeLeft(reader);
        assertEquals("Frailty reviews", title(reader));
        swipeLeft(reader);
        assertEquals("Mental health first aid", title(reader));
        assertFalse(forward.isEnabled());

        back.performClick();
        frames(reader);
        assertEquals("Frailty reviews", title(reader));
        forward.performClick();
        frames(reader);
        assertEquals("Mental health first aid", title(reader));
        back.performClick();
        frames(reader);
        back.performClick();
        frames(reader);
        assertEquals("Managing winter pressures", title(reader));
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        swipeLeft(reader);
        assertFalse(forward.isEnabled());

        // Leaving through the issues button and reopening the issue must land on the page shown
        // last, which is "Frailty reviews" after the final swipe.
        reader.findViewById(R.id.issuesButton).performClick();
        assertTrue(reader.isFinishing());
        AppRun.close(reader);
        assertEquals("Frailty reviews", title(AppRun.read(library, "December 2026")));
        // Across every web view created during both readings, exactly one page's scripts may
        // contain the getPrFeatures() probe.
        int probes = 0;
        for (WebView page : WebEngine.pages()) {
            probes += WebEngine.of(page).scripts.contains("getPrFeatures()") ? 1 : 0;
        }
        assertEquals(1, probes);
    }

    /** A finger taps the child of a gallery that shows this position. */
    static void tapItem(ViewGroup gallery, int position) {
        CustomAdapterView<?> items = (CustomAdapterView<?>) gallery;
        // The gallery's children are only the items on screen, so the child index is the selected
        // child's index shifted by the distance from the selected position. For example, with
        // position 3 selected at child 1, position 2 is child 0.
        View child = gallery.getChildAt(gallery.indexOfChild(items.getSelectedView())
                + position - items.getSelectedItemPosition());
        // The tap lands at the child's centre, since touch with equal x values sends only down and
        // up.
        touch(gallery, (child.getLeft() + child.getRight()) / 2f, (child.getLeft() + child.getRight()) / 2f,
                (child.getTop() + child.getBottom()) / 2f);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletContentsAndScrubberOpenTheChosenPage() throws Exception {
        Activity reader = openDecember();
        assertEquals("Managing winter pressures", title(reader));

        shadowOf(reader).clickMenuItem(R.id.menu_contents);
        Intent request = shadowOf(reader).getNextStartedActivity();
        Activity contents = AppRun.start(request);
        assertTrue(AppRun.screen(contents).contains("Wellbeing\n  Mental health first aid"));
        android.widget.GridView grid = (android.widget.GridView) contents.findViewById(R.id.main_gridview);
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        // returnResult delivers to the reader the result that the contents activity set for this
        // request, which is how the reader learns the chosen page.
        AppRun.returnResult(reader, request, contents);
        frames(reader);
        assertEquals("Mental health first aid", title(reader));

        View seekBar = reader.findViewById(R.id.scrubber_seek);
        // A tap near the seek bar's left end comes first. Tapping thumbnail position 1 afterwards
        // must open "Frailty reviews".
        touch(seekBar, 10, 10, 10);
        frames(reader);
        ViewGroup thumbnails = (ViewGroup) reader.findViewById(R.id.scrubber_spinner);
        tapItem(thumbnails, 1);
        frames(reader);
        assertEquals("Frailty reviews", title(reader));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneScrubberOpensTheChosenPage() throws Exception {
        Activity reader = openDecember();
        reader.findViewById(R.id.menuButton).performClick();
        Intent request = shadowOf(reader).getNextStartedActivity();
        Activity scrubber = AppRun.start(request);
        frames(scrubber);
        ViewGroup gallery = (ViewGroup) scrubber.findViewById(R.id.page_gallery);
        // A leftward drag runs before the tap. tapItem works from whichever item the drag leaves
        // selected, so it can still find the child for position 2.
        touch(gallery, gallery.getWidth() * 0.8f, gallery.getWidth() * 0.2f, gallery.getHeight() / 2f);
        frames(scrubber);
        tapItem(gallery, 2);
        AppRun.returnResult(reader, request, scrubber);
        frames(reader);
        assertEquals("Mental health first aid", title(reader));
    }

    /** The email that shares the shown page: its subject, its text and the screenshot it attaches. */
    static void sharesByEmail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Nursing in Practice: December 2026: Managing winter pressures",
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("News: Managing winter pressures"));
        String stream = email.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        File image = new File(Environment.getExternalStorageDirectory(), stream.substring("file:///sdcard/".length()));
        assertTrue(image.getPath(), image.length() > 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneSharesAPageByEmailOrWithItsSocialTextAndImage() throws Exception {
        final Activity reader = openDecember();
        assertEquals("Managing winter pressures", title(reader));
        reader.findViewById(R.id.share_action).performClick();
        sharesByEmail(shadowOf(reader).getNextStartedActivity());

        swipeLeft(reader);
        assertEquals("Frailty reviews", title(reader));
        reader.findViewById(R.id.share_action).performClick();
        // Unlike the email share, this chooser is polled with waitFor, because it may not have
        // been started yet when the click returns.
        Intent chooser = AppRun.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(reader).getNextStartedActivity();
            }
        });
        Intent social = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", social.getType());
        assertEquals("Annual frailty reviews lower falls at home. http://127.0.0.1:8765/articles/frailty-reviews",
                social.getStringExtra(Intent.EXTRA_TEXT));
        File image = new File(((android.net.Uri) social.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared image must have the same length as the issue's cover file in the publication
        // folder.
        assertEquals(new File(app.publication, "config/covers/nip-2026-12.png").length(), image.length());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletSharesAPageByEmailFromItsMenu() throws Exception {
        Activity reader = openDecember();
        // The title itself is not checked; the call only waits until the page has loaded before
        // the share menu item is clicked.
        title(reader);
        shadowOf(reader).clickMenuItem(R.id.menu_share);
        sharesByEmail(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneSettingsHideTheEmptyAboutCategory() throws Exception {
        Activity reader = openDecember();
        reader.findViewById(R.id.setting).performClick();
        Activity settings = AppRun.start(shadowOf(reader).getNextStartedActivity());
        // The settings screen lists only the Help entry; the empty about category has no line of
        // its own.
        assertEquals("SimpleSettingsActivity\n  Help\nSettings\n", AppRun.screen(settings));
    }
}
