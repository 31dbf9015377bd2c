package com.bririlin.android;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.bririlin.appstudio.view.AppStudioWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser engine as far as the reader needs it (Robolectric's WebView runs no JavaScript): a
 * loaded page reports that it has finished, a console.log of window.devicePixelRatio reaches the
 * WebChromeClient with the screen's density, and the page's getPrFeatures() answers "none" (the
 * sample pages describe no features) through the javascriptHandler bridge, as the page would.
 * Use with @Config(shadows = PageEngine.class).
 */
@Implements(WebView.class)
public class PageEngine extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Object bridge = getJavascriptInterface("javascriptHandler");
        if ("javascript:getPrFeatures()".equals(url) && bridge != null) {
            ((AppStudioWebView.JavascriptHandler) bridge).handleNotification("features://none");
        } else if (url.endsWith("' + window.devicePixelRatio)") && getWebChromeClient() != null) {
            String log = url.replaceAll("javascript:console.log\\('(.*)' \\+ .*", "$1")
                    + webView.getResources().getDisplayMetrics().density;
            getWebChromeClient().onConsoleMessage(new ConsoleMessage(log, "", 0, ConsoleMessage.MessageLevel.LOG));
        }
    }
}
