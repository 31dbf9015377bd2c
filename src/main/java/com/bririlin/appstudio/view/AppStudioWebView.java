/*
 * Displays a locally stored HTML page in a WebView, rewriting its markup before loading, and acts
 * as a two-way bridge between page script and the native app. Page script calls the
 * JavascriptHandler object registered as "javascriptHandler". Its handleNotification posts each
 * URL-like string to a Handler, where a prefix chain routes it to the AppStudioWebViewDelegate;
 * without a delegate, notifications are dropped. Widgets described as JSON between two marker
 * strings in the page source, and HTML5 replacement videos reported by script, become child views
 * tracked in interactiveViews, so scheduleInteractiveElements and finishInteractiveElements can
 * show and hide them. The device pixel ratio is read from a console message into a static
 * PageScaleHelper field shared by every instance.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PageScaleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * shouldOverrideUrlLoading casts getContext() to Activity when a link is followed while offline,
 * so views that can open external links need an Activity context.
 */
public class AppStudioWebView extends WebView implements AppStudioWebViewPage {

    /** The tag used for logging */
    private static final String TAG = AppStudioWebView.class.getSimpleName();
    /** The key we use to pass PR notifications through the handler. */
    private static final String NOTIFICATION_KEY = "NOTIFICATION";
    /** Used to parse the device pixel ratio from the console log. */
    private static final String RATIO_MESSAGE_PREFIX = "devicePixelRatio://";

    /**
     * Every routed notification goes to this delegate. While it is null, handleNotification
     * returns at once, so audio, navigation, state and feature messages all have no effect.
     */
    private AppStudioWebViewDelegate delegate;

    /** The current search term */
    private String searchTerm;
    // Magiq widget handling
    private static final String WIDGET_START_MARKER = "MAGIQ_WIDGETS_START";
    /**
     * The page text between this marker and WIDGET_START_MARKER is parsed as a JSON array of
     * widget descriptions. Both markers stay in the HTML given to the WebView.
     */
    private static final String WIDGET_END_MARKER = "MAGIQ_WIDGETS_END";
    /**
     * Holds the native views that receive appear and disappear calls. doLoadPage clears it
     * together with removeAllViews, so it only tracks views of the current page. Each HTML5 video
     * adds both its container and its video view.
     */
    private List<InteractiveView> interactiveViews = new ArrayList<InteractiveView>();
    /**
     * Keyed by the id from script, or by the raw JSON for bare video notifications. An entry is
     * only added when that key is non-null. playVideo and dismissPreviousHtml5Videos look videos
     * up here.
     */
    private HashMap<String, HTML5ReplacementVideoView> html5Videos = new HashMap<String, HTML5ReplacementVideoView>();
    private HashMap<String, HTML5ReplacementVideoViewContainer> html5VideoContainer = new HashMap<String, HTML5ReplacementVideoViewContainer>();
    /**
     * Its scalingFactor is passed to image, 360 and video views.
     * loadDataWithAndroidScriptExtensions treats -1 as "not yet computed".
     */
    private PageScaleHelper pageScaleHelper = new PageScaleHelper();
    /**
     * Written by page script through notifyAppCanScroll on the bridge thread, and read through
     * appCanScroll.
     */
    private boolean mAppCanScroll = true;

    // Whether or not this view is allowed to handle smart phone scaling. A browser view, for example, cannot.
    private boolean mShouldHandleScale = true;

    /**
     * Told the pixel ratio once, by notifyAndClearScaleListenerAndWebChromeClient, which clears
     * this field before the callback.
     */
    private WebViewScaleListener scaleListener;
    /**
     * onPageStarted sets this false and onPageFinished sets it true.
     * determineHardwareAccelerationState, scheduleInteractiveElements and highlightSearchTerm
     * retry every 100 ms until it is true.
     */
    private boolean isLoaded;
    /**
     * Inflated only by the (Context, boolean) constructor. doLoadPage or setProgress adds it as a
     * child, and onPageFinished removes it.
     */
    private ViewGroup progressOverlay;
    /**
     * Holds the directory containing the page file, not the file itself. Widget and video views
     * resolve their resources against it.
     */
    private String pagePath;
    /**
     * Only loadPage(Page, Issue, SQLiteDatabase) assigns this. The String overload leaves the
     * previous page in place.
     */
    private Page mPage;

    /**
     * Handler used to receive notifications from PR and process them.
     */
    private Handler javascriptHandlerCallback = new Handler() {

        // These prefixes are tested with startsWith in the order of handleNotification's chain, so
        // the first match wins. The two changePage values are compared with equals and must match
        // exactly.
        private static final String ARTICLE_BY_ID = "articleById://";
        private static final String BACK_TO_STORE = "internal://issues";
        private static final String AUDIO = "audio://";
        private static final String OPEN_IMAGE = "openImage://";
        private static final String GEO_LOCATION = "geolocation://";
        private static final String HTTP = "http://";
        private static final String HTTPS = "https://";
        private static final String INLINE_AUDIO = "inlineAudio://";
        private static final String LOCAL_RESOURCE = "localResource://";
        private static final String INLINE_VIDEO = "inlineVideo://";
        private static final String HTML5_VIDEO = "html5Video://";
        // Matches a bare JSON object whose first key is "x", which is handled as HTML5 video JSON
        // with no scheme in front.
        private static final String NO_PREFIX_HTML5_VIDEO = "{\"x\":";
        // The query key is part of the prefix, so the remainder is just the URL-encoded JSON.
        private static final String SHOPPING_LIST = "custom://shoppingList?json=";
        private static final String UA_TAG = "tag://";
        private static final String MAIL_TO = "mailto:";
        private static final String CHANGE_PAGE_NEXT = "changePage://next";
        private static final String CHANGE_PAGE_PREV = "changePage://previous";
        private static final String NAVIGATE_TO = "navigateTo://";
        private static final String GALLERY = "gallery://";
        private static final String VIDEO = "video://";
        private static final String SCREEN_SHOT = "screenshot://";
        private static final String SAVE_STATE = "savestate://";
        private static final String RESET_STATE = "resetstate://";
        private static final String FEATURES = "features://";


        /**
         * This method handles messages sent via the handler.
         */
        @Override
        public void handleMessage(Message msg) {
            // A Handler built with no arguments binds to the looper of the thread that constructed
            // this view. Notifications sent from the JavaScript bridge thread are therefore
            // processed on that thread.
            String notification = msg.getData().getString(NOTIFICATION_KEY);
            handleNotification(notification);
        }

        /**
         * This method handles notifications received from PR.
         */
        public void handleNotification(String url) {
            // The delegate sees every raw notification first, before any prefix routing, including
            // strings that match no branch.
            Log.v(TAG, "handleNotification: " + url);
            if (delegate != null) {
                delegate.receivedJavascriptNotification(url);
            } else {
              return;
            }
            if (url.startsWith(ARTICLE_BY_ID)) {
                delegate.hyperlink(AppStudioWebView.this,
                        url.substring(ARTICLE_BY_ID.length()));
            } else if (url.startsWith(AUDIO)) {
                String subUrl = url.substring(AUDIO.length());
                if (subUrl != null && subUrl.length() > 0) {
                    delegate.audio(AppStudioWebView.this,subUrl);
                } else {
					delegate.pauseAudio(AppStudioWebView.this);
				}
            } else if (url.startsWith(INLINE_AUDIO)) {
                String s = url.substring(INLINE_AUDIO.length());
                try {
                    // The remainder is percent-decoded as UTF-8. Java always supports UTF-8, so
                    // the catch only satisfies the checked exception.
                    s = URLDecoder.decode(s, "UTF-8");
                    handleInlineAudioPath(s);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException" + e);
                }
            } else if (url.startsWith(OPEN_IMAGE)) {
                delegate.openImage(AppStudioWebView.this,
                        url.substring(OPEN_IMAGE.length()));
            } else if (url.startsWith(GEO_LOCATION)) {
                handleGeoLocationNotification(url);
            } else if (url.startsWith(MAIL_TO)) {
                delegate.handleMailTo(url);
            } else if (url.startsWith(HTTP) || url.startsWith(HTTPS)) {
                delegate.handleWebLink(url);
            } else if (url.startsWith(LOCAL_RESOURCE)) {
                delegate.localResource(AppStudioWebView.this,
                        url.substring(LOCAL_RESOURCE.length()));
            } else if (url.startsWith(INLINE_VIDEO)) {
              String newUrl = url.substring(INLINE_VIDEO.length());
                if (newUrl != null && !"".equals(newUrl)) {
                   try {
                     newUrl = URLDecoder.decode(newUrl, "UTF-8");
                     delegate.handInlineVideo(newUrl);
                   } catch (UnsupportedEncodingException e) {
                     Log.e(TAG, "UnsupportedEncodingException" + e);
                   }
                }
            } else if (url.startsWith(HTML5_VIDEO)) {
                String videoJson = url.substring(HTML5_VIDEO.length());
                processHtml5Video(videoJson);
            } else if (url.startsWith(NO_PREFIX_HTML5_VIDEO)) {
                // Here the whole string is the video JSON, because no scheme prefix has to be
                // removed.
                processHtml5Video(url);
            } else if (url.startsWith(SHOPPING_LIST)) {
                try {
                    String json = URLDecoder.decode(url.substring(SHOPPING_LIST.length()), "UTF-8");
                    // On decode failure the delegate is not called at all, unlike navigateTo,
                    // which falls back to the raw text.
                    delegate.handleShoppingList(json);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException" + e);
                }
            } else if (url.startsWith(UA_TAG)) {
                delegate.handleTags(url.substring(UA_TAG.length()));
            } else if (url.equals(CHANGE_PAGE_NEXT)) {
                delegate.nextPage();
            } else if (url.equals(CHANGE_PAGE_PREV)) {
                delegate.previousPage();
            } else if (url.startsWith(NAVIGATE_TO)) {
                String json = url.substring(NAVIGATE_TO.length());
                try {
                    json = URLDecoder.decode(json, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Just use the original value if decoding has an issue
                    Log.w(TAG, "Failed to decode navigateTo json." + json, e);
                }
                // Called even when decoding failed, in which case the still-encoded text is
                // passed.
                delegate.navigateTo(json);
            } else if (url.startsWith(SAVE_STATE)) {
                String json = url.substring(SAVE_STATE.length());
                // State is only stored when a Page was loaded through loadPage(Page, ...);
                // otherwise the notification is dropped.
                if (mPage != null) {
                    try {
                        json = URLDecoder.decode(json, "UTF-8");
                        mPage.saveState(json);
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "Failed to decode state json." + json, e);
                    }
                }
            } else if (url.startsWith(RESET_STATE)) {
                // Clears the stored state and reloads the page file from disk.
                resetPageState();
            } else if (url.startsWith(GALLERY)) {
                delegate.imageSlideShow(url.substring(GALLERY.length()));
            } else if (url.startsWith(BACK_TO_STORE)) {
                delegate.backToStorePage();
            } else if (url.startsWith(VIDEO)) {
                try {
                    delegate.handInlineVideo(URLDecoder.decode(url.substring(VIDEO.length()), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "UnsupportedEncodingException ", e);
                }
            } else if (url.startsWith(FEATURES)) {
                String json = url.substring(FEATURES.length());
                try {
                    json = URLDecoder.decode(json, "UTF-8");
                    handleFeatures(json);
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "Failed to decode features json." + json, e);
                }
            } else if (url.startsWith(SCREEN_SHOT)) {
                // Any text after the prefix is ignored.
                delegate.takeScreenShot();
            }

        }

        // Decides the hardware acceleration flag and always reports it to the delegate, false by
        // default. For example, {"android_ha":true} gives true, while {} or {"android_ha":false}
        // gives false. For "none", the issue's last-modified time in milliseconds must be strictly
        // later than Constants.HA_WIDGET_RELEASE_DATE. Broken JSON, or a top-level value that is
        // not an object (which throws ClassCastException on the cast), is caught as a Throwable
        // and leaves the result false.
        public void handleFeatures(String json) {
          Boolean hardwareAcceleration = false;
          try {
            if (!"none".equals(json)) {
              JSONTokener tokener = new JSONTokener(json);
              JSONObject root = (JSONObject) tokener.nextValue();
              if (root.has("android_ha")) {
                hardwareAcceleration = root.getBoolean("android_ha");
              }
            } else {
              // Without a feature description, decide by the issue's last modified date.
              Issue issue = mPage.getIssue();
              // Refreshes the issue from the readable database before its last-modified date is
              // read.
              issue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
              Date lastModified = issue.getLastModified();
              if (lastModified != null) {
                if (lastModified.getTime() > Constants.HA_WIDGET_RELEASE_DATE) {
                  // Issue is newer than the hardware accelerated widget release date
                  hardwareAcceleration = true;
                }
              }
            }
          } catch (Throwable t) {
            // Don't fail on exception; keep the current value if the json is broken.
            Log.w(TAG, "Failed to decode page feature json: " + json, t);
          }

          // Reached on every path, including after a caught exception, so the delegate gets
          // exactly one answer per features notification.
          delegate.setHardwareAccelerationState(hardwareAcceleration);
        }

        // Clears the saved state first, then recomputes the page path and reloads it with
        // reLoadPage, which also re-runs scheduleInteractiveElements. If the path lookup or the
        // load fails, the failure is logged and the current page stays displayed.
        public void resetPageState() {
            if (mPage != null) {
               mPage.saveState(null);
                try {
                    String pagePath = mPage.getPagePath(getContext(),
                            AppStudioCore.getInstance().getReadableDatabase(), mPage
                                    .getIssue());
                    reLoadPage(pagePath);
                } catch (DatabaseException e) {
                    Log.w(TAG, "DatabaseException ", e);
                } catch (Exception e) {
                    Log.w(TAG, "Exception ", e);
                }
            }
        }

        // Posted to this view's message queue, because it creates and adds views. A replacement
        // whose configured width or height is 0 cannot be placed, so the unresolved source is
        // handed to the delegate as an inline video instead. Otherwise the view is attached, keyed
        // by the JSON string itself, and started straight away.
        private void processHtml5Video(final String json) {
            post(new Runnable() {
                @Override
                public void run() {
                    HTML5ReplacementVideoView videoView = new HTML5ReplacementVideoView(getContext(), json, pageScaleHelper.scalingFactor, pagePath);
                    if (videoView.getConfiguredWidth() == 0
                            || videoView.getConfiguredHeight() == 0) {
                        String unresolvedSource = videoView.getUnresolvedSrc();
                        delegate.handInlineVideo(unresolvedSource);
                    } else {
                        handleHtml5Video(videoView, json);
                        videoView.notifyPlay();
                    }
                }
            });
        }

        /**
         * Passes an inline audio path to the delegate.
         */
        private void handleInlineAudioPath(final String data) {
         delegate.inlineAudio(data);
        }

        /**
         * Parses a geo location notification and passes the point to the delegate.
         */
        private void handleGeoLocationNotification(String url) {
            String geoPoint = null;
            int questionMarkIndex = url.indexOf("?");
            if (questionMarkIndex != -1) {
                String query = url.substring(questionMarkIndex + 1);
                String[] parts = query.split("&");
                Map<String, String> params = new HashMap<String, String>();
                for (String param : parts) {
                    // "a=b=c" splits into three parts and "a" into one, so both are skipped.
                    String[] nvp = param.split("=");
                    // Only keep proper name/value pairs
                    if (nvp.length == 2) {
                        params.put(nvp[0], nvp[1]);
                    }
                }
                String latStr = params.get("lat");
                String lonStr = params.get("lon");
                if (latStr != null && lonStr != null) {
                    // A lat of 51.281251 maps to a fixed default point
                    if ("51.281251".equals(latStr)) {
                        geoPoint = "51.281251 -1.069483";
                    } else {
                        // Otherwise just write the values out with a space
                        // between them
                        float latitude = Float.parseFloat(latStr);
                        float longitude = Float.parseFloat(lonStr);
                        geoPoint = latitude + " " + longitude;
                    }
                }
            }
            // Notify the delegate if we have a point
            if (geoPoint != null) {
                delegate.geoLocation(AppStudioWebView.this, geoPoint);
            } else {
                Log.w(TAG, "Failed to parse a GeoPoint from url: " + url);
            }
        }
    };

    /**
     * Handler that receives notifications from PR.
     */
    public class JavascriptHandler {
        /**
         * setValue stores a boolean sent from script and sets called to true. getValue hands the
         * stored value back to script.
         */
        public boolean value;
        public boolean called = false;

        @JavascriptInterface
        public void setValue(boolean value) {
            this.called = true;
            this.value = value;
        }

        @JavascriptInterface
        public boolean getValue() {
            return value;
        }

        /**
         * Method called from PageRenderer to tell the app whether it can scroll or not.
         */
        @JavascriptInterface
        public void notifyAppCanScroll(boolean canScroll) {
            // Runs on the bridge thread. appCanScroll later returns the last value script sent.
            mAppCanScroll = canScroll;
        }

        /**
         * Method used by PR to notify the app of notifications.
         */
        @JavascriptInterface
        public void handleNotification(String url) {
            // Wraps the string in a Bundle under NOTIFICATION_KEY. This moves routing off the
            // bridge thread onto the Handler's thread, where views and the delegate can be
            // touched.
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString(NOTIFICATION_KEY, url);
            message.setData(data);
            javascriptHandlerCallback.sendMessage(message);
        }

        @JavascriptInterface
        public void videoDefinition(final String json, final String videoId, final String x, final String y) {
          // Coordinates are parsed leniently: null or non-integer text becomes 0.
          final int finalX = getInteger(x, 0);
          final int finalY = getInteger(y, 0);

          // View creation must happen on the UI thread, hence the post. The view is registered
          // under videoId and only told it will appear; playVideo later finds it by that id to
          // start playback.
          post(new Runnable() {

                @Override
                public void run() {
                  try {
                    HTML5ReplacementVideoView videoView = new HTML5ReplacementVideoView(getContext(), json,    finalX, finalY, pageScaleHelper.scalingFactor, pagePath);
                    handleHtml5Video(videoView, videoId);
                    videoView.notifyWillAppear();
                  } catch (Exception e) {
                    Log.e(TAG, "Failed to create video view", e);
                  }
                }
            });
        }

        /**
         * For example, "12" gives 12, "12.5" gives the default with a logged warning, and null
         * gives the default silently.
         */
        private int getInteger(String value, int defaultValue) {
          int result = defaultValue;
          if (value != null) {
            try {
              result = Integer.parseInt(value);
            } catch (Exception e) {
              Log.w(TAG, "Failed to parse int - " + e.getMessage());
            }
          }
          return result;
        }

        /**
         * Starts a video previously registered by videoDefinition. The container's layout params
         * are refreshed from the video view after setBounds. An unknown id starts nothing, but
         * every other registered video is still told to disappear.
         */
        @JavascriptInterface
        public void playVideo(final String videoId, String x, String y, String width, String height) {
          final int finalX = getInteger(x, 0);
          final int finalY = getInteger(y, 0);
          final int finalW = getInteger(width, 0);
          final int finalH = getInteger(height, 0);

          post(new Runnable() {
            @Override
            public void run() {
              try {
                final HTML5ReplacementVideoView videoView = html5Videos.get(videoId);
                final HTML5ReplacementVideoViewContainer container = html5VideoContainer.get(videoId);

                if (videoView != null && container != null) {
                  videoView.setBounds(finalX, finalY, finalW, finalH);
                  container.setLayoutParams(videoView.getContainerLayoutParams());
                  videoView.notifyPlay();
                  container.notifyWillAppear();
                }

                dismissPreviousHtml5Videos(videoId);
              } catch (Exception e) {
                Log.w(TAG, "Failed to start video", e);
              }
            }
          });
        }

        @JavascriptInterface
        public String getPageState() {
            // Returns the saved state, or "" when none is stored. Page script pulls it through
            // loadPageState, which scheduleInteractiveElements triggers.
            String data = mPage.stateData;
            if (data == null) {
                data = "";
            }
            return data;
        }

  }

    private JavascriptHandler javascriptHandler = new JavascriptHandler();

    // Public constructors
    public AppStudioWebView(Context context, AttributeSet attrs) {
        // This constructor only calls super. It does not add the bridge interface, the
        // WebViewClient, the ratio WebChromeClient or the progress overlay, which are set up only
        // by the (Context, boolean) constructor.
        super(context, attrs);
    }

    /**
     * When noScale is set, content scaling is disabled, e.g. for use with
     * a browser.
     */
    public AppStudioWebView(final Context context, boolean noScale) {
      super(context);
      // With noScale true, content scaling is skipped in loadDataWithAndroidScriptExtensions, and
      // no ratio-reading WebChromeClient is installed.
      mShouldHandleScale = !noScale;

        // The javascript interface will allow us to receive notifications from
        // PR.
        addJavascriptInterface(javascriptHandler,"javascriptHandler");
        // Turn off the over scroll bounce effect.
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Override default webview client which will open links in an external
        // browser.
        setWebViewClient(new WebViewClient() {

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // Remove the progress bar
                removeView(progressOverlay);
                // Marks the page loaded, which lets the pending 100 ms retry loops proceed.
                isLoaded = true;
            }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    // Reset on each new load, so retry loops wait for the new page rather than
                    // acting on the previous one.
                    isLoaded = false;
                }

            /**
             * These are the URL patterns we wish to allow to to be loaded
             * directly in the webview. Other types will be opened in an
             * external browser.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL; false lets it load in
                // place. A null URL is blocked. mailto goes to the delegate. "file:" URLs and
                // relative links with no "://", such as "page2.html", load in place. Other URLs
                // show a dialog when offline, or go to an external ACTION_VIEW activity. If no
                // activity accepts the link, the URL loads in this view with the bridge removed.
                // The lowercase copy is used only for tests; the original URL is passed on.
                boolean result;
                if (url == null) {
                    result = true;
                } else {
                    String lowerCaseUrl = url.toLowerCase();
                    if (lowerCaseUrl.startsWith("mailto:")) {
                        // Handle mail to
                        delegate.handleMailTo(url);
                        result = true;
                    } else if (lowerCaseUrl.startsWith("file:") || (!lowerCaseUrl.contains("://"))) {
                        result = false;
                    } else {
                        if (!AppStudioCore.getInstance().isConnected()) {
                            // notify user of no network to app is not shown a
                            // default "web page failed to load" screen.
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A dialog cannot be shown for an Activity that is finishing,
                                    // because its window is going away.
                                    if (!((Activity) getContext()).isFinishing()) {
                                        showOfflineNotification();
                                    }
                                }
                            });
                            result = true; // Absorb the click
                        } else {
                            // Open the link in an external activity if one is available
                            result = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Tagging the intent with this package lets a browser reuse one window
                            // for links coming from this app.
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                            try {
                                getContext().startActivity(intent);
                                result = true;
                            } catch (ActivityNotFoundException e) {
                                // Fall back to loading the url in the web view, without the app's bridge
                                removeJavascriptInterface("javascriptHandler");
                            }
                        }
                    }
                }
                return result;
            }
        });

        // Read the device pixel ratio from the console log.
        if (!noScale && PageScaleHelper.devicePixelRatio == -1f) {
            setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    String message = consoleMessage.message();
                    // Another instance may already have filled the shared static ratio. This
                    // client then just notifies its own listener and swaps itself out.
                    if (PageScaleHelper.devicePixelRatio == -1f) {
                        if (message.startsWith(RATIO_MESSAGE_PREFIX)) {
                            String widthStr = message.substring(RATIO_MESSAGE_PREFIX.length());
                            try {
                                // Parse the ratio if we can
                                PageScaleHelper.devicePixelRatio = Float.parseFloat(widthStr);
                                notifyAndClearScaleListenerAndWebChromeClient();
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Failed to parse page width", e);
                            }
                        }
                    } else {
                        notifyAndClearScaleListenerAndWebChromeClient();
                    }
                    // Returning true marks each message as handled, so none are logged by the
                    // default WebChromeClient behaviour while this client is installed.
                    return true;
                }
            });
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this view as the root gives the overlay its layout params. Passing false keeps
        // it detached until added.
        progressOverlay = (ViewGroup) inflater.inflate(R.layout.progress_overlay,this,false);
    }

    public boolean isLoaded() { return isLoaded;}

    public AppStudioWebView(Context context) {
        // Keeps scaling and pixel ratio detection enabled.
        this(context, false);
    }

    @Override
    public AppStudioWebView getWebView() {
        return this;
    }

    /**
     * With no listener set, nothing changes and the ratio client stays installed. The listener is
     * copied and the field cleared before the callback. The listener is told only once, and a
     * listener set during the callback is not wiped.
     */
    private void notifyAndClearScaleListenerAndWebChromeClient() {
        if (scaleListener != null) {
            WebViewScaleListener listener = scaleListener;

            // Repair the console log
            scaleListener = null;
	    // Leave logging in place for debug builds.
            setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // The replacement client still marks every message handled, and only logs when
                    // the debug constant is on.
                    if (Constants.ENABLE_WEBVIEW_DEBUG) {
                        // Log the message for debugging purposes
                        Log.d(TAG, consoleMessage.messageLevel().name() + ":" + consoleMessage.lineNumber() + ":" + consoleMessage.message());
                    }
                    return true;
                }
            });

            // Notify of the pixel ratio
            listener.scaleDetermined(PageScaleHelper.devicePixelRatio);
        }
    }

    /**
     * Shows an alert to indicate no network connection
     */
    public void showOfflineNotification() {
        // The dialog is built on getContext(), so this view must live in an Activity for it to
        // show.
        AlertDialog.Builder message = new AlertDialog.Builder(getContext())
                .setMessage(R.string.no_network_details).setPositiveButton(
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        message.show();
    }

    public boolean appCanScroll() {
        return mAppCanScroll;
    }

    public float getDevicePixelRatio() {
        return PageScaleHelper.devicePixelRatio;
    }

    public void setWebViewScaleListener(WebViewScaleListener listener) {
        this.scaleListener = listener;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs only while the shared ratio is unknown. Only the second script's message is parsed;
        // the width line is just logged output.
        if (PageScaleHelper.devicePixelRatio == -1) {
            loadUrl("javascript:console.log('DEVICE WIDTH: ' + window.innerWidth)");
            loadUrl("javascript:console.log('"+ RATIO_MESSAGE_PREFIX + "' + window.devicePixelRatio)");
        }
    }

    /**
     * Returns the former parent, or null if the view was not attached, so a caller can re-add it
     * elsewhere.
     */
    public ViewGroup removeFromParent() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        return parent;
    }

    public void loadPage(Page page, Issue currentIssue, SQLiteDatabase db) throws Exception {
        // Assigned before loading, so saveState, resetPageState and getPageState act on the new
        // page.
        mPage = page;
        Context context = getContext();
        String pagePath = page.getPagePath(context, db, currentIssue);
        doLoadPage(pagePath);
    }

    /**
     * Leaves mPage unchanged, so state handling still refers to whichever Page was loaded last, if
     * any.
     */
    public void loadPage(String pagePath) throws Exception {
        doLoadPage(pagePath);
    }

    /**
     * Adds the overlay only if this view is not already its parent, so repeated calls do not add
     * it twice.
     */
    public void setProgress() {
        // Add the progress bar
        if (progressOverlay.getParent() != this) {
            addView(progressOverlay);
        }
    }

    /**
     * removeAllViews drops widget views, video views and the overlay from any previous page, and
     * interactiveViews is cleared to match. The overlay is then re-added until onPageFinished
     * removes it. Any read, widget JSON or URL failure propagates to the caller.
     */
    private void doLoadPage(String pagePath) throws Exception {
        // First remove all views in case they are coming across from another
        // activation
        removeAllViews();
        // Clear out old widgets
        interactiveViews.clear();
        // Add the progress bar
        addView(progressOverlay);

        // Construct the base URL
        File pageFile = new File(pagePath);
        // The page file is fully read and rewritten before loading. The widget JSON is then
        // extracted from the rewritten text.
        String data = loadDataWithAndroidScriptExtensions(pageFile);
        String widgetJsonStr = parseWidgetString(data);
        // Loading the HTML by itself did not work as the images were not
        // showing up, need to pass a base URL in
        File parentFile = pageFile.getParentFile();
        // For example, "/data/issue/page1.html" yields "/data/issue".
        this.pagePath = parentFile.getAbsolutePath();
        // For a directory that exists, toURI ends the URI with a slash, so relative src values in
        // the page resolve inside that directory.
        URL baseUrl = parentFile.toURI().toURL();
        // Load the html source into the web view, with the bridge a remote page may have dropped
        addJavascriptInterface(javascriptHandler,"javascriptHandler");
        // loadDataWithBaseURL returns before rendering, so the widgets below are added while the
        // page is still loading.
        this.loadDataWithBaseURL(baseUrl.toExternalForm(), data, "text/html", "utf-8",null);
        // Scroll back to top
        this.scrollTo(0,0);
        if (widgetJsonStr != null) {
            addWidgets(widgetJsonStr);
        }

    }

    /**
     * Reload html page content and reinitialise any views and properly apply
     * any javascript
     */
    private void reLoadPage(String pagePath) throws Exception {
        // The delay gives the reload time to start before scheduleInteractiveElements begins
        // polling isLoaded.
        doLoadPage(pagePath);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleInteractiveElements();
            }
        },100);
    }

    public void determineHardwareAccelerationState(final Handler accelerationHandler) {
      if (isLoaded) {
        loadUrl("javascript:getPrFeatures()");
      } else {
        accelerationHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            determineHardwareAccelerationState(accelerationHandler);
          }
        }, 100);
      }
    }


    /**
     * Once loaded, it tells the page its network status, calls the on-screen hooks, shows native
     * widgets, focuses the body, and finally asks script to pull any saved state. Until then it
     * retries every 100 ms with no limit.
     */
    public void scheduleInteractiveElements() {
        // Only schedule interactive elements once the page is loaded
        if (isLoaded) {
            boolean isConnected = AppStudioCore.getInstance().isConnected();
            // The boolean concatenates as a JavaScript literal, giving for example
            // "javascript:isOnline(true)".
            String connectedScript = "javascript:isOnline(" + isConnected + ")";
            loadUrl(connectedScript);
            loadUrl("javascript:onScreen()");

            // Notify the JavaScript that polling is required for showing animations on scroll
            loadUrl("javascript:beginPollingScrollState()");

            // Show active widgets
            for (InteractiveView view : interactiveViews) {
                // Do not schedule Html 5 videos, as we scheduled them manually
                // before.
                if (!(view instanceof HTML5ReplacementVideoViewContainer)) {
                    // Containers are skipped because playVideo and onAutoPlay decide when they
                    // appear. The HTML5 video views themselves are still notified here.
                    view.notifyWillAppear();
                }
            }
            // Give focus to scrollable content
            loadUrl("javascript:document.body.focus()");

            // If we have any documents preventing JS clicks, remove them
            loadUrl("javascript:removeDocumentJigger()");

            // Load the page state if any
            if (mPage.stateData != null) {
                // The state text is not embedded in the URL; script fetches it through the bridge
                // method getPageState.
                loadUrl("javascript:loadPageState(window.javascriptHandler.getPageState())");
            }
        } else {
            // Schedule a callback in a short time and hope the page has loaded
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleInteractiveElements();
                }
            }, 100);
        }
    }

    public void finishInteractiveElements() {
        // Notify the JavaScript files that polling is no longer required
        // for showing animations on scroll
        loadUrl("javascript:stopPollingScrollState()");
        // Unlike scheduleInteractiveElements, every tracked view is told it will disappear, HTML5
        // containers included.
        loadUrl("javascript:offScreen()");
        // Hide active widgets
        for (InteractiveView view : interactiveViews) {
            view.notifyWillDisappear();
        }

        // Cancel the search, if any
        if (searchTerm != null) {
            // JSONObject.quote gives a quoted, escaped JavaScript string literal; for example, a"b
            // becomes "a\"b". searchTerm stays set afterwards.
            loadUrl("javascript:unhighlightAll(" + JSONObject.quote(searchTerm) + ")");
        }
    }

    /**
     * Highlight a string term on the page
     */
    public void highlightSearchTerm(final String searchTerm) {
        // Remember the search term
        this.searchTerm = searchTerm;
        // Only schedule interactive elements once the page is loaded
        if (isLoaded) {
            // Delay the highlight slightly
            postDelayed(new Runnable() {
                public void run() {
                    // Uses the term captured when this call was made, while the field keeps the
                    // latest term.
                    loadUrl("javascript:highlightAll(" + JSONObject.quote(searchTerm) + ")");
                }
            }, 500);
        } else {
            // Schedule a callback in a short time and hope the page has loaded
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retries every 100 ms until loaded, writing the field again on each attempt.
                    highlightSearchTerm(searchTerm);
                }
            }, 100);
        }
    }

    /**
     * The top-level value must be a JSON array, or the cast throws ClassCastException. Each
     * element must be an object, or getJSONObject throws JSONException.
     */
    private void addWidgets(String jsonString) throws JSONException {
        JSONTokener jsonTokener = new JSONTokener(jsonString);
        JSONArray widgetArray = (JSONArray) jsonTokener.nextValue();
        for (int i = 0; i < widgetArray.length(); ++i) {
            JSONObject object = widgetArray.getJSONObject(i);
            addWidget(object);
        }
    }

    /**
     * Add a Magiq.js widget based upon it's attributes.
     */
    private void addWidget(JSONObject jsonObject) throws JSONException {
        // getString throws when "type" is missing, so type is never null past this line. Unknown
        // types are skipped silently.
        String type = jsonObject.getString("type");
        if (type != null) {
            if (type.equals("video")) {
                addVideoWidget(jsonObject);
            } else if (type.equals("image-widget")) {
                addImageWidget(jsonObject);
            } else if (type.equals("image360")) {
                addThreeSixty(jsonObject);
            }
        }
    }

    /**
     * Add a video widget.
     */
    private void addVideoWidget(JSONObject jsonObject) throws JSONException {
        Log.i(TAG, "Found Video Widget");
        // Create the view
        WidgetInlineVideoView videoView = new WidgetInlineVideoView(getContext(),jsonObject, pagePath);
        // Add the view and set it's layout params
        addView(videoView, videoView.getLayoutParams());
        // The video view is tracked for appear and disappear calls. The poster is added only when
        // the video does not autoplay, and the poster is never tracked.
        interactiveViews.add(videoView);
        if (!videoView.autoplay()) {
            // Create and place the image view
            WidgetImageView poster = videoView.getPosterImageView();
            if (poster != null) {
                addView(poster, poster.getLayoutParams());
            }
        }
    }

    /**
     * Add an image widget.
     */
    private void addImageWidget(JSONObject jsonObject) throws JSONException {
        // Create and place the image view
        WidgetImageView imageView = new WidgetImageView(getContext(),
                jsonObject, pagePath, pageScaleHelper.scalingFactor);
        // Image widgets are not added to interactiveViews, so they get no appear or disappear
        // calls.
        addView(imageView, imageView.getLayoutParams());
    }

    private void addThreeSixty(JSONObject jsonObject) throws JSONException {
        Widget360ImageView three60 = new Widget360ImageView(getContext(), jsonObject, pagePath, 1, true, pageScaleHelper.scalingFactor);
        // Added without layout params, unlike the other widgets, and tracked for appear and
        // disappear calls.
        addView(three60);
        interactiveViews.add(three60);
    }

    /**
     * Extract the widget JSON string found between the widget markers.
     */
    private String parseWidgetString(String source) {
        // For example, "MAGIQ_WIDGETS_START [ {...} ] MAGIQ_WIDGETS_END" yields "[ {...} ]". With
        // no start marker the result is null and no widgets are added. The end marker is only
        // searched after the start marker.
        String result = null;
        int widgetStart = source.indexOf(WIDGET_START_MARKER);
        if (widgetStart != -1) {
            widgetStart += WIDGET_START_MARKER.length();
            int widgetEnd = source.indexOf(WIDGET_END_MARKER, widgetStart);
            result = source.substring(widgetStart, widgetEnd).trim();
        }
        return result;
    }

    /**
     * Load data and inject Android specific JavaScript files
     */
    private String loadDataWithAndroidScriptExtensions(File pageFile)
            throws Exception {
        StringBuilder builder = new StringBuilder();
        // Open a reader onto the file containing the HTML content
        FileReader fr = new FileReader(pageFile);
        BufferedReader br = new BufferedReader(fr);
        String line;
        // Read in the whole file
        while ((line = br.readLine()) != null) {
            // Line breaks are normalised to '\n', and a final '\n' is always appended.
            builder.append(line).append('\n');
        }
        // The injected scripts are located in this folder
        String path = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator
                + getContext().getString(R.string.js_folder) + File.separator;
        // String.replace rewrites every literal "</body>". A page without that exact lowercase tag
        // gets no injected scripts, so PR.notifyApp never reaches handleNotification.
        String html = builder.toString();
        // Inject common CSS and scripts within the file
        html = html.replace(
                "</body>",
                "<style type=\"text/css\">  * { -webkit-tap-highlight-color: rgba(0,0,0,0); }  .gone { visibility: hidden; }</style>"
                        + "<script type='text/javascript' src='"
                        + path
                        + "poll_can_scroll.js'></script>"
                        + "<script type='text/javascript' src='"
                        + path
                        + "play_video.js'></script>"
                        + "<script type='text/javascript'>"
                        + "    PR.notifyApp = function(str) {"
                        + "        window.javascriptHandler.handleNotification(str);"
                        + "    }"
                        + "</script></body>");

        // Perform any app re-styles that are required
        html = AppStudioCore.getInstance().appSpecificPageMunge(pageFile, html);

        // Handle content scaling, but only if requested and not flagged to turn it off
        if (mShouldHandleScale) {
            // On smartphones with content scaling on, the HTML is rewritten for the measured
            // width, which is 0 before the view's first measure. Otherwise the helper runs once,
            // while scalingFactor is still -1, only to compute a factor for child views, and its
            // returned HTML is discarded.
            if (Constants.ENABLE_CONTENT_SCALING && AppStudioCore.getInstance().isSmartPhone()) {
                html = pageScaleHelper.handleContentScaling(getContext(), html, getMeasuredWidth(), PageOrientation.getPageOrientation(this));
            } else if (pageScaleHelper.scalingFactor == -1) {
                // Just find out the pixel ratio to pass to child web views
                pageScaleHelper.handleContentScaling(getContext(), html, getMeasuredWidth(), PageOrientation.getPageOrientation(this), false);
            }
        }
        return html;
    }

    public void setDelegate(AppStudioWebViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Every registered video except the active one is told it will disappear. A null activeVideoId
     * matches no key, so all are notified.
     */
    public void dismissPreviousHtml5Videos(String activeVideoId) {
        for (Map.Entry<String, HTML5ReplacementVideoView> entry : html5Videos
                .entrySet()) {
            String key = entry.getKey();
            HTML5ReplacementVideoView value = entry.getValue();

            if (!key.equals(activeVideoId)) {
                value.notifyWillDisappear();
            }
        }
    }

    /**
     * Implemented by callers that need the pixel ratio once it is read from the console.
     */
    public interface WebViewScaleListener {
        public void scaleDetermined(float pixelRatio);
    }

    /**
     * Wraps the video view in a transparent container, adds the container with the video's
     * container params, and tracks both. Only non-null ids are registered for playVideo. The
     * completion and autoplay callbacks hide or show the container, and start events forward the
     * video URL to the delegate. The method ends by telling every other video to disappear.
     */
    private void handleHtml5Video(HTML5ReplacementVideoView videoView,
            String videoId) {
        final HTML5ReplacementVideoViewContainer container = new HTML5ReplacementVideoViewContainer(
                getContext());
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(videoView, videoView.getVideoViewLayoutParams());
        addView(container, videoView.getContainerLayoutParams());
        interactiveViews.add(container);
        interactiveViews.add(videoView);

        if(delegate != null) {
          // The issue comes from the delegate when one is set; otherwise none is given to the
          // video view.
          videoView.setIssue(delegate.getIssue());
        }

        if (videoId != null) {
            html5Videos.put(videoId, videoView);
            html5VideoContainer.put(videoId, container);
        }

        videoView.setOnVideoCompletionListener(new HTML5ReplacementVideoView.OnHTML5ReplacementVideoListener() {

            @Override
            public void onVideoCompletion() {
                container.notifyWillDisappear();
            }

            @Override
            public void onAutoPlay() {
                container.notifyWillAppear();
            }

            @Override
            public void onVideoStart(String videoUrl) {
                // Passes the URL the replacement view started playing.
                delegate.html5ReplacementVideo(videoUrl);
            }
        });

        dismissPreviousHtml5Videos(videoId);
    }

    /**
     * Implemented by the host screen. Notification callbacks are invoked on the Handler's thread,
     * after receivedJavascriptNotification has seen the raw string.
     */
    public interface AppStudioWebViewDelegate {

        public void imageSlideShow(String jsonString);

        public void hyperlink(AppStudioWebView webView, String articleId);

        public void audio(AppStudioWebView webView, String url);

        public void openImage(AppStudioWebView webView, String url);

        public void localResource(AppStudioWebView webView, String resource);

        public void html5ReplacementVideo(String videoUrl);

        public void backToStorePage();

        public void inlineAudio(final String data);

        public void pauseAudio(AppStudioWebView webview);

        public String getArticleId();

        public void handleWebLink(String url);

        public void handInlineVideo(String url);

        public void geoLocation(AppStudioWebView webView, String geoPoint);

        public void handleMailTo(String url);

        public void handleShoppingList(String json);

        public void handleTags(String tags);

        public void nextPage();

        public void previousPage();

        public void navigateTo(String json);

        public void receivedJavascriptNotification(String url);

        public Issue getIssue();

        public void takeScreenShot();

        /**
         * handleFeatures calls this once per features notification, with false unless the JSON or
         * the issue date says otherwise.
         */
        public void setHardwareAccelerationState(boolean state);
    }
}
