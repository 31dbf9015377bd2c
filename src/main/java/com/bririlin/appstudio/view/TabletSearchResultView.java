/*
 * Shows search results in a list, with a spinner while loading and a text view when nothing
 * matches. showResult cancels any running search and starts a background task that gets a cursor
 * from the search database helper for either the current issue or past issues, depending on the
 * selected tab. The process methods turn that cursor into a fresh AggregateListAdapter stored in
 * listAdapter, and the task reports whether nothing was found. Back on the UI thread, the result
 * either shows the empty text or attaches the adapter. setCurrentOrientation must be called before
 * any search, because both cursor queries read the orientation.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.smartphone.view.AggregateListAdapter;
import com.bririlin.appstudio.smartphone.view.SearchResultAdapter;
import com.bririlin.appstudio.smartphone.view.SectionHeaderAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabletSearchResultView extends LinearLayout {

    private ListView resultListView;
    private TextView emptyText;
    private ProgressBar spinner;
    private AggregateListAdapter listAdapter;
    private PageOrientation orientation;
    /**
     * The search task in flight, kept so that the next search can cancel it.
     */
    private LoadSearchResultData data;

    public TabletSearchResultView(Context context) {
        super(context);
    }

    public TabletSearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletSearchResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All display methods use these three children, so the view must be inflated from a layout
        // that has these ids; otherwise the later setVisibility calls fail on null.
        resultListView = (ListView) findViewById(R.id.result_list_view);
        emptyText = (TextView) findViewById(R.id.empty_text);
        spinner = (ProgressBar) findViewById(R.id.search_spinner);
    }

    public void showResult(String query, String currentIdentifier, boolean currentIssueTabSelected) {
        showSpinner();
        // cancel(true) may interrupt the old task, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so a superseded search never updates the views.
        if (data != null) {
            data.cancel(true);
        }
        data = new LoadSearchResultData(query, currentIdentifier, currentIssueTabSelected) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                spinner.setVisibility(View.GONE);
                // True means nothing matched, because doInBackground returns the inverse of
                // hasResult.
                if (result) {
                    showEmptyResult();
                } else {
                    // The process method running inside the task has just replaced listAdapter, so
                    // this attaches the adapter built for this query.
                    resultListView.setAdapter(listAdapter);
                    emptyText.setVisibility(View.GONE);
                    resultListView.setVisibility(View.VISIBLE);
                }
            }
        };
        data.execute();
        AppStudioCore.searchQuery = query;
    }

    public void showEmptyResult() {
        emptyText.setVisibility(View.VISIBLE);
        resultListView.setVisibility(View.GONE);
    }

    public void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
    }

    public void setCurrentOrientation(PageOrientation pageOrientation){
        this.orientation = pageOrientation;
    }

    /**
     * Null until a search has processed a cursor; afterwards it is the adapter from the latest
     * processing.
     */
    public ListAdapter getListAdapter() {
        return this.listAdapter;
    }

    public ListView getListView() {
        return this.resultListView;
    }

    public Cursor getCurrentIssueResultCursor(String query, String currentIssueIdentifier) {
        // Throws NullPointerException if setCurrentOrientation has not been called, since the
        // orientation is passed as its string form.
        return AppStudioCore.getInstance().getSearchDatabaseHelper().getRecordMatchesCurrentIssue
                (query, orientation.
                toString 
                (), currentIssueIdentifier);
    }

    public Cursor getPastIssuesResultCursor(String query, String currentIssueIdentifier) {
        return AppStudioCore.getInstance().getSearchDatabaseHelper().getRecordMatchesPastIssues
                (query, orientation.
                toString
                (), currentIssueIdentifier);
    }

    public boolean processCurrentIssueResultList(Cursor cursor, String query) {
        boolean isCurrentIssueHasResult = false;
        // Every call replaces the shared adapter, so an earlier search's rows are dropped even
        // when this one finds nothing.
        listAdapter = new AggregateListAdapter();
        List<String> currentIssuePageIds = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            do {
                String pageId = cursor.getString(cursor.getColumnIndexOrThrow("KEY_ID"));
                currentIssuePageIds.add(pageId);
            } while (cursor.moveToNext());
        }
        // The adapter is added only when rows exist; with an empty cursor listAdapter stays empty
        // and the method returns false.
        if (currentIssuePageIds.size() > 0) {
            SearchResultAdapter currentIssueAdapter = new
                    SearchResultAdapter(getContext(), R.layout.search_result_row,
                    currentIssuePageIds, query);
            listAdapter.addAdapter(currentIssueAdapter);
            isCurrentIssueHasResult = true;
        }
        return isCurrentIssueHasResult;
    }

    public boolean processPastIssuesResultList(Cursor cursor, String query) {
        boolean isPastIssuesHasResult = false;
        listAdapter = new AggregateListAdapter();
        List<List<String>> pastIssuesPageIds = new ArrayList<List<String>>();
        List<String> pastIssueIds = new ArrayList<String>();

        // Group page ids by issue, keeping the order in which issues first appear
        List<String> pastInner = null;
        // For rows (A, p1), (A, p2), (B, p3), this gives pastIssueIds [A, B] and pastIssuesPageIds
        // [[p1, p2], [p3]], and the two lists share indexes.
        if (cursor.moveToFirst()) {
            do {
                String issueId = cursor.getString(cursor.getColumnIndexOrThrow("ISSUE_ID"));
                if (!pastIssueIds.contains(issueId)) {
                    pastIssueIds.add(issueId);
                    pastInner = new ArrayList<String>();
                    pastIssuesPageIds.add(pastInner);
                }

                if (pastInner != null) {
                    pastInner.add(cursor.getString(cursor.getColumnIndexOrThrow("KEY_ID")));
                }

            } while (cursor.moveToNext());
        }
        for (int i = 0; i < pastIssueIds.size(); i++) {
            final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            Issue pastIssue = Issue.issueForIdentifier(db, pastIssueIds.get(i), true);
            // An issue that cannot be loaded is skipped together with its pages, so the method
            // returns true only if at least one issue resolves; each resolved issue adds a header
            // row followed by its page rows.
            if (pastIssue != null) {
                SectionHeaderAdapter sectionAdapter = new SectionHeaderAdapter(pastIssue.getTitle());
                listAdapter.addAdapter(sectionAdapter);
                SearchResultAdapter adapter = new SearchResultAdapter(
                        getContext(),
                        R.layout.search_result_row,
                        pastIssuesPageIds.get
                                (i), query);

                listAdapter.addAdapter(adapter);
                isPastIssuesHasResult = true;
            }
        }

        return isPastIssuesHasResult;
    }

    /**
     * Runs the cursor query and adapter building off the UI thread; showResult subclasses it to
     * update the views in onPostExecute.
     */
    public class LoadSearchResultData extends AsyncTask<Void, Void, Boolean> {

        private String query, currentIssueId;
        private boolean isInCurrentIssueTab;

        public LoadSearchResultData(String query, String currentIdentifier, boolean clickedOnCurrentIsssueTab) {
            this.query = query;
            isInCurrentIssueTab = clickedOnCurrentIsssueTab;
            currentIssueId = currentIdentifier;
        }

        /**
         * Returns true when the search produced no results. One search at a time fills the
         * shared adapter, and one cancelled meanwhile (by a newer search) leaves it alone.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean hasResult = false;
            if (isInCurrentIssueTab) {
                Cursor cursor = getCurrentIssueResultCursor(query, currentIssueId);
                // A null cursor leaves hasResult false, so the task reports an empty result; a
                // non-null cursor is closed in finally even if processing throws.
                if (cursor != null) {
                    try {
                        synchronized (TabletSearchResultView.this) {
                            hasResult = !isCancelled() && processCurrentIssueResultList(cursor, query);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                Cursor cursor = getPastIssuesResultCursor(query, currentIssueId);
                if (cursor != null) {
                    try {
                        synchronized (TabletSearchResultView.this) {
                            hasResult = !isCancelled() && processPastIssuesResultList(cursor, query);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // The value is inverted so that true means empty: a cancelled search or one without a
            // cursor also returns true.
            return !hasResult;
        }
    }
}
