/*
 * Shows an issue's table of contents as a grid and returns the chosen page to the caller. onCreate
 * reads the issue id from the intent, locks the orientation to what the issue supports, then
 * builds the grid from the issue's contents for the current orientation and scrolls to the entry
 * holding the page named in the intent. Tapping an entry resolves its first page and finishes with
 * RESULT_OK carrying that page's identifier.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioRuntimeException;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.ContentsInfo;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.ContentsGridViewAdapter;

import java.util.List;

public class TableOfContentsActivity extends AppStudioActivity {
    private static final String TAG = "TableOfContentsActivity";
    private GridView mainGridView;

    /**
     * Intent extra naming the page being read; it is used only to choose which grid entry to
     * scroll to.
     */
    public static final String EXTRA_KEY_PAGE_IDENTIFIER = "com.bririlin.appstudio.activities.TableOfContentsActivity.page_id";
    /**
     * Intent extra naming the issue whose contents are listed; each database query in this class
     * looks the issue up by it.
     */
    public static final String EXTRA_KEY_ISSUE_IDENTIFIER = "com.bririlin.appstudio.activities.TableOfContentsActivity.issue_id";

    private String currentIssueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_grid_view);
        mainGridView = (GridView) findViewById(R.id.main_gridview);
        // The issue id must be set before the orientation and grid steps below, since both look
        // the issue up by it.
        if (currentIssueId == null) {
            currentIssueId = getIntent().getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
        }

        setActivityOrientation();

        doInitializeArticleViews();
        AppStudioCore.getInstance().getGATracker().trackContentsPage(currentIssueId);
    }

    /**
     * Rethrows any checked failure from building the grid as AppStudioRuntimeException, so
     * onCreate can call it without declaring exceptions.
     */
    private void doInitializeArticleViews() {
        try {
            initializeArticleViews();
        } catch (Exception exception) {
            throw new AppStudioRuntimeException(exception);
        }
    }

    /**
     * Loads the contents list once and shares it between the adapter, the click listener and the
     * scroll step, so a clicked position indexes the same list the grid shows; the listener also
     * keeps this database handle for its lazy loads.
     */
    private void initializeArticleViews() throws Exception {
        final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        final List<ContentsInfo> contentsInfoList = getContentsInfoList();

        int articlesPerRow =articlesPerRow();
        mainGridView.setNumColumns(articlesPerRow);

        ContentsGridViewAdapter contentsGridViewAdapter = new ContentsGridViewAdapter(this, R.layout.content_item_grid_view, contentsInfoList, getOrientation());
        mainGridView.setAdapter(contentsGridViewAdapter);
        mainGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                handleItemClick(contentsInfoList, position, db);

            }
        });
        this.scrollToCurrentPagePosition(contentsInfoList);
    }

    /**
     * Finds the first content of the intent's page, maps it to its contents entry for the current
     * orientation, and selects that entry's index in the grid.
     */
    public void scrollToCurrentPagePosition(List<ContentsInfo> contentsInfoList) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String pageIdentifier = getIntent().getStringExtra(EXTRA_KEY_PAGE_IDENTIFIER);
        Page page = Page.pageForIdentifier(db, pageIdentifier);
        Content content = page.getFirstContent(db);

        try {
            ContentsInfo currentContentsInfo = content.getContentsInfoForVariation(db, getOrientation());
            // indexOf relies on ContentsInfo equality and returns -1 when the entry is not in the
            // list.
            int currentSelectedItem = contentsInfoList.indexOf(currentContentsInfo);
            // Only indices 1 to size-1 move the grid: in a list of 10, index 3 selects the fourth
            // cell, while -1 or 0 leave the grid where it starts.
            if (currentSelectedItem > 0 && currentSelectedItem < contentsInfoList.size()) {
                mainGridView.setSelection(currentSelectedItem);
            }
        } catch (DatabaseException exception) {
            Log.e(TAG, "fail to scroll to current page position");
        }
    }

    /**
     * Requests a sensor-driven landscape or portrait lock when the issue's supported-orientation
     * code matches one of them; any other code leaves the requested orientation unchanged.
     */
    public void setActivityOrientation() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Issue issue = Issue.issueForIdentifier(db, currentIssueId, true);
        if (issue.getSupportedOrientation() == PageOrientation.LANDSCAPE.getCode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (issue.getSupportedOrientation() == PageOrientation.PORTRAIT.getCode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public List<ContentsInfo> getContentsInfoList() {
        final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Issue issue = Issue.issueForIdentifier(db, currentIssueId, true);
        return issue.getContentsInfoForVariation(db, getOrientation());
    }

    /**
     * Landscape gives 4 columns and every other orientation 2, so a 12-entry list fills 3 rows in
     * landscape and 6 in portrait.
     */
    private int articlesPerRow() {
        int	articlesPerRow;
        final PageOrientation orientation = this.getOrientation();

        if (orientation == PageOrientation.LANDSCAPE) {
            articlesPerRow = 4;
        } else {
            articlesPerRow = 2;
        }

        return articlesPerRow;
    }

    /**
     * Each refreshIfLazy call runs before the read that follows it, so the first page and its
     * identifier are loaded from the database before use.
     */
    public void handleItemClick(List<ContentsInfo> contentsInfoList, int position, SQLiteDatabase db) {
        final ContentsInfo contentsForPosition = contentsInfoList.get(position);

        try {
            contentsForPosition.refreshIfLazy(db);
            Page page = contentsForPosition.getFirstPage();
            page.refreshIfLazy(db);
            // The page id goes back to the caller in the result intent under the page-view
            // activity's key, not under this class's extra keys.
            Intent intent = new Intent();
            intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", page.getIdentifier());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (DatabaseException exception) {
            Log.e(TAG, "on item click listener " + exception);
        }
    }
}
