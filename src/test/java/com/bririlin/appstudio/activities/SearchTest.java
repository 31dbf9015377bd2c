/*
 * Checks search inside the reader against the installed December and November issues. On the
 * tablet, the in-reader popup searches the current issue and, on request, past issues. On the
 * phone, the bottom bar hands off to the system search, which SystemSearch replaces to capture the
 * app data. The test then builds the search and suggestion intents itself from the manifest
 * meta-data and res/xml/searchable.xml. Waits go through AppRun.waitFor with callables whose
 * toString reports what was expected and what was last seen.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.AppStudioWebViewPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Search the installed issues from the reader, on the tablet and on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SystemSearch.class)
public class SearchTest {
    @Rule
    public AppRun app = new AppRun();

    /** The system's search dialog as the app meets it: it takes the app data a screen hands startSearch. */
    @Implements(SearchManager.class)
    public static class SystemSearch extends ShadowSearchManager {
        /**
         * Static, so read clears it before each test, and query forwards it as
         * SearchManager.APP_DATA.
         */
        static Bundle appData;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery,
                ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
            // Only records the bundle; no dialog is shown.
            appData = appSearchData;
        }
    }

    /** Installs the issues from the library and opens the first from its View button. */
    private PageViewActivity read(String... titles) throws Exception {
        // titles[0] is the issue that gets opened, and every title is installed before it.
        SystemSearch.appData = null;
        Activity library = app.launch();
        for (String title : titles) {
            AppRun.install(library, title);
        }
        return (PageViewActivity) AppRun.read(library, titles[0]);
    }

    /** Waits until the list of hits lists these rows (section headers and page titles), as its adapter draws them. */
    private static void lists(final ListView hits, final String rows) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            String listed;

            public Boolean call() {
                StringBuilder text = new StringBuilder();
                for (int i = 0; hits.getAdapter() != null && i < hits.getAdapter().getCount(); i++) {
                    View row = hits.getAdapter().getView(i, null, hits);
                    TextView header = (TextView) row.findViewById(R.id.section_header_text);
                    TextView title = (TextView) row.findViewById(R.id.search_result_title);
                    text.append(i > 0 ? "; " : "").append((header != null ? header : title).getText());
                }
                listed = text.toString();
                return hits.isShown() && rows.equals(listed);
            }

            public String toString() {
                return rows + ", listed: " + listed;
            }
        });
    }

    /** Waits until the reader shows the page: its identifier and the heading loaded in its web view. */
    private static void showsPage(final PageViewActivity reader, final String page) throws Exception {
        // Joins the current page identifier with the text of the first h1 in the HTML last loaded
        // into that page's web view. (?s) lets the pattern span lines. Page nip-2026-12-p2 with
        // heading Frailty reviews gives "nip-2026-12-p2 Frailty reviews". With no view or no load,
        // the heading part becomes the text null.
        AppRun.waitFor(new Callable<Boolean>() {
            String shown;

            public Boolean call() {
                String id = reader.mFlipper.getCurrentPage().identifier;
                AppStudioWebViewPage view = (AppStudioWebViewPage) reader.mFlipper.findViewWithTag(id);
                ShadowWebView.LoadDataWithBaseURL html = view == null ? null
                        : shadowOf(view.getWebView()).getLastLoadDataWithBaseURL();
                shown = id + " "
                        + (html == null ? null : html.data.replaceAll("(?s).*<h1>(.*?)</h1>.*", "$1"));
                return page.equals(shown);
            }

            public String toString() {
                return page + ", shown: " + shown;
            }
        });
    }

    /** The reader comes back to the front after the screen it started has finished. */
    private static void returnTo(Activity reader) {
        // Runs pause, stop, restart, start and resume in that order, the lifecycle of an activity
        // sent to the back and brought forward again.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(reader);
        instrumentation.callActivityOnStop(reader);
        instrumentation.callActivityOnRestart(reader);
        instrumentation.callActivityOnStart(reader);
        instrumentation.callActivityOnResume(reader);
    }

    /** An attribute of res/xml/searchable.xml, the search dialog's configuration. */
    private static String searchable(Activity activity, String name) throws Exception {
        XmlResourceParser xml = activity.getResources().getXml(R.xml.searchable);
        // Advances until the parser sits on the searchable element; the null check covers events
        // that have no tag name. The attribute is then read in the Android namespace.
        while (xml.getName() == null || !"searchable".equals(xml.getName())) {
            xml.next();
        }
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    /** The intent the system search sends with the user's query: to the app's searchable activity. */
    private static Intent query(Activity reader, String query) throws Exception {
        // The target activity comes from the android.app.default_searchable meta-data on the
        // application.
        String searchActivity = reader.getPackageManager().getApplicationInfo(reader.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        return new Intent(Intent.ACTION_SEARCH).setClassName(reader, searchActivity)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, SystemSearch.appData);
    }

    /** The suggestions the search dialog asks for while the user types. */
    private static Cursor suggest(Activity reader, String query) throws Exception {
        Uri uri = new Uri.Builder().scheme("content").authority(searchable(reader, "searchSuggestAuthority"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
        return reader.getContentResolver().query(uri, null, searchable(reader, "searchSuggestSelection"),
                new String[] {query}, null);
    }

    /** The intent the search dialog sends when the user chooses the suggestion under the cursor. */
    private static Intent choose(Activity reader, Cursor suggestion) throws Exception {
        // Reads the intent data id from the cursor's current row and appends it, after a slash, to
        // the configured intent data. The action comes from searchSuggestIntentAction, and the
        // query is null.
        String id = suggestion.getString(suggestion.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        Intent intent = query(reader, null).setAction(searchable(reader, "searchSuggestIntentAction"));
        return intent.setData(Uri.parse(searchable(reader, "searchSuggestIntentData") + "/" + id));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletSearchPopupFindsAWordInTheIssueOrInPastIssuesAndOpensItsPage() throws Exception {
        // Both issues are installed so the past-issue search has November to find.
        PageViewActivity reader = read("December 2026", "November 2026");
        showsPage(reader, "nip-2026-12-p1L Managing winter pressures");

        shadowOf(reader).clickMenuItem(R.id.menu_search);
        EditText text = (EditText) reader.tabletSearchView.findViewById(R.id.search_text);
        ListView hits = (ListView) reader.tabletSearchView.findViewById(R.id.result_list_view);
        text.setText("frailty");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        lists(hits, "Frailty reviews");
        // Row 0 is the single hit; a null view is enough for the click.
        hits.performItemClick(null, 0, 0);
        showsPage(reader, "nip-2026-12-p2L Frailty reviews");

        shadowOf(reader).clickMenuItem(R.id.menu_search);
        text.setText("exudate");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View noResults = reader.tabletSearchView.findViewById(R.id.empty_text);
        // The current issue has no hit for exudate, so its empty text must show before past issues
        // are searched.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return noResults.isShown();
            }
        });
        reader.tabletSearchView.findViewById(R.id.past_issues).performClick();
        lists(hits, "November 2026; Choosing dressings");
        // Row 0 is the November 2026 header, so row 1 is the hit.
        hits.performItemClick(null, 1, 0);
        showsPage(reader, "nip-2026-11-p2L Choosing dressings");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneSearchFromTheBottomBarSuggestsListsTheIssueThenPastIssuesAndOpensTheHitsPage() throws Exception {
        PageViewActivity reader = read("December 2026", "November 2026");
        reader.findViewById(R.id.search_action).performClick();
        // The bottom-bar search hands the current issue's identifier to the system search as app
        // data.
        assertEquals("nip-2026-12", SystemSearch.appData.getString(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
        Activity search = AppRun.start(query(reader, "pressure"));
        lists((ListView) search.findViewById(R.id.main_listview),
                "Current issue; Managing winter pressures; November 2026; Leg ulcer assessment");
        // A query with no hits finishes the search screen and shows the no-results toast.
        search = AppRun.start(query(reader, "zebra"));
        assertTrue(search.isFinishing());
        assertEquals(search.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());

        Cursor suggestion = suggest(reader, "Frailty");
        assertEquals(1, suggestion.getCount());
        // A leading quote in the query still yields the same single suggestion.
        assertEquals(1, suggest(reader, "\"Frailty").getCount());
        assertEquals("December 2026: Frailty reviews",
                suggestion.getString(suggestion.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) + ": "
                + suggestion.getString(suggestion.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));

        search = AppRun.start(query(reader, "Frailty"));
        ListView hits = (ListView) search.findViewById(R.id.main_listview);
        lists(hits, "Current issue; Frailty reviews");
        // Row 1 follows the Current issue header; choosing it finishes the search screen.
        hits.performItemClick(null, 1, 0);
        assertTrue(search.isFinishing());
        returnTo(reader);
        // On the phone the page identifier has no trailing L, unlike the tablet's.
        showsPage(reader, "nip-2026-12-p2 Frailty reviews");

        // A chosen suggestion for burnout opens the third page, Mental health first aid.
        search = AppRun.start(choose(reader, suggest(reader, "burnout")));
        assertTrue(search.isFinishing());
        returnTo(reader);
        showsPage(reader, "nip-2026-12-p3 Mental health first aid");
    }
}
