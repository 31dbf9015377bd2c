/*
 * Acts as the app-wide singleton that lazily creates and holds shared managers, database helpers,
 * the analytics tracker and the billing and subscription objects, and passes Context calls through
 * to AppStudioCoreApplication.sInstance. The constructor registers the single instance, and
 * getInstance falls back to asking the application for it. initializeApplication runs a one-time
 * startup sequence: install manager, tracker, static context, config-update receiver, JavaScript
 * assets, user agent, bookmark upgrade and launch tracking. A config-update broadcast flows
 * through the receiver into autoDownloadIssue and then requestInstall, which posts an event on the
 * EventCentre. Opening pages first asks PageProperties whether to accelerate, and only then builds
 * the page-view intent.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.activities.BookmarkManager;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.PublicationManagerActivity;
import com.bririlin.appstudio.activities.SimpleSettingsActivity;
import com.bririlin.appstudio.activities.SplashActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.AppStudioDatabaseHelper;
import com.bririlin.appstudio.db.AppStudioMarketHistoryDatabaseHelper;
import com.bririlin.appstudio.db.AppStudioSearchHelper;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.event.EventCentre;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.tracking.AppStudioGAHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.AppStudioGATrackerV3;
import com.bririlin.appstudio.util.AppStudioBuild;
import com.bririlin.appstudio.util.AppStudioUserItemTitleProvider;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.MultiPubConfigManager;
import com.bririlin.appstudio.util.UpgradeBookmarkTask;
import com.bririlin.appstudio.util.UserItemTitleProvider;
import com.bririlin.appstudio.util.subscription.DovetailSubscription;
import com.bririlin.appstudio.util.subscription.SelveVioSubscription;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Only one instance may exist, because the constructor throws if one is already registered. Public
 * hook methods such as getIssueManagerActivityClass, getMediaPlayer and appSpecificPageMunge
 * return defaults that subclasses can override.
 */
public class AppStudioCore {

    private static final String TAG = AppStudioCore.class.getSimpleName();

    /**
     * Each instance owns its EventCentre; the static getEventCentre reaches it through
     * getInstance, and requestInstall posts install requests on it.
     */
    protected EventCentre mEventCentre = new EventCentre();

    /**
     * Set only as the last step of initializeApplication, so if an earlier step throws, the flag
     * stays false and the next call repeats the whole sequence.
     */
    protected boolean isAppInitialized = false;

    protected ApplicationConfigManager mApplicationConfigManager;
    protected ImageDownloader imageDownloader;
    protected InstallManager mInstallManager;
    protected FileCacheManager fileCacheManager;

    /**
     * Held weakly so the singleton does not keep a view, and its activity, reachable after the
     * view is discarded.
     */
    protected WeakReference<View> mediaControllerAnchor;
    /**
     * Static and assigned only inside initializeApplication, so getAppContext returns null until
     * that has run.
     */
    protected static Context appContext;

    /**
     * The config-update receiver compares this int extra with the instance's hashCode, so only
     * broadcasts tagged for this instance trigger an auto-download.
     */
    public static final String EXTRA_KEY_INSTANCE_HASH = "APPSTUDIO_INSTANCE_HASH";
    /**
     * Static cache filled by the first getUserAgent call and reused afterwards, including by any
     * later instance.
     */
    private static String userAgent;

    /**
     * Thread count for the fixed pool that getIssueImageExecutor creates, so at most five issue
     * images download at the same time.
     */
    protected static final int MAX_ISSUE_IMAGE_DOWNLOAD_THREADS = 5;
    protected Executor issueImageExecutor;

    protected HistoryManager historyManager;
    protected BillingManager billingManager;
    protected SubscriptionManager mSubscriptionManager;

    protected Page[] currentPageSet;

    protected AppStudioGATracker tracker;
    protected AppStudioGAHelper trackerHelper;
    /**
     * Computed when the class is initialised, so whether it carries the package-name prefix
     * depends on whether getIntentNamespace finds an instance at that moment;
     * handleIssuePurchaseStateChanged broadcasts this action.
     */
    public static final String ACTION_SUBSCRIPTION_PURCHASED = getIntentNamespace
            ("intent.action.ACTION_SUBSCRIPTION_PURCHASED");

    /**
     * Written by the constructor or filled in by getInstance; the constructor's guard reads it.
     */
    private static AppStudioCore instance = null;

    protected BookmarkManager bookmarkManager;

    public static String searchQuery;
    protected SearchDatabaseHelper mSearchDatabaseHelper;

    protected SearchResult searchResult;

    /**
     * Created while the object is constructed, so it posts to the Looper of the constructing
     * thread; notifyPurchaseFailure relies on it to show its toast there.
     */
    protected Handler handler = new Handler();

    protected UserItemTitleProvider mUserItemTitleProvider;


    //
    // Lifecycle methods
    //

    public AppStudioCore() {
        // A second construction fails here before onCreate runs, so the first instance stays
        // registered.
        if (instance != null)
            throw new IllegalStateException("AppStudio Application should be a singleton");
        instance = this;
        // onCreate runs from inside this constructor, so in a subclass it executes before the
        // subclass's field initialisers and constructor body have run.
        onCreate();
    }

    public void onCreate() {
    }

    /**
     * Prefixes the key with the package name and a dot once an instance exists. For example,
     * "intent.action.X" in package p becomes "p.intent.action.X"; with no instance the key is
     * returned unchanged.
     */
    public static String getIntentNamespace(String key) {
        String namespacedKey = key;
        AppStudioCore appStudioCore = getInstance();
        if (appStudioCore != null) {
            String packageName = AppStudioCoreApplication.sInstance.getPackageName();
            namespacedKey = packageName + "." + key;
        }
        return namespacedKey;
    }

    public static EventCentre getEventCentre() {
        return getInstance().mEventCentre;
    }

    /**
     * The steps run in order: the install manager is created before anything reads data, the
     * tracker exists before trackLaunchEvent, and appContext is set before later code reads it
     * through getAppContext.
     */
    public void initializeApplication() {
        if (!isAppInitialized) {
            // Install / upgrade
            getInstallManager();

            // Always builds a new tracker here, replacing any tracker that getGATracker may have
            // created lazily before initialisation.
            tracker = createTracker();

            // app context initialization
            appContext = AppStudioCoreApplication.sInstance.getApplicationContext();

            // Register to be notified of application configuration changes.
            getApplicationConfigManager().registerForApplicationConfigJsonUpdates
                    (getConfigUpdateReceiver());

            /*create javascript*/
            saveJavascript();

            // Log build information

            AppStudioBuild appStudioBuild = new AppStudioBuild(AppStudioCoreApplication.sInstance);
            appStudioBuild.logGitProperties();

            //init user agent
            getUserAgent();

            //upgrade stored bookmark data
            UpgradeBookmarkTask upgradeBookmarkTask = new UpgradeBookmarkTask();
            upgradeBookmarkTask.execute();

            tracker.trackLaunchEvent();
            // Needs both the constant flag and API level 19 or higher. The method is looked up and
            // invoked through reflection with a null receiver because it is static, and any
            // Throwable is logged so initialisation still completes.
            if (Constants.ENABLE_WEBVIEW_DEBUG && Build.VERSION.SDK_INT >= 19) {
                try {
                    Method setWebContentsDebuggingEnabled = WebView.class.getMethod(
                            "setWebContentsDebuggingEnabled", new Class[] { Boolean.TYPE });

                    setWebContentsDebuggingEnabled.invoke(null, true);

                } catch (Throwable t) {
                    Log.w(TAG, "Failed to initialize WebView debug.", t);
                }
            }
            isAppInitialized = true;
        }
    }

    /**
     * Recomputes the screen dimensions on every call before reading the width from the
     * application.
     */
    public int getDeviceWidth() {
        AppStudioCoreApplication.sInstance.initialiseScreenDimensions();
        return AppStudioCoreApplication.sInstance.mWidth;
    }

    public boolean isSmartPhone() {
        return AppStudioCoreApplication.sInstance.isSmartPhone;
    }

    /**
     * Returns boolean value to check whether a particular device is a Kindle phone or not
     *
     * @return true if Build.MANUFACTURER equals to Amazon and is SmartPhoneDevice
     */

    public boolean isKindlePhone() {
        // Both conditions must hold: a manufacturer string match ignoring case, and the phone flag
        // held by the application.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && isSmartPhone();
    }

    /**
     * Returns boolean value to check whether a particular device is Kindle Fire or not
     *
     * @return true if Build.MANUFACTURER equals to Amazon
     */
    public boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    //
    // Analytics
    //

    public AppStudioGATracker createTracker() {
        // Chooses the V3 tracker when Constants.isGAMobileAppSite() is true, and the older tracker
        // otherwise.
        return Constants.isGAMobileAppSite() ? new AppStudioGATrackerV3(
                AppStudioCoreApplication.sInstance) :
                new AppStudioGATracker(AppStudioCoreApplication.sInstance);
    }

    public AppStudioGATracker getGATracker() {
        if (tracker == null)
            tracker = createTracker();
        return tracker;
    }

    public AppStudioGAHelper getAppStudioGAHelper() {
        if (trackerHelper == null) {
            trackerHelper = new AppStudioGAHelper();
        }
        return trackerHelper;
    }

    //
    // Accessors
    //

    public static Context getAppContext() {
        // Returns null until initializeApplication has run.
        return appContext;
    }

    //
    // DB & LocalStorage
    //

    protected static SelveVioDatabaseHelper writableDatabaseHelper;
    /**
     * Static helpers shared by all instances. Readable and writable access each get their own
     * helper object, each built by createDbHelper or createMarketDbHelper on first use.
     */
    protected static SelveVioDatabaseHelper readableDatabaseHelper;
    protected static SelveVioDatabaseHelper readableMarketDatabaseHelper;
    protected static SelveVioDatabaseHelper writableMarketDatabaseHelper;

    /**
     * Derives the database name suffix from the primary config URL. A non-empty URL is reduced to
     * the decimal text of the absolute value of its String hashCode, so a URL hashing to -42 gives
     * the suffix "42". A null or empty URL uses the helper's default database.
     */
    protected synchronized SelveVioDatabaseHelper createDbHelper() {
        Context context = getApplicationContext();
        String dbIdentifierSuffix = getDbIdentifierSuffix();

        SelveVioDatabaseHelper dbHelper;

        if (dbIdentifierSuffix != null && dbIdentifierSuffix.length() > 0) {
            int hashCode = dbIdentifierSuffix.hashCode();
            hashCode = Math.abs(hashCode);
            dbIdentifierSuffix = "" + hashCode;
            dbHelper = new AppStudioDatabaseHelper(context, dbIdentifierSuffix);
        } else {
            dbHelper = new AppStudioDatabaseHelper(context);
        }

        return dbHelper;
    }

    /**
     * Uses the primary config URL from the config manager, so apps pointing at different config
     * URLs get separate databases.
     */
    protected String getDbIdentifierSuffix() {
        ApplicationConfigManager configManager = getApplicationConfigManager();
        String dbIdentifierSuffix = configManager.getPrimaryConfigUrl(
                AppStudioCoreApplication.sInstance);
        return dbIdentifierSuffix;
    }

    /**
     * The null check is outside the synchronized factory, so two threads calling this at once can
     * each create a helper.
     */
    public SQLiteDatabase getReadableMarketDatabase() {
        if (readableMarketDatabaseHelper == null)
            readableMarketDatabaseHelper = createMarketDbHelper();
        return readableMarketDatabaseHelper.getReadableDatabase();

    }

    public SQLiteDatabase getWritableMarketDatabase() {
        if (writableMarketDatabaseHelper == null)
            writableMarketDatabaseHelper = createMarketDbHelper();
        return writableMarketDatabaseHelper.getWritableDatabase();

    }


    protected synchronized SelveVioDatabaseHelper createMarketDbHelper() {
        Context context = getApplicationContext();
        SelveVioDatabaseHelper dbHelper = new AppStudioMarketHistoryDatabaseHelper(context);
        return dbHelper;
    }

    /**
     * Lazily creates the static helper on first use; later calls reuse it even if the config URL
     * that chose the database name has since changed.
     */
    public SQLiteDatabase getWritableDatabase() {
        if (writableDatabaseHelper == null)
            writableDatabaseHelper = createDbHelper();
        return writableDatabaseHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        if (readableDatabaseHelper == null)
            readableDatabaseHelper = createDbHelper();
        return readableDatabaseHelper.getReadableDatabase();
    }

    //
    // ApplicationConfigManager
    //

    public ApplicationConfigManager getApplicationConfigManager() {
        // The multi-publication variant is chosen by enabledMultiPub on the first call only, and
        // later calls return that same object.
        if (mApplicationConfigManager == null) {
            if (enabledMultiPub()) {
                mApplicationConfigManager = new MultiPubConfigManager(getApplicationContext());
            } else {
                mApplicationConfigManager = new ApplicationConfigManager(getApplicationContext());
            }
        }
        return mApplicationConfigManager;
    }

    //
    // Other managers
    //

    public InstallManager getInstallManager() {
        if (mInstallManager == null) {
            mInstallManager = new InstallManager();
        }

        return mInstallManager;
    }

    public ImageDownloader getImageDownloader() {
        if (imageDownloader == null)
            imageDownloader = new ImageDownloader();
        return imageDownloader;
    }

    public HistoryManager getHistoryManager() {
        if (historyManager == null)
            historyManager = new HistoryManager();
        return historyManager;
    }

    public FileCacheManager getFileCacheManager() {
        if (fileCacheManager == null)
            fileCacheManager = new FileCacheManager(getApplicationContext());
        return fileCacheManager;
    }

    //
    // Actions
    //

    public void requestInstall(String issueIdentifier) {
        // Listeners for the "ISSUE_INSTALL_REQUEST" event read the issue identifier from the
        // "ISSUE_ID" bundle key.
        Bundle msgBundle = new Bundle();
        msgBundle.putString("ISSUE_ID", issueIdentifier);
        mEventCentre.send("ISSUE_INSTALL_REQUEST", msgBundle);
    }

    //
    // Executor
    //

    public Executor getIssueImageExecutor() {
        // Created on first request and then kept, so every caller shares the same fixed pool of
        // MAX_ISSUE_IMAGE_DOWNLOAD_THREADS workers.
        if (issueImageExecutor == null)
            issueImageExecutor = Executors.newFixedThreadPool(MAX_ISSUE_IMAGE_DOWNLOAD_THREADS);

        return issueImageExecutor;
    }

    //
    // Implemented in subclasses
    //

    public LazyMediaPlayer getMediaPlayer() {
        // Returns a new player on each call rather than a cached one.
        return new LazyMediaPlayer();
    }

    //
    // Getters for Singleton
    //

    public static <T extends AppStudioCore> T getInstance() {
        // If no instance is registered yet, asks the application to supply one. The cast to T is
        // unchecked, so a caller expecting the wrong subclass gets a ClassCastException at its own
        // assignment.
        if (instance == null) {
            instance = AppStudioCoreApplication.sInstance.getAppStudioCoreInstance();
        }
        return (T) instance;
    }

    /**
     * Returns null when no anchor was ever set or the referenced view has been garbage-collected.
     */
    public View getMediaControllerAnchor() {
        View view = null;

        if (mediaControllerAnchor != null)
            view = mediaControllerAnchor.get();

        return view;
    }

    /**
     * Clears the old reference before replacing it; passing null stores a reference that returns
     * null.
     */
    public void setMediaControllerAnchor(View view) {
        if (mediaControllerAnchor != null)
            mediaControllerAnchor.clear();

        mediaControllerAnchor = new WeakReference<View>(view);
    }


    //
    // In App purchase
    //

    public BillingManager getBillingManager() {
        // Creates and initialises the manager only when in-app purchase is enabled and none exists
        // yet. Otherwise it returns the existing manager, or null when the feature is off.
        if (Constants.ENABLE_IN_APP_PURCHASE && billingManager == null) {
            billingManager = BillingManager.createInstance(AppStudioCore.this
                    .getApplicationContext());
            billingManager.initialize();
            Log.i(TAG, "BillingManager initialized()");
        } else {
            Log.i(TAG, "BillingManager not initialized while flag is:" + Constants
                    .ENABLE_IN_APP_PURCHASE);
        }
        return billingManager;
    }


    public SubscriptionManager getSubscriptionManager() {
        if (mSubscriptionManager == null) {
            mSubscriptionManager = new SubscriptionManager(getApplicationContext());
        }
        return mSubscriptionManager;
    }

    /**
     * Broadcasts the namespaced ACTION_SUBSCRIPTION_PURCHASED action with no extras.
     */
    public void handleIssuePurchaseStateChanged() {
        Intent i = new Intent(ACTION_SUBSCRIPTION_PURCHASED);
        AppStudioCoreApplication.sInstance.sendBroadcast(i);

    }

    public void notifyPurchaseFailure() {
        // Posted through the handler so the toast is shown on the handler's thread. It only
        // appears when Constants.BILLING_MANAGER matches the one name checked, ignoring case.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Constants.BILLING_MANAGER.equalsIgnoreCase("google")) {
                    String text = getString(R.string.purchase_fail_generic_toast_message);
                    Toast toast = Toast.makeText(AppStudioCoreApplication.sInstance, text, Toast
                            .LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    //
    // Activities
    //
    public Class getIssueManagerActivityClass() {
        return PublicationManagerActivity.class;
    }

    /**
     * Phones get the smartphone page-view activity and tablets get the standard one.
     */
    private Class getPageViewActivityClass() {
        return isSmartPhone() ? SmartPhonePageViewActivity.class : PageViewActivity.class;
    }

    /**
     * Opening is two-stage: the acceleration query runs first, and its callback starts the
     * activity with the answer and then passes the same flag to each extra callback in the order
     * given. With no extra callbacks, the varargs array is empty and only the activity starts.
     */
    public void startPageViewActivity(final Activity activity, final String identifier, final
    String page, final PageProperties.AccelerationCallback... callbacks) {
        // We need to know whether or not we should accelerate pages before we can open a
        // PageViewActivity.

        PageProperties.AccelerationCallback ac = new PageProperties.AccelerationCallback() {

            @Override
            public void notifyAcceleration(boolean accelerate) {
                startPageViewActivity(activity, identifier, page, accelerate);

                for (PageProperties.AccelerationCallback c : callbacks) {
                    c.notifyAcceleration(accelerate);
                }
            }

        };

        PageProperties.shouldAccelerateIssue(activity.getApplicationContext(),
                getReadableDatabase(), identifier, ac);

    }

    /**
     * The issue id and the acceleration flag are always set; the page id extra is added only when
     * pageID is non-null, so the activity otherwise falls back to its own default page.
     */
    public void startPageViewActivity(Activity activity, String identifier, String pageID, boolean
            accelerate) {

        Log.d(TAG, "Starting page view with acceleration=" + accelerate);
        Intent intent = new Intent(activity, getPageViewActivityClass());
        intent.putExtra("page_view_activity_extra_issue", identifier);
        intent.putExtra("page_view_activity_extra_accelerate", accelerate);
        if (pageID != null)
            intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageID);
        activity.startActivity(intent);
    }

    /**
     * Opens the issue without a specific page by passing a null page id to the accelerating
     * overload.
     */
    public void startPageViewActivity(final Activity activity, final String identifier,
                                      final PageProperties.AccelerationCallback... callbacks) {
        startPageViewActivity(activity, identifier, null, callbacks);
    }

    public Class getPhoneSettingClass() {
        return SimpleSettingsActivity.class;
    }

    /**
     * The extras tell the settings activity which preference XML and title string resource to
     * show.
     */
    public Intent getPhoneSettingIntent(final Activity activity) {
        Intent intent = new Intent(activity, getPhoneSettingClass());
        intent.putExtra("resourceId", R.xml.preferences_v4);
        intent.putExtra("titleId", R.string.settings);
        return intent;
    }

    public Class getNotificationLaunchActivityClass() {
        return SplashActivity.class;
    }

    /**
     * Releases billing first, then stops the tracker.
     */
    public void onTerminate() {
        unBindBillingService();
        tracker.stop();
    }

    /**
     * Nulls the field after cleanup so a later getBillingManager call builds and initialises a
     * fresh manager.
     */
    public void unBindBillingService() {
        if (billingManager != null) {
            billingManager.cleanup();
            billingManager = null;
        }
    }

    /**
     * Returns true as soon as any network reports connected, and false when none does or none is
     * listed.
     */
    public boolean isConnected() {
        boolean isConnecting = false;
        ConnectivityManager cm = (ConnectivityManager) getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();

        for (int i = 0; i < networkInfo.length && !isConnecting; i++) {
            NetworkInfo currentNetworkInfo = networkInfo[i];
            isConnecting = currentNetworkInfo.isConnected();

        }
        return isConnecting;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult result) {
        this.searchResult = result;
    }

    public BookmarkManager getBookmarkManager() {
        if (bookmarkManager == null) {
            bookmarkManager = new BookmarkManager();
        }
        return bookmarkManager;
    }

    public SearchDatabaseHelper getSearchDatabaseHelper() {
        if (mSearchDatabaseHelper == null) {
            mSearchDatabaseHelper = new AppStudioSearchHelper
                    (AppStudioCoreApplication.sInstance);
        }
        return mSearchDatabaseHelper;
    }

    /**
     * Standard subscription takes priority over the other type; when neither flag is on, it
     * returns null and callers must handle that.
     */
    public SubscriptionInterface getSubscriptionImplementation(Context context) {
        return Constants.ENABLE_STANDARD_SUBSCRIPTION ? new SelveVioSubscription(context) :
                Constants.DOVETAIL_ENABLED ? new DovetailSubscription(context) : null;

    }

    /**
     * Copies two raw resources into a JavaScript folder under the app files directory, creating
     * the folder if needed and overwriting the files on every call. Each copy has its own try
     * block, so a failure on the first file does not stop the second.
     */
    public void saveJavascript() {
        String folder = getAppStudioFilesDirectory(null) + File.separator;
        //create js folder
        File jsFolder = new File(folder + getString(R.string.js_folder));
        if (!jsFolder.exists()) jsFolder.mkdirs();
        File canScroll = new File(jsFolder + File.separator + "poll_can_scroll.js");
        try {
            InputStream in = getApplicationContext().getResources().openRawResource(R.raw
                    .poll_can_scroll);
            OutputStream out = new FileOutputStream(canScroll);
            byte buffer[] = new byte[in.available()];
            if (in.read(buffer) != -1) {
                out.write(buffer);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "fail to write javascript " + e);
        }
        File playVideo = new File(jsFolder + File.separator + "play_video.js");
        try {
            InputStream in = getApplicationContext().getResources().openRawResource(R.raw
                    .play_video);
            OutputStream out = new FileOutputStream(playVideo);
            byte buffer[] = new byte[in.available()];
            if (in.read(buffer) != -1) {
                out.write(buffer);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "fail to write javascript " + e);
        }
    }

    /**
     * Utility adaptation function that has a chance to munge the page HTML provided from a
     * JS-NativeBridge and return a new modified buffer
     *
     * @param pageFilePath          The source file for the provided html
     * @param originalHtmlBuffer    The unparsed HTML as provided from the native bridge
     * @return The page HTML; unmodified by default
     */
    public String appSpecificPageMunge( File pageFilePath, String originalHtmlBuffer ) {
        return originalHtmlBuffer;
    }

    public Page[] getCurrentPageSet() {
        return currentPageSet;
    }

    public void setCurrentPageSet(Page[] pageSet) {
        if (pageSet != null) {
            currentPageSet = new Page[pageSet.length];
            System.arraycopy(pageSet, 0, currentPageSet, 0, pageSet.length);
        } else {
            currentPageSet = null;
        }
        currentPageSet = pageSet;
    }

    //
    // Delegate methods
    //

    /**
     * @param type the type of files directory to return, or null for the root
     * @return this method will return a external storage if available, otherwise returns
     * internal storage
     */
    public File getAppStudioFilesDirectory(String type) {
        // Prefers app-specific external storage and falls back to internal storage when
        // getExternalFilesDir returns null.
        File dir = getExternalFilesDir(type);
        if (dir == null) {
            dir = getFilesDir();
        }
        return dir;
    }

    public void setActivityOrientation(Activity activity) {
        if (isSmartPhone()) {
            setOrientation(activity, Constants.PHONE_ORIENTATION);
        } else {
            setOrientation(activity, Constants.TABLET_ORIENTATION);
        }
    }

    /**
     * Only "portrait" and "landscape" change the request, and both use sensor-driven variants; any
     * other value leaves the orientation unchanged. A null orientation throws.
     */
    public void setOrientation(Activity activity, String orientation) {
        if (orientation.equals("portrait")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation.equals("landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    //Requests a download of the issue when auto download is enabled and the issue is not installed.
    public void autoDownloadIssue(Issue issue) {
        // Auto-download defaults to on when the preference has never been written. Beyond that,
        // the issue must be in the downloadable state and the build constant must allow it. Any
        // exception from refreshing or saving is logged and swallowed.
        SharedPreferences pref = getSharedPreferences("auto_setting", Context.MODE_PRIVATE);
        boolean isAutoDownload = pref.getBoolean("enable_auto_download", true);
        if (isAutoDownload) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                issue.refreshIfLazy(db);
                if (issue.getIssueState() == Issue.STATE_DOWNLOADABLE && Constants
                        .ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE) {
                    issue.setAutoDownload(true);
                    issue.save(db);
                    requestInstall(issue.getIdentifier());
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to refresh issue", e);
            }
        }
    }

    /**
     * Obtains a receiver for application configuration updates that will attempt to auto-download
     * the newest issue.
     *
     * @return The receiver.
     */
    protected BroadcastReceiver getConfigUpdateReceiver() {
        // Acts only on config-updated broadcasts whose hash extra equals this instance's hashCode;
        // a missing extra reads as 0. It then auto-downloads the first issue in the list returned
        // by allIssuesByPublishedDate, if the list is not empty.
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)) {
                    int applicationHash = intent.getIntExtra(EXTRA_KEY_INSTANCE_HASH, 0);
                    if (AppStudioCore.this.hashCode() == applicationHash) {
                        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                        List<Issue> issueList = Issue.allIssuesByPublishedDate(db);
                        if (issueList.size() > 0) {
                            Issue firstIssue = issueList.remove(0);
                            autoDownloadIssue(firstIssue);
                        }
                    }
                }
            }
        };
    }

    /**
     * Result is truncated toward zero; for example, 10 dips at a display density of 1.5 gives 15
     * pixels.
     */
    public int convertDipToPixels(int dips) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources
                ().getDisplayMetrics()));
    }

    //get issue pages, reading backwards from the last requested position
    public List<Page> filterIssuePages(Cursor cursor, int previousPageID, int numOfAccelerated) {
        // Starts at cursor position previousPageID + numOfAccelerated - 1 and steps backwards, up
        // to numOfAccelerated more rows, while the current page has a previous page. Example: 3
        // and 2 start at position 4 and can add positions 3 and 2; reversing then yields pages in
        // order 2, 3, 4.
        SQLiteDatabase database = getReadableDatabase();
        List<Page> pages = new ArrayList<Page>();
        int pageNumber = previousPageID + numOfAccelerated - 1;
        // When the start position is out of range, an empty list is returned and this method does
        // not close the cursor.
        if (cursor.moveToPosition(pageNumber)) {
            try {
                Page page = new Page();
                page.populateFromCursor(database, cursor);
                pages.add(page);
                int count = 0;
                while (page.previous != null && count < numOfAccelerated && cursor
                        .moveToPrevious()) {
                    count++;
                    page = new Page();
                    page.populateFromCursor(database, cursor);
                    pages.add(page);
                }
            } catch (DatabaseException dbe) {
                Log.e(TAG, "filterIssuePages" + dbe);
            } finally {
                if (!cursor.isClosed()) cursor.close();
            }
        }
        // Pages were collected from last to first, so reversing restores ascending cursor order.
        Collections.reverse(pages);
        return pages;
    }

    public boolean useRetinaBundle() {
        return Constants.USE_RETINA_BUNDLE;
    }

    /**
     * Returns WebView's UserAgent string appended with
     * the App name and device information
     */
    public String getUserAgent() {
        // Built once as app label, device model, OS release and the WebView's default agent,
        // joined by slashes; the value is logged on every call. Creating a WebView here means the
        // first call must come from a thread where a WebView may be constructed.
        if (userAgent == null) {
            WebView wv = new WebView(AppStudioCoreApplication.sInstance);
            WebSettings ws = wv.getSettings();
            String webViewUserAgent = ws.getUserAgentString();
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = getApplicationInfo();
            CharSequence appName = pm.getApplicationLabel(ai);
            StringBuilder sb = new StringBuilder();
            sb.append(appName).append("/")
                    .append(Build.MODEL).append("/")
                    .append(Build.VERSION.RELEASE).append("/")
                    .append(webViewUserAgent);
            userAgent = sb.toString();
        }
        Log.i("User-Agent", userAgent);
        return userAgent;
    }

    /**
     * Sets the app's User-Agent string on the given HTTP parameters
     */
    public void setUserAgent(HttpParams params) {
        // Applies the cached agent from getUserAgent to the Apache HTTP parameters.
        String userAgent = getUserAgent();
        HttpProtocolParams.setUserAgent(params, userAgent);
    }

    public UserItemTitleProvider getUserItemTitleProvider() {
        if (mUserItemTitleProvider == null) {
            mUserItemTitleProvider = new AppStudioUserItemTitleProvider();
        }
        return mUserItemTitleProvider;
    }

    // Delegate methods
    public Context getBaseContext() {
        // The methods from here on forward to the application object, so they need
        // AppStudioCoreApplication.sInstance to be set before they are called.
        return AppStudioCoreApplication.sInstance.getBaseContext();
    }

    public AssetManager getAssets() {
        return AppStudioCoreApplication.sInstance.getAssets();
    }

    public Resources getResources() {
        return AppStudioCoreApplication.sInstance.getResources();
    }

    public PackageManager getPackageManager() {
        return AppStudioCoreApplication.sInstance.getPackageManager();
    }

    public String getPackageName() {
        return AppStudioCoreApplication.sInstance.getPackageName();
    }

    public ContentResolver getContentResolver() {
        return AppStudioCoreApplication.sInstance.getContentResolver();
    }

    public Context getApplicationContext() {
        return AppStudioCoreApplication.sInstance.getApplicationContext();
    }

    public String getString(int id) {
        return AppStudioCoreApplication.sInstance.getString(id);
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return AppStudioCoreApplication.sInstance.getSharedPreferences(name, mode);
    }

    public File getFilesDir() {
        return AppStudioCoreApplication.sInstance.getFilesDir();
    }

    public File getExternalFilesDir(String type) {
        return AppStudioCoreApplication.sInstance.getExternalFilesDir(type);
    }

    public ApplicationInfo getApplicationInfo() {
        return AppStudioCoreApplication.sInstance.getApplicationInfo();
    }

    public void sendBroadcast(Intent intent) {
        AppStudioCoreApplication.sInstance.sendBroadcast(intent);
    }

    public Object getSystemService(String name) {
        return AppStudioCoreApplication.sInstance.getSystemService(name);
    }

    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int
            flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        AppStudioCoreApplication.sInstance.startIntentSender(intent, fillInIntent, flagsMask,
                flagsValues, extraFlags);
    }

    public boolean isAppFirstLaunch() {
        // Reports true until setFirstLaunchFinished has stored false.
        SharedPreferences prefs = getSharedPreferences("launch_setting", Context.MODE_PRIVATE);
        return prefs.getBoolean("first_launch", true);
    }

    public void setFirstLaunchFinished() {
        // Commits only while a network is connected, so finishing the first launch offline leaves
        // the flag true for the next launch.
        SharedPreferences prefs = getSharedPreferences("launch_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (isConnected()) {
            editor.putBoolean("first_launch", false);
            editor.commit();
        }
    }

    public boolean enabledMultiPub() {
        return Constants.ENABLE_MULTI_PUB;
    }

    public boolean isAppStudioApp() {
        // True only when the running package name exactly equals the base package name.
        return "com.bririlin.appstudio".equals(AppStudioCoreApplication.sInstance.getPackageName());
    }

    public int getAppVersion() {
        // Falls back to 0 when the package info lookup throws.
        int version = 0;
        try {
            PackageManager manager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = info.versionCode;
        } catch (Throwable e) {
            Log.w(TAG, "Failed to get the app version");
        }
        return version;
    }
}
