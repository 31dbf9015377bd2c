/*
 * Shows one installed issue in a pager view, together with its controls: an action bar and popups
 * for search, notes and bookmarks on tablets, and a bottom bar on phones, plus a scrubber and an
 * audio controller bar. doOnCreate looks up the issue and wires the views. onResume then calls
 * reinitializeIssue, which either restarts the activity with a different hardware acceleration
 * flag or loads the issue into the pager through setupComponents. The pager reports each page
 * change to onChangedPage, which updates the back and forward history, the bookmark and note
 * icons, the screen orientation and the issue's last viewed page; onPause saves that issue in the
 * background. Child activities report back through onActivityResult, keyed by the REQUEST_CODE
 * constants.
 */
package com.bririlin.appstudio.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.smartphone.activity.PhoneShowBookmarkListActivity;
import com.bririlin.appstudio.smartphone.util.OnlineImageDownloadTask;
import com.bririlin.appstudio.smartphone.view.PageViewBottomBar;
import com.bririlin.appstudio.smartphone.view.PhoneBookmarkActionListener;
import com.bririlin.appstudio.smartphone.view.PhoneBookmarkOptionDialog;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PageEmailShare;
import com.bririlin.appstudio.util.PageViewNavigationProvider;
import com.bririlin.appstudio.util.WebUrlReceiver;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AudioControllerBar;
import com.bririlin.appstudio.view.CloseViewListener;
import com.bririlin.appstudio.view.PageViewScrubber;
import com.bririlin.appstudio.view.Scrubber;
import com.bririlin.appstudio.view.TabletAddBookmarkView;
import com.bririlin.appstudio.view.TabletEditBookmarkView;
import com.bririlin.appstudio.view.TabletPopUpNoteView;
import com.bririlin.appstudio.view.TabletSearchView;
import com.bririlin.appstudio.widget.PageViewActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements OnChangedPageListener so the pager reports page changes here; setupComponents
 * registers this activity as that listener before it selects the first page.
 */
public class PageViewActivity extends AppStudioFragmentActivity implements
        AppStudioViewPager.OnChangedPageListener {

    /**
     * Intent extra holding a page identifier. handleActivityCallBack reads it from child results,
     * and showBookmarkList sends it to the bookmark list.
     */
    public static final String EXTRA_KEY_PAGE_ID = "com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID";
    /**
     * Boolean intent extra. When it is true, setWindowFeatures turns on hardware acceleration, and
     * reinitializeIssue compares it with what the next issue needs.
     */
    public static final String EXTRA_KEY_ACCELERATE = "page_view_activity_extra_accelerate";
    /**
     * Intent extra holding an issue identifier. doOnCreate reads it, child results may carry it,
     * and onSearchRequested puts it in the search app data.
     */
    public static final String EXTRA_KEY_ISSUE_IDENTIFIER = "page_view_activity_extra_issue";
    /**
     * Request codes for startActivityForResult. onActivityResult sends codes 1, 2 and 4 to
     * handleActivityCallBack for page navigation, and only tracks the others.
     */
    public static final int SEARCH_CALL_BACK = 1;
    public static final int REQUEST_CODE_VIEW_CONTENTS = 2;
    public static final int REQUEST_CODE_SEND_MAIL = 3;
    public static final int REQUEST_CODE_VIEW_BOOKMARK = 4;
    private static final String TAG = "PageViewActivity";
    /**
     * Action string built by prefixing the core's intent namespace to a fixed suffix.
     */
    public static final String ACTION_VIEW_ISSUE = AppStudioCore.getIntentNamespace("intent.action.ACTION_VIEW_ISSUE");

    /**
     * Used for both the share chooser and the email chooser; onActivityResult counts any result
     * with this code as a share event.
     */
    public static final int REQUEST_CODE_SHARE_BY_EMAIL = 5;
    /**
     * When this result arrives, onActivityResult measures playback time from the pager's video
     * start time.
     */
    public static final int REQUEST_CODE_PLAY_VIDEO = 6;

    /**
     * Identifier of the issue on screen. It starts from the intent extra and doReinitializeIssue
     * replaces it; a null value there makes the activity finish.
     */
    protected String currentIssueId;

    /**
     * Issue record for currentIssueId. Its last viewed page id is the page that the bookmark,
     * note, share and contents actions work on, and onPause saves it.
     */
    protected Issue ourIssue;

    /**
     * Pager that holds the issue's pages. Popups, screenshots and the media controller are
     * anchored to it.
     */
    protected AppStudioViewPager mFlipper;

    /**
     * Null when the layout has no R.id.scrubber view; setupComponents and doPageChangeAction check
     * for that before using it.
     */
    protected Scrubber mScrubber;

    /**
     * Created only when left navigation is enabled and the layout has a drawer; onPostCreate syncs
     * it and onOptionsItemSelected consults it first.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    protected DrawerLayout mTabletDrawerLayout;

    /**
     * Database handle. getPage and doReinitializeIssue refetch the readable one, and the
     * background save task assigns the writable one.
     */
    protected SQLiteDatabase db;

    /**
     * The single pending action bar request, or null. While it is non-null,
     * requestToggleActionBarDelayed ignores new requests; each runnable clears the field when it
     * runs or is cancelled.
     */
    protected ActionBarRunnable toggleActionBarRunnable;

    /**
     * When true, the next onResume reloads the issue. onActivityResult sets it to false, so
     * returning from a child activity keeps the loaded pager.
     */
    protected boolean reinitializeOnResume = true;

    // -------PHONE
    // --------------------------------------------------------------------------------
    protected AudioControllerBar mAudioControllerBar;

    /**
     * Phone bottom bar, or null on layouts without it. getNavigationProvider returns it as the
     * back and forward provider.
     */
    protected PageViewBottomBar mPageViewBottomBar;

    /**
     * Stays null until onCreateOptionsMenu runs, so refreshBookmarkItem checks it before setting
     * the icon.
     */
    protected MenuItem addBookmarkMenuItem;

    /**
     * Enabled once the media player has a source. Like the other menu items it stays null until
     * the menu is built, so callers check it.
     */
    protected MenuItem audioMenuItem;

    /**
     * The refreshNoteItem icon switches on this item; it stays null until the menu exists.
     */
    protected MenuItem addNoteMenuItem;

    // Used by the progress updater of the audio seek bar
    protected Handler handler = new Handler();

    // Offers to open the new issue when the application config is updated
    protected BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {
        // Reacts only to the config-updated action. The receiver is registered in onResume and
        // unregistered in onPause, so the new-issue dialog can only appear while the activity is
        // in the foreground.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)) {
                newIssueReminder();
            }
        }
    };

    /**
     * Passed to the phone bookmark option dialog. It forwards the dialog's two choices to
     * bookmarkClick and showBookmarkList.
     */
    protected class PhoneBookmarkDialogAction implements
            PhoneBookmarkActionListener {

        @Override
        public void addOrRemoveBookmark() {
            bookmarkClick();
        }

        @Override
        public void showBookmarks() {
            showBookmarkList();
        }

    }

    // -------TABLET
    // --------------------------------------------------------------------------------
    protected TabletSearchView tabletSearchView;

    /**
     * Placeholder that cancelPendingToggleActionBar stores for 500 ms when nothing is pending.
     * While it sits in toggleActionBarRunnable, requestToggleActionBarDelayed drops new requests;
     * running it only clears the field. Its cancel is empty, so a second cancel request during the
     * block leaves the block in place.
     */
    protected class BlockOutActionBarRequests implements ActionBarRunnable {

        @Override
        public void cancel() {
            // Nothing to cancel
        }

        @Override
        public void run() {
            toggleActionBarRunnable = null;
        }
    }

    /**
     * Shows or hides the tablet action bar and the scrubber seek bar together when it runs, unless
     * cancel was called first. The flag is needed because cancel does not remove the posted
     * callback from the handler.
     */
    protected class ShowHideActionBarRunnable implements ActionBarRunnable {

        private boolean cancelled = false;

        @Override
        public void run() {
            if (!cancelled) {

                // On phones the action bar is not toggled, but the field is still cleared below so
                // later requests are not blocked.
                if (!AppStudioCore.getInstance().isSmartPhone()) {
                    ActionBar actionBar = getActionBar();
                    boolean showing = actionBar.isShowing();
                    if (showing) {
                        actionBar.hide();
                        mScrubber.hideSeekBar();
                    } else {
                        actionBar.show();
                        mScrubber.showSeekBar();
                    }
                }
                // Clearing the field after the toggle lets the next request schedule a new toggle.
                toggleActionBarRunnable = null;

            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            // The field is cleared at cancel time, so a new request may be scheduled before this
            // cancelled runnable reaches the handler; when it does, it runs as a no-op.
            toggleActionBarRunnable = null;
            Log.v(TAG, "Cancelling ActionBar toggle.");

        }

    }

    /**
     * A Runnable that can be voided before it runs. Both implementations clear
     * toggleActionBarRunnable, which keeps at most one request pending.
     */
    protected interface ActionBarRunnable extends Runnable {
        public void cancel();
    }

    /**
     * Created when the activity is constructed, so its delayed callbacks run on the main thread.
     * These are the action bar toggles and blocks.
     */
    protected Handler delayedActionHandler = new Handler();

    /**
     * Media player taken from the core singleton rather than created here. The audio controller
     * bar, the menu item and the play methods all act on this one player.
     */
    protected LazyMediaPlayer mMediaPlayer = AppStudioCore.getInstance().getMediaPlayer();

    /**
     * Back stack, taken from the core's HistoryManager; onRestoreInstanceState may replace it with
     * the restored parcel. handleBackKeyPressed pops from it.
     */
    protected HistoryManager historyManager = AppStudioCore.getInstance().getHistoryManager();

    /**
     * Forward stack that belongs to this activity. Back pushes onto it, forward pops from it, and
     * any page change not caused by history clears it.
     */
    protected HistoryManager pageForwardHistory = new HistoryManager();

    /**
     * doPageChangeAction sets the page title on it only when it is non-null.
     */
    protected PageViewActionBar mPageViewActionBar;

    // draw stuff on actionBar
    public void setActionBarBackground() {
    }

    /**
     * Tablet menu path for the audio controller. It does nothing until the player has a source. It
     * hides the action bar unless bars must always show, then toggles the controller bar, opening
     * it with true as the argument.
     */
    protected void handleAudioMenuItem() {
        if (mMediaPlayer.isInitialized()) {
            // Only if we are a tablet
            if (!AppStudioCore.getInstance().isSmartPhone()) {
                ActionBar actionBar = getActionBar();
                if (actionBar.isShowing()
                        && !Constants.ENABLE_TABLET_PAGE_BARS_ALWAYS_SHOW) {
                    actionBar.hide();
                }
            }
            if (!mAudioControllerBar.isVisible()) {
                mAudioControllerBar.showAudioController(true);
            } else {
                mAudioControllerBar.dismissAudioControllerBar();
            }
        }
    }

    /**
     * Schedules at most one toggle after delayInMs, only on tablets and only when nothing is
     * pending. With always-show bars it shows the bar at once instead. For example, onResume with
     * no pager adapter passes 2000, so the bar flips two seconds later unless
     * cancelPendingToggleActionBar runs first.
     */
    public void requestToggleActionBarDelayed(long delayInMs) {

        if (!AppStudioCore.getInstance().isSmartPhone()) {
            if (toggleActionBarRunnable == null) {
                // If we always show then we don't need to schedule anything.
                if (Constants.ENABLE_TABLET_PAGE_BARS_ALWAYS_SHOW) {
                    showActionBar();
                } else {

                    // Otherwise schedule a toggle for after delayInMs ms.
                    toggleActionBarRunnable = new ShowHideActionBarRunnable();
                    delayedActionHandler.postDelayed(toggleActionBarRunnable,
                            delayInMs);

                }
            }

        }
    }

    /**
     * Tablets only, and only when bars do not always show. It cancels a pending toggle. If none is
     * pending, it installs a 500 ms block, so toggle requests arriving just afterwards are
     * ignored.
     */
    public void cancelPendingToggleActionBar() {

        if (!AppStudioCore.getInstance().isSmartPhone()) {
            if (!Constants.ENABLE_TABLET_PAGE_BARS_ALWAYS_SHOW) {
                if (toggleActionBarRunnable != null) {
                    toggleActionBarRunnable.cancel();
                    Log.v(TAG, "Cancelled toggling the action bar");
                } else {
                    // There was no scheduled toggle so let's block any requests
                    // coming in for 500 ms.
                    toggleActionBarRunnable = new BlockOutActionBarRequests();
                    delayedActionHandler.postDelayed(toggleActionBarRunnable,
                            500);
                }

            }
        }
    }

    /**
     * Tablets only. A missing action bar is tolerated.
     */
    public void showActionBar() {

        if (!AppStudioCore.getInstance().isSmartPhone()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

    }

    /**
     * On tablets, turns on the home/up affordance and shows the issue title. This needs ourIssue
     * loaded, which doOnCreate does before configureActionBar.
     */
    public void customTabletActionBar(boolean isSmartPhone) {
        if (!isSmartPhone) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setTitle(ourIssue.getTitle());
            }
        }

    }

    /**
     * Unlike the other action bar helpers it has no phone check; it runs whenever getActionBar
     * returns a bar. doReinitializeIssue calls it after loading a new issue.
     */
    public void updateIssueTitle() {
        if (getActionBar() != null) {
            getActionBar().setTitle(ourIssue.getTitle());
        }
    }

    /**
     * Tablet counterpart of showActionBar. It also tolerates a missing action bar.
     */
    public void hideActionBar() {
        if (!AppStudioCore.getInstance().isSmartPhone()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Must run before setContentView, which doOnCreate respects. Phones keep whatever theme is
     * already set.
     */
    public void setActivityTheme(boolean isSmartPhone) {
        if (!isSmartPhone) {
            setTheme(R.style.Theme_Light);
        }
    }

    // -----------------------------------ACTIVTITY LIFE CYCLE AND
    // CALLBACKS-----------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Delegates to the overridable doOnCreate after the base class has done its own setup.
        doOnCreate(savedInstanceState);
    }

    /**
     * Order matters here. The issue is loaded before the action bar needs its title. Window
     * features are requested before setContentView, since the platform rejects requestFeature
     * after content is set. Views are looked up only after the layout exists. The pager is not
     * filled here: onResume does that through reinitializeIssue because reinitializeOnResume is
     * true.
     */
    protected void doOnCreate(Bundle savedInstanceState) {

        reinitializeOnResume = true;

        // May be null when the intent lacks the extra; doReinitializeIssue later finishes the
        // activity in that case.
        currentIssueId = getIntent().getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);

        db = AppStudioCore.getInstance().getReadableDatabase();

        ourIssue = Issue.issueForIdentifier(db, currentIssueId, true);

        boolean isSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        setWindowFeatures();
        setActivityTheme(isSmartPhone);

        // The layout choice decides which optional views (scrubber, bottom bar, drawer) exist for
        // the lookups below.
        int contentView = getContentViewId(isSmartPhone);
        setContentView(contentView);

        configureActionBar(isSmartPhone);

        // The layout must contain an AppStudioViewPager under R.id.flipper, because
        // configureFlipper uses it without a null check.
        mFlipper = (AppStudioViewPager) findViewById(R.id.flipper);
        configureFlipper(mFlipper);

        // Initlialize the scrubber for phone
        mScrubber = (Scrubber) findViewById(R.id.scrubber);
        configureScrubber(mScrubber);

        // Later code such as playAudio and handleAudioAction uses this bar directly, so every
        // layout is expected to provide R.id.audio_controller.
        mAudioControllerBar = (AudioControllerBar) findViewById(R.id.audio_controller);
        configureAudioControllerBar(mAudioControllerBar);

        // Get our bottombar in case phone or tablet
        mPageViewBottomBar = (PageViewBottomBar) findViewById(R.id.pageview_bottom_bar);
        // configurePageViewBottomBar tolerates null, so tablet layouts without the bar need no
        // special case.
        configurePageViewBottomBar(mPageViewBottomBar);

        // Only the left-navigation tablet layout has this view. Elsewhere findViewById returns
        // null and configureDrawerLayout does nothing.
        mTabletDrawerLayout = (DrawerLayout) findViewById(R.id.tablet_drawer_layout);
        configureDrawerLayout(mTabletDrawerLayout);

        // The navigation provider is the bottom bar, so this call must follow its lookup. On
        // layouts without the bar, null is passed and no back or forward buttons are wired.
        configureNavigationProvider(getNavigationProvider());

        // Runs on every create against the writable database.
        createTagFavourites();

    }

    /**
     * Wires the drawer toggle only when left navigation is enabled and the layout has a drawer.
     * Opening the drawer also shows the action bar, through the overridden onDrawerOpened.
     */
    public void configureDrawerLayout(DrawerLayout drawerLayout) {
        if (Constants.ENABLE_TABLET_PAGE_LEFT_NAV) {
            if (drawerLayout != null) {
                drawerLayout.setScrimColor(getResources().getColor(
                        R.color.light_translucent_black));

                mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        R.drawable.ic_drawer, R.string.drawer_open,
                        R.string.drawer_close) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        showActionBar();
                    }
                };

                drawerLayout.setDrawerListener(mDrawerToggle);
            }
        }
    }

    public void createTagFavourites() {
        UserTag.createTagFavorites(AppStudioCore.getInstance().getWritableDatabase());
    }

    /**
     * Empty hook called from doOnCreate with the scrubber found in the layout, which may be null.
     */
    protected void configureScrubber(Scrubber scrubber) {
        // Override this to configure our scrubber
    }

    /**
     * Sets the title and home affordance, applies the background hook, then shows the bar; the
     * first and last steps apply only on tablets.
     */
    protected void configureActionBar(boolean isSmartPhone) {
        customTabletActionBar(isSmartPhone);
        setActionBarBackground();
        showActionBar();
    }

    /**
     * Routes the provider's back and forward clicks to handleBackKeyPressed and
     * handleForwardKeyPressed. The final parameter lets each listener hand the same provider on,
     * so those handlers can enable or disable its buttons.
     */
    protected void configureNavigationProvider(
            final PageViewNavigationProvider navigationProvider) {
        if (navigationProvider != null) {
            navigationProvider
                    .setOnBackClickListener(new PageViewNavigationProvider.OnNavigationBackClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleBackKeyPressed(navigationProvider);
                        }
                    });

            navigationProvider
                    .setOnForwardClickListener(new PageViewNavigationProvider.OnNavigationForwardClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleForwardKeyPressed(navigationProvider);
                        }
                    });
        }
    }

    /**
     * Wires the phone bottom bar's bookmark, search, audio, drawer and share actions to the
     * matching handlers. A null bar, as on tablet layouts, is skipped.
     */
    protected void configurePageViewBottomBar(
            PageViewBottomBar pageViewBottomBar) {
        if (pageViewBottomBar != null) {

            pageViewBottomBar
                    .setBookmarkAction(new PageViewBottomBar.onBookmarkClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The bookmark is toggled directly only when the popup flag is off and
                            // the phone content list is enabled. In every other case a dialog
                            // offers toggling or listing, so the user confirms first.
                            if (!Constants.BOOKMARK_POPUP_SHOWN
                                    && Constants.ENABLE_PHONE_CONTENT_LIST) {
                                bookmarkClick();
                            } else {
                                BookmarkManager bookmarkManager = AppStudioCore.getInstance().getBookmarkManager();
                                String pageIdentifier = ourIssue
                                        .getLastViewedPageId();

                                // The lookup also takes the screen orientation, so the dialog
                                // reflects the bookmark state for the orientation currently shown.
                                boolean isBookmarked = bookmarkManager
                                        .isBookmarkedPage(pageIdentifier,
                                                isLandscape());

                                PhoneBookmarkOptionDialog dialog = new PhoneBookmarkOptionDialog(
                                        PageViewActivity.this,
                                        new PhoneBookmarkDialogAction(),
                                        isBookmarked);

                                dialog.show();

                            }
                        }

                    });

            // Hands the activity itself to the bar as the target for search actions.
            pageViewBottomBar.setSearchAction(this);

            pageViewBottomBar.setOnAudioClickListener(new PageViewBottomBar.onAudioClickListener() {

                @Override
                public void onClick(View v) {

                    handleAudioAction();

                }
            });

            pageViewBottomBar
                    .setOnVerticalDrawerOpenCloseListener(new PageViewBottomBar.OnVerticalDrawerOpenCloseListener() {

                        @Override
                        public void onDrawerOpen() {

                            // While the controller bar is visible it moves up when the vertical
                            // drawer opens and back down when it closes; a hidden controller is
                            // left alone.
                            if (mAudioControllerBar.isVisible()) {
                                mAudioControllerBar.moveUpAudioController();
                            }

                        }

                        @Override
                        public void onDrawerClose() {

                            if (mAudioControllerBar.isVisible()) {
                                mAudioControllerBar.moveDownAudionController();
                            }

                        }
                    });

            pageViewBottomBar.setOnShareClickListener(new PageViewBottomBar.OnShareClickListener() {

                @Override
                public void onClick(View v) {
                    handleShareAction();
                }
            });

        }
    }

    /**
     * Sets the pager's offscreen page limit to 4 on phones and 2 on tablets. It sizes the pager to
     * at least the display, and makes it the anchor for media controllers shown by the core.
     */
    protected void configureFlipper(AppStudioViewPager flipper) {

        if (AppStudioCore.getInstance().isSmartPhone()) {
            flipper.setOffscreenPageLimit(4);
        } else {
            flipper.setOffscreenPageLimit(2);
        }

        Display display = getDisplay();

        flipper.setMinimumWidth(display.getWidth());
        flipper.setMinimumHeight(display.getHeight());

        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        appStudioCore.setMediaControllerAnchor(flipper);
    }

    /**
     * Wires the controller bar's stop, play/pause, loop and seek controls straight to the shared
     * media player. Each listener reads the player's state back into the bar afterwards, so the
     * buttons show what the player actually did.
     */
    protected void configureAudioControllerBar(
            final AudioControllerBar audioControllerBar) {
        if (audioControllerBar != null) {

            audioControllerBar
                    .setOnStopAudioClickListener(new AudioControllerBar.onStopAudioClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Stop hides the bar and only pauses the player. The source stays
                            // loaded, so playAudio with the same path can start it again without
                            // preparing.
                            audioControllerBar.dismissAudioControllerBar();

                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();
                            }

                            audioControllerBar
                                    .setPlayAndPauseButton(mMediaPlayer
                                            .isPlaying());

                        }
                    });

            audioControllerBar
                    .setOnPlayAndPauseAudioClickListener(new AudioControllerBar.onPlayAndPauseAudioClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();

                            } else {
                                mMediaPlayer.start();
                                // Restarts the once-a-second position updater, which stops itself
                                // when playback stops.
                                startPlayProgressUpdater();

                            }
                            audioControllerBar.setPlayAndPauseButton(mMediaPlayer
                                    .isPlaying());

                        }
                    });

            audioControllerBar.setOnLoopClickListener(new AudioControllerBar.OnLoopClickListener() {

                @Override
                public void onClick(View v) {

                    // Flips looping on the player first, then shows the player's resulting state
                    // on the button.
                    mMediaPlayer.setLooping(!mMediaPlayer.isLooping());
                    audioControllerBar.setLoopButton(mMediaPlayer.isLooping());
                }
            });

            audioControllerBar
                    .setOnSeekBarChangeListener(new AudioControllerBar.onSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // Only user drags seek the player; progress changes made by code are
                            // ignored. Because startMediaPlayer sets the seek bar maximum to the
                            // duration in milliseconds, progress is a position in milliseconds:
                            // dragging halfway along a 180000 ms track seeks to 90000.
                            if (fromUser) {
                                mMediaPlayer.seekTo(seekBar.getProgress());
                            }

                        }
                    });
        }
    }

    /**
     * Picks one of three layouts: the phone layout, or the tablet layout with or without left
     * navigation depending on the flag.
     */
    protected int getContentViewId(boolean isSmartPhone) {
        int result = 0;
        if (isSmartPhone) {
            result = R.layout.phone_pageview;
        } else {
            if (Constants.ENABLE_TABLET_PAGE_LEFT_NAV) {
                result = R.layout.tablet_pageview_with_left_nav;
            } else {
                result = R.layout.tablet_pageview;
            }
        }
        return result;
    }

    /**
     * Must run before setContentView. Tablets get an action bar that overlays the content, plus
     * fullscreen. The accelerate extra adds the hardware acceleration window flag, which is why
     * reinitializeIssue restarts the activity when an issue needs the other setting.
     */
    protected void setWindowFeatures() {
        Window window = getWindow();

        boolean isSmartPhone = AppStudioCore.getInstance().isSmartPhone();

        if (!isSmartPhone) {
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        boolean accelerate = getIntent().getBooleanExtra(EXTRA_KEY_ACCELERATE,
                false);

        if (accelerate) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

    }

    /**
     * Disables back at once so repeated taps wait for the update. It copies the current top of the
     * back stack onto the forward stack and shows the page returned by popAndPeekPageId. After 300
     * ms it keeps back disabled when the back stack has 0 or 1 entries and enables forward, since
     * the forward stack now holds at least the page just left.
     */
    protected void handleBackKeyPressed(final PageViewNavigationProvider navigationProvider) {
        navigationProvider.disableBackAction();
        pageForwardHistory.pushPageIdentifier(historyManager.peekPageId());
        if (mFlipper != null)
            mFlipper.setPageByIdentifier(historyManager.popAndPeekPageId(),
                    false, true);

        View view = (View) navigationProvider;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (historyManager.getSize() == 1
                        || historyManager.getSize() == 0) {
                    navigationProvider.disableBackAction();
                }
                navigationProvider.enableForwardAction();
            }

        };

        view.postDelayed(runnable, 300);
    }

    /**
     * Disables forward at once, then shows the page popped from the forward stack. After 300 ms it
     * re-enables forward only if more pages remain. With two forward entries, one tap leaves one
     * entry and the button comes back; a second tap empties the stack and the button stays off.
     */
    protected void handleForwardKeyPressed(
            final PageViewNavigationProvider navigationProvider) {
        navigationProvider.disableForwardAction();
        if (mFlipper != null)
            mFlipper.setPageByIdentifier(pageForwardHistory.popPageId(), true,
                    true);

        View view = (View) navigationProvider;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (pageForwardHistory.pageHistoryIsEmpty()) {
                    navigationProvider.disableForwardAction();
                } else {
                    navigationProvider.enableForwardAction();
                }
            }

        };

        view.postDelayed(runnable, 300);

    }

    /**
     * Returns the bottom bar as the provider, or null when the layout has none; callers must check
     * for null.
     */
    protected PageViewNavigationProvider getNavigationProvider() {
        PageViewNavigationProvider result = null;
        if (mPageViewBottomBar != null) {
            result = mPageViewBottomBar;
        }
        return result;
    }

    /**
     * Shares the current page's first content. If it has a social comment that is neither null,
     * the text "null", nor empty, the comment is shared through sharePage; otherwise an email with
     * a screenshot is prepared. Without content nothing happens.
     */
    public void handleShareAction() {
        Content content = getIssueCurrentContents();
        if (content != null) {
            String socialComment = content.getSocialComment();
            if (socialComment != null && !socialComment.equals("null")
                    && !"".equals(socialComment)) {
                sharePage(content);
            } else {
                shareByGmail();
            }
        }

    }

    /**
     * Phone path for the audio controller. It passes whether the bottom bar's vertical drawer is
     * open so the bar is placed accordingly. Unlike handleAudioMenuItem it does not check that the
     * player has a source.
     */
    public void handleAudioAction() {
        if (!mAudioControllerBar.isVisible()) {
            mAudioControllerBar.showAudioController(mPageViewBottomBar
                    .isVerticalDrawerOpen());
        } else {
            mAudioControllerBar.dismissAudioControllerBar();
        }

    }

    /**
     * Parcels both history stacks and the audio state. The keys must match the ones read in
     * onRestoreInstanceState and onRestoreAudioState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("forwardHistory", pageForwardHistory);
        outState.putParcelable("backHistory", historyManager);
        onSaveAudioState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored stacks replace the ones set by the field
        // initializers before the audio state is restored.
        super.onRestoreInstanceState(savedInstanceState);

        pageForwardHistory = (HistoryManager) savedInstanceState
                .getParcelable("forwardHistory");

        historyManager = (HistoryManager) savedInstanceState
                .getParcelable("backHistory");

        onRestoreAudioState(savedInstanceState);

    }

    /**
     * The path is always written, possibly as null. Duration, position and loop are written only
     * when a path exists, so the restore side reads them only in that case.
     */
    public void onSaveAudioState(Bundle outState) {
        outState.putString("audio_path", mMediaPlayer.getLastDataPath());

        if (mMediaPlayer.getLastDataPath() != null) {
            outState.putInt("audio_max", mMediaPlayer.getDuration());
            outState.putInt("audio_position", mMediaPlayer.getCurrentPosition());
            outState.putBoolean("audio_loop", mMediaPlayer.isLooping());
        }
    }

    /**
     * With a saved path, it enables the audio action, restores the controller bar and resumes the
     * player at the saved position. For example, position 30000 and max 180000 put both the bar
     * and the player 30 seconds into a three-minute track. Without a path it only disables the
     * audio menu item, if the menu exists.
     */
    public void onRestoreAudioState(Bundle savedInstanceState) {

        String audioPath = savedInstanceState.getString("audio_path");

        if (audioPath != null) {
            enableAudioActionItem();
            int position = savedInstanceState.getInt("audio_position");
            boolean isLooping = savedInstanceState.getBoolean("audio_loop");

            mAudioControllerBar.resumeAudioController(position,
                    savedInstanceState.getInt("audio_max"), isLooping);

            mMediaPlayer.resumeMediaPlayer(audioPath, position, isLooping);

        } else {

            if (audioMenuItem != null) {
                audioMenuItem.setEnabled(false);
            }
        }
    }

    /**
     * Prefers the bottom bar. The menu item is enabled only when there is no bottom bar.
     */
    public void enableAudioActionItem() {

        if (mPageViewBottomBar != null) {
            mPageViewBottomBar.enableAudioAction();
        } else if (audioMenuItem != null) {
            audioMenuItem.setEnabled(true);
        }

    }

    /**
     * Syncs the drawer toggle's indicator after the activity's state is restored, as the support
     * toggle requires; there is no toggle without a left-navigation drawer.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    // -----------------------------------END OF ACTIVTITY LIFE CYCLE AND
    // CALLBACKS-----------------------------------
    public void bookmarkClick() {

        // Toggles the bookmark of the last viewed page for the current orientation. It deletes an
        // existing bookmark, or saves a new one and tracks the addition. The bottom bar icon is
        // set to the new state.
        BookmarkManager bookmarkManager = AppStudioCore.getInstance().getBookmarkManager();
        String pageIdentifier = ourIssue.getLastViewedPageId();

        boolean isBookmarked = bookmarkManager.isBookmarkedPage(pageIdentifier,
                isLandscape());

        if (isBookmarked) {
            bookmarkManager.deleteBookmark(pageIdentifier);
        } else {
            bookmarkManager.saveBookmark(getPage(pageIdentifier));
            AppStudioCore.getInstance().getGATracker().trackAddBookmarkEvent(ourIssue);
        }

        mPageViewBottomBar.setBookmarkIcon(!isBookmarked);
        // Passes the state from before the toggle, matching the toast below, which says removed
        // when the page was bookmarked.
        mPageViewBottomBar.setBookmarkToastText(isBookmarked);

        // The toast is shown only when the bottom bar is not visible.
        if (mPageViewBottomBar.getVisibility() != View.VISIBLE) {
            Toast.makeText(
                    this,
                    isBookmarked ? R.string.removed_from_bookmarks
                            : R.string.added_to_bookmarks, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    public boolean onSearchRequested() {

        Bundle searchBundle = new Bundle();
        searchBundle.putString(EXTRA_KEY_ISSUE_IDENTIFIER, getCurrentIssueId());

        // Starts the platform search with no initial query, without preselected text and without
        // global search.
        startSearch(null, false, searchBundle, false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        if (isLandscape()) {
            inflater.inflate(R.menu.appstudio_landscape_menu, menu);
        } else {
            inflater.inflate(R.menu.appstudio_portrait_menu, menu);
        }

        // Configure our menu items
        audioMenuItem = menu.findItem(R.id.menu_audio);
        // Audio stays disabled until the player has been given a source.
        audioMenuItem.setEnabled(mMediaPlayer.isInitialized());

        MenuItem contentsItem = menu.findItem(R.id.menu_contents);

        contentsItem.setVisible(Constants.ENABLE_TABLET_CONTENTS);

        MenuItem shareItem = menu.findItem(R.id.menu_share);

        shareItem.setVisible(Constants.ENABLE_TABLET_SHARE);

        addBookmarkMenuItem = menu.findItem(R.id.menu_add_bookmark);
        MenuItem bookmarkItem = menu.findItem(R.id.menu_bookmark_manager);
        addBookmarkMenuItem.setVisible(Constants.ENABLE_TABLET_BOOKMARK);
        bookmarkItem.setVisible(Constants.ENABLE_TABLET_BOOKMARK);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchMenuItem.setVisible(Constants.ENABLE_TABLET_SEARCH);

        addNoteMenuItem = menu.findItem(R.id.menu_current_note);

        return !AppStudioCore.getInstance().isSmartPhone();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Page currentPage = getPage(ourIssue.getLastViewedPageId());

        refreshBookmarkItem(currentPage);

        refreshNoteItem(currentPage);

        return true;
    }

    /**
     * Reads the bookmark state straight from UserBookmark with the activity's database rather than
     * through the bookmark manager. The edit icon shows when the page is bookmarked for this
     * orientation, the add icon otherwise.
     */
    public void refreshBookmarkItem(Page currentPage) {
        // Refresh our bookmark Item
        if (Constants.ENABLE_TABLET_BOOKMARK
                && addBookmarkMenuItem != null) {
            boolean isBookmarked = UserBookmark.isBookmarked(db, currentPage,
                    isLandscape());

            if (isBookmarked) {
                addBookmarkMenuItem
                        .setIcon(R.drawable.icon_tablet_edit_bookmark);
            } else {
                addBookmarkMenuItem
                        .setIcon(R.drawable.icon_tablet_add_bookmark);
            }
        }
    }

    /**
     * The note icon turns blue when the current page has a note for the current orientation.
     */
    public void refreshNoteItem(Page currentPage) {

        if (addNoteMenuItem != null) {

            // Is there a note on the page?
            boolean isPageHasNote = UserNote
                    .isPageHasNote(currentPage, isLandscape());

            int imageRef = isPageHasNote ? R.drawable.icon_add_note_blue
                    : R.drawable.icon_add_note;
            addNoteMenuItem.setIcon(imageRef);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Allow the left drawer to catch the item if needed
        if (Constants.ENABLE_TABLET_PAGE_LEFT_NAV) {

            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        if (id == android.R.id.home) {

            // Without left navigation, home leaves the issue; with it, the toggle above has
            // already handled home.
            handleActionBarHomeButton();

        } else if (id == R.id.menu_contents) {

            showContentsView();

        } else if (id == R.id.menu_issues) {

            // Leaving to the issue list only finishes this activity; see
            // finishAndStartIssueManagerStandalone.
            finishAndStartIssueManagerStandalone();
        } else if (id == R.id.menu_audio) {

            if (mMediaPlayer != null) {
                handleAudioMenuItem();

            }

        } else if (id == R.id.menu_help) {

            // Asks the WebUrlReceiver to open the help link by broadcast rather than starting an
            // activity directly, then tracks the visit.
            Intent webIntent = new Intent(WebUrlReceiver.ACTION_INTENT);
            webIntent.putExtra(WebUrlReceiver.WEB_URL,
                    getString(R.string.help_link));
            sendBroadcast(webIntent);
            AppStudioCore.getInstance().getGATracker().trackHelpPage();
        } else if (id == R.id.menu_add_bookmark) {

            // An existing bookmark for this page and orientation is edited; otherwise a new one is
            // added.
            if (UserBookmark.isBookmarked(db,
                    getPage(ourIssue.getLastViewedPageId()), isLandscape())) {
                // Already bookmarked, let the user edit it
                editBookmarkOnTablet();

            } else {
                addBookmarkOnTablet();

            }
        } else if (id == R.id.menu_bookmark_manager) {
            // Show bookmark Manager
            Intent intent = new Intent(this, TabletBookmarkActivity.class);
            // Passes the raw currentIssueId; the note manager below passes the loaded issue's
            // identifier instead.
            intent.putExtra(EXTRA_KEY_ISSUE_IDENTIFIER, this.currentIssueId);
            startActivityForResult(intent, REQUEST_CODE_VIEW_BOOKMARK);

        } else if (id == R.id.menu_current_note) {
            showNoteView();
        } else if (id == R.id.menu_note_manager) {
            // Uses the bookmark request code, so a page picked in the note manager goes through
            // handleActivityCallBack the same way as a bookmark pick.
            Intent intent = new Intent(this, TabletNoteActivity.class);
            intent.putExtra(EXTRA_KEY_ISSUE_IDENTIFIER, ourIssue.getIdentifier());
            startActivityForResult(intent, REQUEST_CODE_VIEW_BOOKMARK);

        } else if (id == R.id.menu_share) {
            handleShareAction();
        } else if (id == R.id.menu_search) {
            // Allow popup to search
            showSearchView();

        }

        return true;

    }

    /**
     * With left navigation the drawer toggle handles home, so this only acts when that feature is
     * off.
     */
    public void handleActionBarHomeButton() {
        if (!Constants.ENABLE_TABLET_PAGE_LEFT_NAV) {
            finishAndStartIssueManagerStandalone();
        }
    }

    /**
     * Builds the search view once per loaded issue; doReinitializeIssue drops it so the next call
     * rebuilds it for the new issue. Reopening an existing view highlights its last query on the
     * current page again.
     */
    public void showSearchView() {
        if (tabletSearchView == null) {
            tabletSearchView = (TabletSearchView) getLayoutInflater().inflate(
                    R.layout.tablet_search_view, null);
            tabletSearchView.setCurrentIssueIdentifier(ourIssue.getIdentifier());
            tabletSearchView.setCurrentOrientation(getOrientation());
        } else {
            // Highlight the previous query again
            highlightSearchTermOnCurrentPage(tabletSearchView.getCurrentQuery());
        }

        final PopupWindow searchPopupWindow = createPopupWindow(tabletSearchView);

        // The previous query comes from a static field on the core, so it carries over between
        // popups and issues.
        tabletSearchView.setPreviousQuery(AppStudioCore.searchQuery);

        tabletSearchView
                .setOnResultItemClickListener(new TabletSearchView.OnResultItemClickListener() {

                    @Override
                    public void onResultItemClick(String pageIdentifier,
                                                  String issueIdentifier) {
                        // A click without an issue identifier is ignored and the popup stays open.
                        if (issueIdentifier != null) {

                            // We just take a snap shot of this
                            AppStudioCore.searchQuery = tabletSearchView
                                    .getCurrentQuery();

                            // A result in another issue goes through reinitializeIssue, which may
                            // restart the activity; a result in this issue only moves the pager.
                            if (!issueIdentifier.equals(ourIssue.getIdentifier())) {
                                reinitializeIssue(issueIdentifier,
                                        pageIdentifier);

                            } else {
                                mFlipper.setPageByIdentifier(pageIdentifier,
                                        true);
                            }

                            searchPopupWindow.dismiss();

                            highlightSearchTermOnCurrentPage(AppStudioCore.searchQuery);

                        }
                    }
                });

    }

    /**
     * Null or empty queries are skipped, so no empty highlight is sent to the pager.
     */
    public void highlightSearchTermOnCurrentPage(String searchQuery) {

        if (searchQuery != null && !"".equals(searchQuery)) {
            mFlipper.highlightSearchTerm(searchQuery);

        }
    }

    /**
     * Opens a note popup for the last viewed page. Because the note may have been added or
     * removed, the note icon is refreshed when the popup is dismissed.
     */
    public void showNoteView() {
        TabletPopUpNoteView noteView = (TabletPopUpNoteView) getLayoutInflater()
                .inflate(R.layout.tablet_note_pop_up_view, null);
        noteView.setCurrentPage(getPage(getCurrentIssue()
                .getLastViewedPageId()));
        final PopupWindow popupWindow = createPopupWindow(noteView);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                refreshNoteItem(getPage(ourIssue
                        .getLastViewedPageId()));
            }
        });

    }

    /**
     * Opens a popup to add a bookmark, prefilled with the page's title from the core's title
     * provider. Closing the view dismisses the popup, and saving tracks the event. The menu icon
     * is refreshed later by onPrepareOptionsMenu, as no dismiss listener is set here.
     */
    public void addBookmarkOnTablet() {

        TabletAddBookmarkView addBookmarkView = (TabletAddBookmarkView) getLayoutInflater()
                .inflate(R.layout.tablet_add_bookmark_view, null);

        Page currentPage = getPage(getCurrentIssue()
                .getLastViewedPageId());

        addBookmarkView.setBookmarkEditText(AppStudioCore.getInstance()
                .getUserItemTitleProvider().getUserItemTitle(currentPage));
        addBookmarkView.setCurrentPage(currentPage);

        final PopupWindow popupWindow = createPopupWindow(addBookmarkView);

        addBookmarkView.setCloseViewListener(new CloseViewListener() {

            @Override
            public void notifyViewClose() {
                popupWindow.dismiss();
            }
        });

        addBookmarkView
                .setBookmarkSavedListener(new TabletAddBookmarkView.BookmarkSavedListener() {
                    @Override
                    public void notifyBookmarkSaved() {

                        notifyBookmarkIsSaved(getCurrentIssue()
                                .getLastViewedPageId());

                    }

                });

    }

    /**
     * Tracks by page identifier, while bookmarkClick tracks the issue.
     */
    public void notifyBookmarkIsSaved(String pageIdentifier) {

        AppStudioCore.getInstance().getGATracker().trackAddBookmarkEvent(pageIdentifier);

    }

    /**
     * Loads the bookmark for this page, issue and orientation and does nothing when there is none.
     * The popup is filled with the bookmark's tags and name, and on dismiss the bookmark icon is
     * refreshed because the bookmark may have been changed or removed.
     */
    public void editBookmarkOnTablet() {
        TabletEditBookmarkView editBookmarkView = (TabletEditBookmarkView) getLayoutInflater()
                .inflate(R.layout.tablet_edit_bookmark_view, null);
        UserBookmark bookmark = UserBookmark.getBookmark(db,
                ourIssue.getLastViewedPageId(), ourIssue, isLandscape());

        if (bookmark != null) {
            editBookmarkView.setSelectedTags(bookmark);// Refresh the List with Tags
            editBookmarkView.setBookmarkEditText(bookmark.name);

            final PopupWindow popupWindow = createPopupWindow(editBookmarkView);
            editBookmarkView.setCloseViewListener(new CloseViewListener() {

                @Override
                public void notifyViewClose() {
                    popupWindow.dismiss();

                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    refreshBookmarkItem(getPage(ourIssue
                            .getLastViewedPageId()));
                }
            });
        }

    }

    /**
     * Builds a focusable 350 by 600 dip popup that closes on outside touches. The background
     * drawable is set because outside touches do not dismiss a popup without one on older
     * platforms. Showing is posted to the pager's queue and the popup is returned at once, so
     * listeners that callers attach right after this call are in place before it appears.
     */
    public PopupWindow createPopupWindow(View view) {

        final PopupWindow popupWindow = new PopupWindow(view, AppStudioCore.getInstance()
                .convertDipToPixels(350),
                AppStudioCore.getInstance().convertDipToPixels(600), true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mFlipper.post(new Runnable() {

            @Override
            public void run() {
                // Placed at the pager's top right corner, offset 100 dip and 70 dip as converted
                // by the core.
                popupWindow.showAtLocation(mFlipper, Gravity.RIGHT | Gravity.TOP,
                        AppStudioCore.getInstance().convertDipToPixels(100),
                        AppStudioCore.getInstance().convertDipToPixels(70));
            }
        });

        return popupWindow;
    }

    /**
     * Offers the new issue after a config update. View finishes this activity and opens the issue
     * manager activity named by the core; cancel only closes the dialog.
     */
    public void newIssueReminder() {
        AlertDialog addBookmarkDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.new_issue)
                .setMessage(R.string.view_new_issue)
                .setPositiveButton(R.string.view,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                finish();
                                Intent intent = new Intent(
                                        PageViewActivity.this,
                                        AppStudioCore
                                                .getInstance()
                                                .getIssueManagerActivityClass());
                                startActivity(intent);
                            }

                        })
                .setNegativeButton(R.string.cancel,
                        (DialogInterface.OnClickListener) null).show();

    }

    // Data Accessors
    public String getCurrentIssueId() {
        return currentIssueId;
    }

    public Issue getCurrentIssue() {
        return ourIssue;
    }

    /**
     * Refreshes the db field with the readable database on every call, then looks up the page by
     * identifier.
     */
    public Page getPage(String pageIdentifier) {
        db = AppStudioCore.getInstance().getReadableDatabase();

        return Page.pageForIdentifier(db, pageIdentifier);
    }

    /**
     * Returns the identifier of the page's first content after a lazy refresh. It returns null for
     * a null page, a page without content, or a database error, which is logged.
     */
    public String getArticleId(Page page) {
        String articleId = null;

        if (page != null) {
            Content content = page.getFirstContent(db);

            if (content != null) {

                try {
                    content.refreshIfLazy(db);
                    articleId = content.getIdentifier();
                } catch (DatabaseException e) {
                    Log.e(TAG, "getArticleId refresh error " + e);
                }
            }
        }

        return articleId;
    }

    // ------------ MAIL TO
    public void handleMailTo(String mailURL) {

        // Turns a mailto URL into a send intent carrying its recipient, subject and body.
        MailTo mailTo = MailTo.parse(mailURL);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND)
                .setType("plain/text")
                .putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{mailTo.getTo()})
                .putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject())
                .putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());

        // Starting the intent throws when no app can handle it; any throwable is logged and the
        // user gets the failure dialog instead of a crash.
        try {
            startActivityForResult(intent, REQUEST_CODE_SEND_MAIL);
        } catch (Throwable t) {
            Log.w(TAG, "A problem occurred trying to open the email app.", t);
            showFailedEmailDialog();
        }

    }

    public void showFailedEmailDialog() {
        AlertDialog failedEmailDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.email_failed_title)
                .setMessage(R.string.email_failed_message)
                .setPositiveButton(R.string.ok,
                        (DialogInterface.OnClickListener) null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        reinitializeOnResume = false;

        if (requestCode == REQUEST_CODE_VIEW_CONTENTS
                || requestCode == REQUEST_CODE_VIEW_BOOKMARK
                || requestCode == SEARCH_CALL_BACK) {
            handleActivityCallBack(requestCode, data);

        } else if (requestCode == REQUEST_CODE_SEND_MAIL) {
            // A mail result is tracked only when it carries data.
            if (data != null) {
                AppStudioCore.getInstance().getGATracker().trackEmailEvent(ourIssue);
            }

        } else if (requestCode == REQUEST_CODE_SHARE_BY_EMAIL) {
            AppStudioCore.getInstance().getGATracker().trackShareEvent(ourIssue);
        } else if (requestCode == REQUEST_CODE_PLAY_VIDEO) {
            // Track how long the video was played

            long timeSpent = System.currentTimeMillis()
                    - mFlipper.getVideoStartTime();
            // Playback time is the wall-clock time since the pager recorded the video start, cut
            // to int milliseconds. For example, a start 12000 ms ago is reported as 12000, and an
            // int holds roughly 24 days.
            AppStudioCore.getInstance().getGATracker()
                    .trackPlayVideoEvent(ourIssue,
                            mFlipper.getWebVideoUrl(), (int) timeSpent);
        }

    }

    /**
     * When a result names a page, the method jumps to it. The issue is reloaded first only when
     * the result names a different, non-empty issue identifier. After the contents screen, the
     * bottom bar's bookmark icon is refreshed for whatever page is now current.
     */
    public void handleActivityCallBack(int requestCode, Intent data) {

        if (data != null) {
            String desiredPageIdentifier = data.getStringExtra(EXTRA_KEY_PAGE_ID);
            String desiredIssueIdentifier = data
                    .getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);

            if (desiredPageIdentifier != null) {
                // User has clicked on a page id set, means we want to go to a
                // particular article.
                if (desiredIssueIdentifier != null
                        && desiredIssueIdentifier.length() > 0
                        && !currentIssueId.equals(desiredIssueIdentifier)) {
                    // We have clicked on something that is outside of our
                    // current issue view
                    reinitializeIssue(desiredIssueIdentifier,
                            desiredPageIdentifier);
                } else {
                    // Just Display the page
                    mFlipper.setPageByIdentifier(desiredPageIdentifier, true);
                }
            }
        }

        if (requestCode == REQUEST_CODE_VIEW_CONTENTS
                && mPageViewBottomBar != null) {
            mPageViewBottomBar.setBookmarkIcon(AppStudioCore.getInstance()
                    .getBookmarkManager()
                    .isBookmarkedPage(ourIssue.getLastViewedPageId(), isLandscape()));
        }

    }

    // ------------------------------------BASIC ACTIVITY
    // ESTENTIALS------------------------------------------
    @Override
    public void onLowMemory() {

        // Asks the runtime for a garbage collection after the base handling.
        super.onLowMemory();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveOurIssue();

        ApplicationConfigManager applicationManager = getAppConfigManager();
        applicationManager
                .unRegisterForApplicationConfigJsonUpdates(configUpdateReceiver);

        mFlipper.stopInteractiveElements();

        // Pause the media player if it is playing
        if (mMediaPlayer.isInitialized()) {

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();

                if (mAudioControllerBar != null) {
                    mAudioControllerBar.setPlayAndPauseButton(mMediaPlayer
                            .isPlaying());
                }

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reinitialize issue
        if (reinitializeOnResume) {
            // The flag is cleared before reloading, so only one resume reloads per create unless
            // doOnCreate runs again.
            reinitializeOnResume = false;

            reinitializeIssue();
        } else if (!mFlipper.isPagerAdapterAvailable()) {

            reinitializeIssue();
            requestToggleActionBarDelayed(2000);
        } else {
            this.configureSearch();
            mFlipper.startInteractiveElements();
        }

        ApplicationConfigManager applicationManager = getAppConfigManager();
        applicationManager
                .registerForApplicationConfigJsonUpdates(configUpdateReceiver);

        refreshActionBar();

    }

    /**
     * Refreshes the menu icons and the bottom bar's bookmark icon from the last viewed page.
     */
    public void refreshActionBar() {

        Page currentPage = getPage(ourIssue.getLastViewedPageId());

        refreshBookmarkItem(currentPage);

        refreshNoteItem(currentPage);

        if (mPageViewBottomBar != null) {
            BookmarkManager bookmarkManager = AppStudioCore.getInstance().getBookmarkManager();

            boolean isBookmarked = bookmarkManager.isBookmarkedPage(
                    currentPage, isLandscape());
            mPageViewBottomBar.setBookmarkIcon(isBookmarked);

        }

    }

    /**
     * Applies a search result picked in SearchActivity, read from its static getters. A result in
     * another issue reloads that issue at the result page. A result in this issue moves the pager
     * when it has a page. After 1000 ms the query is highlighted, giving the pager time to show
     * the target page.
     */
    protected void configureSearch() {
        String searchIssueId = SearchActivity.oneTimeGetSearchIssueIdentifier();
        if (searchIssueId != null) {
            if (!searchIssueId.equals(currentIssueId)) {
                reinitializeIssue(searchIssueId,
                        SearchActivity.oneTimeGetSearchPageIdentifier());
            } else {

                // Otherwise don't re-initialize
                String oneTimeSearchIdentifier = SearchActivity
                        .oneTimeGetSearchPageIdentifier();

                if (oneTimeSearchIdentifier != null) {
                    mFlipper.setPageByIdentifier(oneTimeSearchIdentifier, true);

                }

            }

            mFlipper.postDelayed(new Runnable() {

                @Override
                public void run() {
                    String currentQuery = SearchActivity.oneTimeGetQuery();
                    highlightSearchTermOnCurrentPage(currentQuery);

                }
            }, 1000);

        }
    }

    /**
     * Empties both stacks and disables both buttons on the bottom bar when there is one.
     */
    public void clearBackAndForwardHistory() {
        historyManager.clearHistory();
        pageForwardHistory.clearHistory();

        if (mPageViewBottomBar != null) {
            mPageViewBottomBar.disableBackAction();
            mPageViewBottomBar.disableForwardAction();
        }

    }

    /**
     * The reverse preference of enableAudioActionItem: it disables the menu item when the menu
     * exists, and the bottom bar's action only when it does not.
     */
    public void clearAudioHistory() {

        if (audioMenuItem != null) {
            audioMenuItem.setEnabled(false);
        } else {
            if (mPageViewBottomBar != null) {
                mPageViewBottomBar.disableAudioAction();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

    }

    // Re-initializes the ourIssue and will clear out any previously
    // loaded issue.

    protected void reinitializeIssue() {
        // Reloads the current issue at its last viewed page.
        reinitializeIssue(currentIssueId, null);
    }

    // -----------REINITIALISE
    // ISSUE-----------------------------------------------------------------------
    public void reinitializeIssue(final String newIssueIdentifier,
                                  final String pageIdToLoadIdentifier) {
        // When the issue changes, or none is loaded yet, it first asks PageProperties whether the
        // new issue needs hardware acceleration. If the answer differs from this activity's
        // accelerate extra, a fresh PageViewActivity is started with the other setting. For
        // example, an activity opened without acceleration and an issue that needs it give a
        // restart with true. Otherwise, and whenever the issue is unchanged, the issue is loaded
        // in place.
        if (currentIssueId == null || !currentIssueId.equals(newIssueIdentifier)) {
            final boolean isHardwareAccelerated = getIntent().getBooleanExtra(
                    EXTRA_KEY_ACCELERATE, false);

            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            PageProperties.shouldAccelerateIssue(this, db, newIssueIdentifier,
                    new PageProperties.AccelerationCallback() {

                        @Override
                        public void notifyAcceleration(boolean shouldAccelerate) {
                            if (shouldAccelerate != isHardwareAccelerated) {
                                AppStudioCore.getInstance().startPageViewActivity(
                                        PageViewActivity.this, newIssueIdentifier,
                                        pageIdToLoadIdentifier, shouldAccelerate);

                            } else {
                                doReinitializeIssue(newIssueIdentifier,
                                        pageIdToLoadIdentifier);
                            }
                        }
                    });
        } else {
            // Same issue as the current one
            doReinitializeIssue(newIssueIdentifier, pageIdToLoadIdentifier);
        }
    }

    /**
     * A null identifier leaves the issue list through finishAndStartIssueManagerStandalone.
     * Otherwise it clears navigation history, and clears audio only when a specific page is
     * requested. It then loads the issue, sets up the pager and title, and drops the search view
     * so it is rebuilt for this issue.
     */
    private void doReinitializeIssue(final String newIssueIdentifier,
                                     final String pageIdToLoadIdentifier) {
        currentIssueId = newIssueIdentifier;

        if (currentIssueId == null) {
            finishAndStartIssueManagerStandalone();
        } else {
            clearBackAndForwardHistory();

            // clear Audio History in case of new page Selection
            if (pageIdToLoadIdentifier != null) {
                clearAudioHistory();
            }

            // Fetch the issue from the Data Base
            db = AppStudioCore.getInstance().getReadableDatabase();

            ourIssue = Issue.issueForIdentifier(db, currentIssueId,
                    true);
            Log.logIssueView(ourIssue);

            setupComponents(pageIdToLoadIdentifier);

            updateIssueTitle();
            tabletSearchView = null;
        }
    }

    /**
     * Refuses issues that are missing or not installed. It locks orientation when the issue
     * supports only one, loads the issue into the pager, shows the requested page or else the last
     * viewed one, and prepares the scrubber. It finally records this issue as the last visited
     * one.
     */
    protected void setupComponents(String pageIdToLoadIdentifiers) {
        if ((ourIssue == null)
                || (ourIssue.getIssueState() != Issue.STATE_INSTALLED)) {
            // We shouldn't allow starting an issue that is not downloaded.
            finishAndStartIssueManagerStandalone();
        } else {
            // Set orientation for PhoneIssues
            if (ourIssue.getSupportedOrientation() == PageOrientation.LANDSCAPE
                    .getCode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            if (ourIssue.getSupportedOrientation() == PageOrientation.PORTRAIT
                    .getCode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            mFlipper.setOnChangedPageListener(this);

            // The listener is set before the first page is selected, so that selection reaches
            // onChangedPage.
            mFlipper.initializeWithIssue(this, currentIssueId);

            String lastViewedPageIdToLoadId;

            if (pageIdToLoadIdentifiers == null) {
                lastViewedPageIdToLoadId = ourIssue.getLastViewedPageId();
            } else {
                lastViewedPageIdToLoadId = pageIdToLoadIdentifiers;
            }

            mFlipper.setPageByIdentifier(lastViewedPageIdToLoadId, true);

            if (mScrubber != null) {

                mScrubber.initialize();
                // Set the click listener
                mScrubber.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrubber
                                .setGalleryOnItemClickListener(new PageViewScrubber.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(
                                            PageViewScrubber parent, View v,
                                            int position, long id) {

                                        handleScrubberItemClickListener(position);
                                    }

                                });
                    }
                }, 300);
            }

            // Save when last visited
            historyManager.saveLastVisitedIssueToApplicationConfig(ourIssue
                    .getIdentifier());

        }
    }

    /**
     * Moves the pager to the page under the tapped scrubber position, if any. Failures from
     * setCurrentPage are rethrown unchecked. The left drawer closes on layouts that have one.
     */
    public void handleScrubberItemClickListener(int position) {
        Page clickedPage = mScrubber.getPageAtPosition(position);
        if (clickedPage != null) {
            try {
                mFlipper.setCurrentPage(clickedPage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (mTabletDrawerLayout != null)
            mTabletDrawerLayout.closeDrawer(Gravity.LEFT);

    }

    @Override
    public void onChangePage(AppStudioViewPager.PageChangeType changeType) {

    }

    @Override
    public void onChangedPage(Page newPage, int newPageIndex,
                              boolean invokedByHistory, boolean pushHistory) {

        // Do Page Actions based on page changes

        doPageChangeAction(newPage, invokedByHistory, pushHistory);

        Log.logPageView(newPage, newPageIndex);

    }

    /**
     * Null for a null page; otherwise the title of the page's first content.
     */
    public String getActionBarTitle(Page newPage) {
        String result = null;
        if (newPage != null) {
            result = newPage.getFirstContentTitle(db);
        }
        return result;
    }

    /**
     * Bookkeeping after the pager settles on a page: history and navigation buttons, scrubber
     * position, tablet bars on adverts, last viewed page, tracking, orientation, title and
     * bookmark and note icons. newPage must not be null, because its identifier is read
     * unconditionally.
     */
    public void doPageChangeAction(final Page newPage,
                                   boolean invokedByHistory, boolean pushHistory) {

        final PageViewNavigationProvider navigationProvider = getNavigationProvider();
        if (navigationProvider != null) {
            // The history check runs before this page is pushed below, so the first page after a
            // history clear leaves back disabled. The 300 ms delay matches the one used by the
            // back and forward handlers.
            if (!historyManager.pageHistoryIsEmpty()) {
                View navigationProviderView = (View) navigationProvider;
                navigationProviderView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        navigationProvider.enableBackAction();
                    }
                }, 300);
            }
        }

        if (pushHistory) {
            // Pushes through the core's history manager rather than the historyManager field.
            AppStudioCore.getInstance().getHistoryManager().pushPage(newPage);
        }

        // A change not caused by history invalidates the forward stack, as in a browser.
        if (!invokedByHistory) {
            pageForwardHistory.clearHistory();
            if (navigationProvider != null) {
                navigationProvider.disableForwardAction();
            }
        }

        if (mScrubber != null) {
            mScrubber.setPage(newPage);

            if (Constants.ENABLE_TABLET_HIDE_BARS_ON_ADVERT) {
                hideActionBarInAdvert(newPage);
            }

        }

        String currentPageIdentifer = newPage.getIdentifier();

        // Records the page on the issue in memory; onPause saves it to the database.
        ourIssue.setLastViewedPageId(currentPageIdentifer);

        // The page index is passed to the tracker as a string.
        AppStudioCore.getInstance().getGATracker().trackArticleAndAdvertPage(currentIssueId,
                newPage,
                "" + mFlipper.getCurrentPageIndex());

        // Check if this new page has a different orientation then set the correct
        // orientation here
        setProperOrientation(newPage);

        if (mPageViewActionBar != null) {

            mPageViewActionBar.setTitleText(getActionBarTitle(newPage));
        }

        if (mPageViewBottomBar != null) {
            mPageViewBottomBar.setBookmarkIcon(AppStudioCore.getInstance()
                    .getBookmarkManager()
                    .isBookmarkedPage(newPage, isLandscape()));
        }

        refreshBookmarkItem(newPage);

        refreshNoteItem(newPage);

    }

    /**
     * An advert page hides the action bar. Any other page shows it only when bars must always
     * show. A page without content or a failed refresh leaves the bar unchanged.
     */
    public void hideActionBarInAdvert(Page page) {
        Content content = page.getFirstContent(db);
        if (content == null) {
            return;
        }

        try {
            // We want to ensure we refresh so we get the latest.
            content.refreshIfLazy(db);
        } catch (DatabaseException e) {

            Log.e(TAG, "refresh error " + e);
            return;
        }

        ContentType contentType = content.getContentType();
        if (contentType == ContentType.ADVERT) {

            hideActionBar();

        } else if (Constants.ENABLE_TABLET_PAGE_BARS_ALWAYS_SHOW) {
            showActionBar();

        }
    }

    /**
     * Acts only when the device type's orientation setting is "sensor". When the screen and page
     * orientations differ, it asks for the page's variant: portrait when the screen is landscape,
     * landscape otherwise. With no variant, rotation is locked to the current screen orientation;
     * with one, the sensor chooses freely. For example, a landscape screen showing a page whose
     * variant lookup returns null stays locked to sensor landscape. A null page flips the lock to
     * the opposite orientation.
     */
    public void setProperOrientation(Page newPage) {

        boolean isSmartPhone = AppStudioCore.getInstance().isSmartPhone();

        String phoneOrientation = isSmartPhone ? Constants.PHONE_ORIENTATION
                : Constants.TABLET_ORIENTATION;

        if ("sensor".equals(phoneOrientation)) {
            try {
                PageOrientation currentOrientation = getOrientation();
                if (newPage != null) {
                    PageOrientation pageOrientation = newPage.getOrientation();

                    if (currentOrientation != pageOrientation) {
                        // Get the variation of the page in the opposite orientation.
                        Page landscapeVersionOfArticle = currentOrientation == PageOrientation.LANDSCAPE ? newPage
                                .getPageForVariation(db,
                                        PageOrientation.PORTRAIT) : newPage
                                .getPageForVariation(db,
                                        PageOrientation.LANDSCAPE);

                        if (landscapeVersionOfArticle == null) {
                            if (currentOrientation == PageOrientation.LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            }
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                } else {

                    if (currentOrientation == PageOrientation.LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }

                }
            } catch (DatabaseException e) {
                Log.e(TAG, "fail to set proper orientation for screen " + e);
            }
        }
    }

    // Share this one based on the Parameters
    public void sharePage(Content content) {

        // The shared text is the social comment, a space and the social URL. With a social image
        // URL, the image is downloaded first; otherwise a text-only share starts at once.
        String url = content.getSocialImageUrl();
        final String socialText = content.getSocialComment() + " " +
                content.getSocialUrl();

        if (url != null && url.length() > 0) {
            String contentTitle = content.getTitle();

            attemptSharingPageWithImage(socialText, url, contentTitle);

        } else {

            sharePage(socialText, null, content.getTitle());

        }

    }

    // Downloads the image first and then shares the page with it
    protected void attemptSharingPageWithImage(final String socialText,
                                               String url, final String contentTitle) {
        // Shows a progress dialog while OnlineImageDownloadTask runs. Its onPostExecute runs on
        // the main thread with the task's result and passes it on as the file, so a null result
        // falls back to a text share in sharePage.
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                getString(R.string.progressing), false);
        dialog.show();

        OnlineImageDownloadTask onlineImageDownloadTask = new OnlineImageDownloadTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                sharePage(socialText, result, contentTitle);

                dialog.dismiss();

            }
        };

        onlineImageDownloadTask.execute(url);

    }

    /**
     * Builds the subject as app name, issue title and content title joined by ": ", for example
     * "App: Issue 3: Editorial". With a file, the share is a JPEG stream with a file: URI;
     * otherwise it is plain text. The chooser's result uses the share request code, so
     * onActivityResult tracks it.
     */
    protected void sharePage(String socialText, String file, String contentTitle) {

        String actionTitle;
        String issueTitle = ourIssue.getTitle();
        actionTitle = getString(R.string.app_name) + ": " + issueTitle + ": "
                + contentTitle;

        Intent shareItent;
        if (file != null) {

            String uri = "file:" + file;

            shareItent = ShareCompat.IntentBuilder.from(this)
                    .setType("image/jpeg")
                    .setSubject(actionTitle)
                    .setText(socialText)
                    .setStream(Uri.parse(uri))
                    .getIntent();
        } else {
            shareItent = ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain").setSubject(actionTitle)
                    .setText(socialText).getIntent();

        }

        // Show picker
        startActivityForResult(
                Intent.createChooser(shareItent, getString(R.string.share)),
                REQUEST_CODE_SHARE_BY_EMAIL);

    }

    /**
     * Emails a screenshot of the pager. The message/rfc822 type keeps the chooser to email apps.
     * The screenshot folder is emptied first, then the capture is saved and attached with an HTML
     * body and a subject from PageEmailShare.
     */
    public void shareByGmail() {
        PageEmailShare pageEmailShare = new PageEmailShare(this,
                getCurrentIssue());
        Intent mShareIntent = new Intent(Intent.ACTION_SEND);

        mShareIntent.setType("message/rfc822");
        pageEmailShare.cleanScreenShotFolder();

        Bitmap image = pageEmailShare.takeScreenShot(mFlipper);
        pageEmailShare.saveScreenShotToSdCard(image);
        mShareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(pageEmailShare.getEmailBody()));
        mShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                pageEmailShare.getEmailSubject());
        // The attachment path is rebuilt from the fixed external storage root, the folder string
        // and the content title. It has to match the file that saveScreenShotToSdCard wrote, or
        // the mail goes out without the image.
        mShareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                Uri.parse("file:///sdcard/"
                        + getString(R.string.screen_shot_folder) + "/"
                        + pageEmailShare.getContentTitle() + ".jpg"));
        startActivityForResult(Intent.createChooser(mShareIntent,
                getString(R.string.send_email)), REQUEST_CODE_SHARE_BY_EMAIL);

    }

    /**
     * Plays the shutter sound and captures the pager. It writes a JPEG at quality 100 to the
     * external storage root, named after the folder string plus ".jpg", then also inserts the
     * bitmap into the media store. Any failure is only logged.
     */
    public void takeScreenShot() {
        shootSound();

        PageEmailShare pageEmailShare = new PageEmailShare(this,
                getCurrentIssue());
        Bitmap image = pageEmailShare.takeScreenShot(mFlipper);
        String mPath = Environment.getExternalStorageDirectory().toString();
        File myPath = new File(mPath, getString(R.string.screen_shot_folder)
                + ".jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myPath);

            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();

            fos.close();
            MediaStore.Images.Media.insertImage(getContentResolver(), image,
                    "Screen", "screen");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "fail to take screen shot " + e);
        } catch (Exception e) {
            Log.w(TAG, "fail to take screen shot " + e);
        }
    }

    /**
     * Plays the system camera click only when the notification stream volume is not zero.
     * MediaPlayer.create returns null when the file cannot be played, which is checked before
     * start.
     */
    public void shootSound() {
        AudioManager meng = (AudioManager) getSystemService(AUDIO_SERVICE);

        int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        if (volume != 0) {
            MediaPlayer shootMP = null;

            shootMP = MediaPlayer.create(this,
                    Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

            if (shootMP != null) {

                shootMP.start();
            }
        }

    }

    /**
     * First content of the last viewed page, or null when that page cannot be found.
     */
    public Content getIssueCurrentContents() {
        Content lastContent;

        Page currentPage = getPage(ourIssue.getLastViewedPageId());
        if (currentPage != null) {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            lastContent = currentPage.getFirstContent(db);

        } else {
            lastContent = null;
        }

        return lastContent;
    }

    /**
     * Saves the issue on a background thread so onPause does not wait on the database. A failed
     * save is only logged. The task also assigns the writable database to the db field from that
     * thread.
     */
    public void saveOurIssue() {
        if (ourIssue != null) {

            AsyncTask<Object, Object, Object> saveTask = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... args) {

                    db = AppStudioCore.getInstance().getWritableDatabase();

                    try {
                        ourIssue.save(db);
                    } catch (DatabaseException e) {
                        Log.e(TAG, "Failed to save issue.", e);
                    }

                    return null;
                }

            };

            saveTask.execute();
        }
    }

    /**
     * Clears the core's page history so no back entry points into this issue, then only finishes;
     * it starts no activity itself.
     */
    public void finishAndStartIssueManagerStandalone() {

        // clear our history so we don't have a back with this Issue
        AppStudioCore.getInstance().getHistoryManager().clearHistory();

        finish();
    }

    public void showContentsView() {

        Intent startIntent = new Intent(this, TableOfContentsActivity.class);
        // These extra keys are literal strings and must match the ones TableOfContentsActivity
        // reads.
        startIntent.putExtra("com.bririlin.appstudio.activities.TableOfContentsActivity.issue_id", currentIssueId);
        startIntent.putExtra("com.bririlin.appstudio.activities.TableOfContentsActivity.page_id",
                ourIssue.getLastViewedPageId());

        this.startActivityForResult(startIntent, REQUEST_CODE_VIEW_CONTENTS);

    }

    @Override
    public void onBackPressed() {

        finishAndStartIssueManagerStandalone();
    }

    // -----------------PLAY AUDIO
    // ZONE----------------------------------------------------------------------------------
    public void playAudio(String audioPath) {

        // Keeps whatever loop setting the controller bar currently shows.
        boolean loop = mAudioControllerBar.isLoopEnabled();
        playAudio(audioPath, loop);

    }

    /**
     * Starts playback when nothing is playing or a different path is playing. The same path
     * already playing is left alone, whereas playAudio would pause it.
     */
    public void playAudioIfNotAlreadyPlaying(String audioPath, Boolean loop) {
        if (!mMediaPlayer.isPlaying()) {
            playAudio(audioPath, loop);
        } else if (!mMediaPlayer.isUsingDataPath(audioPath)) { // Play the new
            // audio if it is different from the audio already being played
            playAudio(audioPath, loop);
        }

    }

    /**
     * Acts as a toggle per path. The same path playing is paused; the same path loaded but stopped
     * is started; any other path resets the player, loads and prepares it, and starts it from the
     * prepared callback. The controller bar is shown first in every case, next to an open vertical
     * drawer when there is one.
     */
    public void playAudio(String audioPath, final boolean loop) {

        if (!mAudioControllerBar.isVisible()) { // Ensure the audio controller is shown
            boolean isVertialDrawerOpen = false;
            if (mPageViewBottomBar != null) {
                isVertialDrawerOpen = mPageViewBottomBar
                        .isVerticalDrawerOpen();
            }

            mAudioControllerBar.showAudioController(isVertialDrawerOpen);

        }

        try {
            boolean isStop = false;

            if (mMediaPlayer.isPlaying()
                    && mMediaPlayer.isUsingDataPath(audioPath)) {

                mMediaPlayer.pause();

                // isStop feeds the play/pause button: false after a pause and true after a start,
                // so it tracks the player's new state.
                isStop = false;

            } // Just use start on the correct resource
            else {
                if (mMediaPlayer.isInitialized()
                        && mMediaPlayer.isUsingDataPath(audioPath)) {
                    startMediaPlayer(loop);
                    isStop = true;
                } else {
                    // This must be a fresh resource that we never intialized
                    mMediaPlayer.reset();

                    mMediaPlayer.setDataSource(audioPath);
                    mMediaPlayer.prepare();

                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // The callback removes itself, so later prepares on the shared player
                            // do not restart this path.
                            mp.setOnPreparedListener(null);

                            // Start the media player
                            startMediaPlayer(loop);

                        }
                    });
                    isStop = true;

                }
            }

            mAudioControllerBar.setLoopButton(loop);
            mAudioControllerBar.setPlayAndPauseButton(isStop);
            // Tracked on every call, including the pause branch.
            AppStudioCore.getInstance().getGATracker()
                    .trackPlayAudioEvent(ourIssue, audioPath);

        } catch (IOException e) {
            // Failures from setDataSource and prepare are logged; the controller bar stays shown.
            Log.e(TAG, "Could not play audio at path: " + audioPath, e);
        }

    }

    /**
     * The seek bar maximum is the duration in milliseconds, which makes seek bar progress a
     * millisecond position. Once playback runs, the updater starts and the audio actions on both
     * the bottom bar and the menu are enabled.
     */
    public void startMediaPlayer(boolean loop) {
        mMediaPlayer.setLooping(loop);
        mMediaPlayer.start();

        mAudioControllerBar.setSeekBarMax(mMediaPlayer.getDuration());

        startPlayProgressUpdater();
        if (mPageViewBottomBar != null) {
            mPageViewBottomBar.enableAudioAction();
        }
        if (audioMenuItem != null) {
            audioMenuItem.setEnabled(true);
        }

    }

    /**
     * Pauses only when the player is using this path; other paths are left playing.
     */
    public void pauseMediaPlayer(String audioPath) {

        // Pause if path is same if not just do nothing
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isUsingDataPath(audioPath)) {
                pauseMediaPlayer();
            }
        }
    }

    public void pauseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    // Updates the seek bar position every second while audio is playing
    public void startPlayProgressUpdater() {
        // Each call moves the seek bar to the current position and, while playing, posts itself
        // again one second later. For example, 65 s into a track the bar shows 65000. When
        // playback has stopped, the chain ends and the button shows the not-playing state.
        mAudioControllerBar.setSeekBarPosition(mMediaPlayer.getCurrentPosition());

        if (mMediaPlayer.isPlaying()) {

            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();

                }
            };
            handler.postDelayed(notification, DateUtils.SECOND_IN_MILLIS);
        } else {
            mAudioControllerBar.setPlayAndPauseButton(false);

        }

    }

    /**
     * Opens the image viewer; the extra key is a literal string that ImageViewActivity has to
     * read.
     */
    public void showImageView(String imageElementSrc) {

        Intent intent = new Intent(this, ImageViewActivity.class);

        intent.putExtra(
                "com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY",
                imageElementSrc);

        startActivity(intent);

    }

    /**
     * Appends the geo stamp as is to a maps search URL and opens it in the in-app WebViewActivity.
     */
    public void showMapView(String geoStamp) {

        Intent intent = new Intent(this, WebViewActivity.class);

        String mapUrl = "http://maps.google.co.uk/maps?q=" + geoStamp;

        intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", mapUrl);

        startActivity(intent);

    }

    // ---------------------ACTION STATE
    // LOGIC---------------------------------------------------------------------------
    public AudioControllerBar getAudioControllerBar() {
        return this.mAudioControllerBar;

    }

    public PageViewBottomBar getPageViewBottomBar() {
        return this.mPageViewBottomBar;
    }

    /**
     * Tells the bookmark list which page was current; a page picked there comes back through
     * handleActivityCallBack under the bookmark request code.
     */
    public void showBookmarkList() {
        Intent intent = new Intent(this, PhoneShowBookmarkListActivity.class);

        // Tell them which page initally pressed
        intent.putExtra(EXTRA_KEY_PAGE_ID, ourIssue.getLastViewedPageId());
        startActivityForResult(intent, REQUEST_CODE_VIEW_BOOKMARK);
    }

}
