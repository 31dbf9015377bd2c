package com.bririlin.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a device's web engine does for the app's pages, as far as Robolectric (whose WebView loads
 * nothing) needs it: a page handed over with loadDataWithBaseURL finishes loading (onPageStarted,
 * onPageFinished), a file: URL's page is read; layout gives the view its place; the app's own
 * console.log of window.devicePixelRatio reaches the chrome client with the screen's density. No page script
 * runs, but a script of the app that calls a function of the page, and a tap on a link of the
 * page, make the calls into the app's javascriptHandler bridge that the page's code there makes
 * (handleNotification('...') or PR.notifyApp('...')), or follow the link's href.
 * Registered for every test in robolectric.properties.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    private static final List<WebView> pages = new ArrayList<WebView>();
    private static final Pattern NOTIFY = Pattern.compile("(?:handleNotification|notifyApp)\\('([^']*)'\\)");

    @RealObject
    private WebView view;
    /** The scripts the app ran in this page (javascript: URLs), oldest first. */
    public final List<String> scripts = new ArrayList<String>();
    private Document page;

    /** Every web view that loaded a page, oldest first. */
    public static List<WebView> pages() {
        return pages;
    }

    public static WebEngine of(WebView view) {
        return (WebEngine) Shadow.extract(view);
    }

    @Resetter
    public static void forget() {
        pages.clear();
    }

    @Implementation
    protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        page = Jsoup.parse(data);
        // Removing first keeps each view in the list once; a view that loads again moves to the
        // end as the newest.
        pages.remove(view);
        pages.add(view);
        // Posted to the main looper rather than run at once, so the client's callbacks come after
        // loadDataWithBaseURL returns, as with a device's asynchronous load.
        later(new Runnable() {
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(view, baseUrl, null);
                    client.onPageFinished(view, baseUrl);
                }
            }
        });
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // A missing or unreadable file fails the test.
        if (url.startsWith("file://")) {
            try {
                page = Jsoup.parse(new File(url.substring("file://".length())), "UTF-8");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // A file: URL has already set the page above and returns here too; only javascript: URLs
        // go on.
        if (!url.startsWith("javascript:")) {
            return;
        }
        final String script = url.substring("javascript:".length());
        scripts.add(script);
        later(new Runnable() {
            public void run() {
                if (script.contains("window.devicePixelRatio") && getWebChromeClient() != null) {
                    float ratio = view.getResources().getDisplayMetrics().density;
                    // The message is the quoted text before "' + window.devicePixelRatio" with the
                    // density appended. For example, console.log('dpr=' + window.devicePixelRatio)
                    // on an mdpi screen (density 1.0) gives "dpr=1.0".
                    getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                            script.replaceAll(".*'(.*)' \\+ window.devicePixelRatio.*", "$1") + ratio, "", 0,
                            ConsoleMessage.MessageLevel.LOG));
                }
                // Matches only a bare call with no arguments, such as "openMenu()". Its function
                // body is taken from the page's inline scripts and cannot contain a '}'.
                Matcher call = Pattern.compile("^(\\w+)\\(\\)$").matcher(script);
                if (call.find() && page != null) {
                    Matcher body = Pattern.compile("function\\s+" + call.group(1) + "\\s*\\(\\)\\s*\\{([^}]*)\\}")
                            .matcher(page.select("script").html());
                    if (body.find()) {
                        notifyApp(body.group(1));
                    }
                }
            }
        });
    }

    /** The view takes the place its parent lays it out in (the engine's delegate does so on a device). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Calls View's own setFrame, so a layout gives the web view real bounds.
        return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    /** The page's text, as a reader sees it. */
    public String text() {
        return page == null ? "" : page.body().text();
    }

    /** The page's title. */
    public String title() {
        return page == null ? "" : page.title();
    }

    /** A user taps the link of the page that shows this text; the app handles the tap. */
    public void tap(String linkText) {
        // The first link whose text matches exactly is tapped. An onclick attribute takes
        // precedence over the href, and the href is loaded only if the client doesn't handle it.
        for (Element link : page.select("a")) {
            if (link.text().equals(linkText)) {
                if (link.hasAttr("onclick")) {
                    notifyApp(link.attr("onclick"));
                } else if (!getWebViewClient().shouldOverrideUrlLoading(view, link.attr("href"))) {
                    view.loadUrl(link.attr("href"));
                }
                // Runs the work the tap posted, so its effects (a started activity, for example)
                // are there when tap() returns.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No link " + linkText + " in " + page.body().html());
    }

    private void notifyApp(String code) {
        Matcher call = NOTIFY.matcher(code);
        // Every handleNotification or notifyApp call in the code reaches the bridge in order. Both
        // names go to the bridge's handleNotification.
        while (call.find()) {
            try {
                Object bridge = getJavascriptInterface("javascriptHandler");
                Method notify = bridge.getClass().getMethod("handleNotification", String.class);
                notify.invoke(bridge, call.group(1));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
