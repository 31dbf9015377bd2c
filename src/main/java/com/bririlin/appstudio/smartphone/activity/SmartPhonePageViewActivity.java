/*
 * Phone page viewer that adds a sliding left drawer holding either a contents list or a bookmarks
 * list, chosen from a top-bar drop-down. doOnCreate finds the action bar and layouts and sizes the
 * drawer, and setupComponents then builds the drop-down. Each drop-down choice swaps a fragment
 * into the main area, tagged "content" or "bookmark". The action bar's content button either
 * toggles the drawer or opens a separate scrubber screen, depending on a constant. onPageSelected
 * flips to the chosen page in the current issue or reloads another issue, then closes the drawer.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.smartphone.BaseGingerbreadTopBar;
import com.bririlin.appstudio.smartphone.CompatibilityTopBar;
import com.bririlin.appstudio.smartphone.GingerbreadTopBar;
import com.bririlin.appstudio.smartphone.util.OnPageSelectedListener;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.widget.PageViewActionBar;

public class SmartPhonePageViewActivity extends PageViewActivity implements OnPageSelectedListener{

    protected RelativeLayout mPageViewLayout;

    protected DrawerLayout mDrawerLayout;

    protected LinearLayout mLeftNavLayout;

    protected BaseGingerbreadTopBar mTopBar;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        super.doOnCreate(savedInstanceState);
        // configurePageViewActionBar skips null, so layouts without this bar still work.
        mPageViewActionBar = (PageViewActionBar)findViewById(R.id.pageViewActionBar);
        configurePageViewActionBar(mPageViewActionBar);

        mPageViewLayout = (RelativeLayout)findViewById(R.id.page_view_main_layout);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        mLeftNavLayout = (LinearLayout)findViewById(R.id.left_nav_layout);

        // Runs after the drawer and nav layout lookups because it reads both fields.
        configureDrawerLayout();
    }

    @Override
    protected void setupComponents(String lastViewedPageId) {
        super.setupComponents(lastViewedPageId);
        // Runs after the parent setup, so the drop-down is built once the issue components exist.
        initializeLeftNavList();
    }

    protected void configurePageViewActionBar(PageViewActionBar pageViewActionBar) {
        if(pageViewActionBar != null) {
            pageViewActionBar.setOnIssueButtonClickListener(new PageViewActionBar.OnIssueButtonClickListener() {

                public void onClick(View v) {
                    finishAndStartIssueManagerStandalone();
                }
            });

            pageViewActionBar.setOnContentButtonClickListener(new PageViewActionBar.OnContentButtonClickListener() {

                public void onClick(View v) {
                    // With the list disabled, the same button opens the scrubber screen instead of
                    // the drawer.
                    if (Constants.ENABLE_PHONE_CONTENT_LIST) {
                        openCloseLeftNav();
                    } else {
                        openPhoneScrubberPage();
                    }
                }
            });
        }
    }

    public void configureDrawerLayout() {
        if (mDrawerLayout != null) {
            // The drawer leaves 100 dp of screen uncovered. For example, if 100 dp converts to 300
            // px, a 1080 px wide display gives a 780 px drawer. Only mDrawerLayout is
            // null-checked, so a layout with a drawer must also contain left_nav_layout.
            int width = getDisplay().getWidth() - AppStudioCore.getInstance().convertDipToPixels(100);
            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT,
                    Gravity.START);
            mLeftNavLayout.setLayoutParams(params);

            mDrawerLayout.setScrimColor(getResources().getColor(R.color.light_translucent_black));
        }
    }

    public void initializeLeftNavList() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.contents_or_bookmarks,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new top bar is built on each call and replaces any earlier one in mTopBar.
        mTopBar = new GingerbreadTopBar(this);
        mTopBar.setDropDownLayout(R.layout.contents_drop_down_list);
        mTopBar.setListNavigationCallbacks(adapter, new TopBarSelectionListener());
        // Needs mTopBar to be set, which the line above guarantees; position 0 is the contents
        // entry.
        setDropDownListSelection(0);
    }

    public void setDropDownListSelection(int section) {
        mTopBar.setDefaultSelection(section);
    }

    public void openCloseLeftNav() {
        if(mDrawerLayout.isDrawerOpen(mLeftNavLayout)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);

            // These tags must match the ones set in handleLeftNavItemSelectedAction. Only a
            // visible list is refreshed, so the opened drawer highlights the page now shown.
            BookmarksListFragment bookmarksFragment = (BookmarksListFragment)getSupportFragmentManager().findFragmentByTag("bookmark");
            if(bookmarksFragment != null && bookmarksFragment.isVisible()) {
                bookmarksFragment.refreshView(ourIssue.getLastViewedPageId());
            }

            ContentsListFragment contentsFragment = (ContentsListFragment)getSupportFragmentManager().findFragmentByTag("content");
            if(contentsFragment != null && contentsFragment.isVisible()) {
                contentsFragment.refreshView(ourIssue.getLastViewedPageId());
            }
        }
    }

    public void openPhoneScrubberPage() {
        Intent intent = new Intent(this, PhoneScrubberActivity.class);
        intent.putExtra("com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.issue_id", currentIssueId);
        intent.putExtra("com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.PAGE_ID", ourIssue.getLastViewedPageId());
        // Request code 2 identifies this launch to any result callback.
        startActivityForResult(intent, 2);
    }
    
    public void onPageSelected(String issueIdentifier, String pageIdentifier) {
        if(pageIdentifier != null) {
            // A null or empty issue id counts as the current issue, so only the page changes. A
            // different id reloads that issue at the given page.
            if(issueIdentifier == null || issueIdentifier.length() <= 0 || currentIssueId.equals(issueIdentifier)) {
                mFlipper.setPageByIdentifier(pageIdentifier, true);
            } else {
                reinitializeIssue(issueIdentifier, pageIdentifier);
            }
        }

        // The drawer closes even when no page id was given.
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }
    
    public void addFolderAction(View view) {
        Intent intent = new Intent(this, PhoneBookmarkActivity.class);
        // The action id is passed as the string "1", not a number.
        intent.putExtra("com.bririlin.appstudio.activities.action.id", "1");
        startActivity(intent);
    }

    public void handleLeftNavItemSelectedAction(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        // Position 0 shows contents and any other position shows bookmarks. replace keeps one list
        // fragment in mainArea at a time.
        if (position == 0) {
            fragment = ContentsListFragment.newInstance(ourIssue.getLastViewedPageId());
            transaction.replace(R.id.mainArea, fragment, "content");
        } else {
            fragment = BookmarksListFragment.newInstance(ourIssue.getLastViewedPageId());
            transaction.replace(R.id.mainArea, fragment, "bookmark");
        }
        transaction.commit();
    }

    public boolean isContentListExpanded() {
        // Always true, whatever the drawer state.
        return true;
    }

    private class TopBarSelectionListener implements CompatibilityTopBar.OnNavigationListener {
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            handleLeftNavItemSelectedAction(itemPosition);
            // Returns false for every position once the fragment swap is queued.
            return false;
        }
    }
}
