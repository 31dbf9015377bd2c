/*
 * Checks that the app's records save into its writable database, read back through their own
 * lookups, and take their linked rows with them when deleted. Before each test the database and
 * the application config record are fetched; every issue the helpers build points at that config.
 * The helpers save each record as they create it, so later links and assertions can use the ids
 * that saving assigns. Row counts come straight from DatabaseUtils rather than through the models,
 * so each check sees what is actually stored. The purchase-history test writes to the separate
 * market database and checks that the main database has no such table.
 */
package com.bririlin.appstudio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.selvevio.android.db.ActiveRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The app's records in its own databases: saved, read back by their own code, deleted with their keys. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    @Rule
    public AppRun app = new AppRun();

    private SQLiteDatabase db;
    private ApplicationConfig config;

    @Before
    public void openTheAppsDatabase() throws Exception {
        // Robolectric ends the application with onTerminate, which stops the tracker that the start makes
        AppStudioCore.getInstance().getGATracker();
        db = AppStudioCore.getInstance().getWritableDatabase();
        // The config is looked up once per test and given to every issue, so the config-delete
        // check in the second test has a link to clear.
        config = ApplicationConfig.getRecord(RuntimeEnvironment.getApplication(), db);
    }

    /**
     * A null where counts every row of the table; the purchase test passes a filter on
     * sqlite_master to ask whether a table exists.
     */
    private long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    /**
     * Returns the same record so saves can nest inside assignments, as in link.tag = save(tag).
     */
    private <T extends ActiveRecord> T save(T record) throws Exception {
        record.save(db);
        return record;
    }

    private Issue issue(String identifier) throws Exception {
        Issue issue = new Issue();
        issue.identifier = identifier;
        issue.config = config;
        // A fixed date 5000 ms after the epoch lets the read-back compare an exact Date.
        issue.downloadedDate = new Date(5000L);
        return save(issue);
    }

    /**
     * Each page gets one PageContent link, as page 1 of its content, and one PageProperties row,
     * so deleting a page should remove exactly one of each.
     */
    private Page page(Issue issue, Section section, String identifier, Content content) throws Exception {
        Page page = new Page();
        page.issue = issue;
        page.section = section;
        page.identifier = identifier;
        save(page);
        PageContent pageContent = new PageContent();
        pageContent.page = page;
        pageContent.content = content;
        pageContent.pageOfContent = 1;
        save(pageContent);
        PageProperties properties = new PageProperties();
        properties.page = page;
        properties.accelerated = true;
        save(properties);
        return page;
    }

    /** An issue as the parser stores it: a section, a content with a tag, two pages of it, linked. */
    private Page[] contents(Issue issue) throws Exception {
        Section section = new Section();
        section.title = "Clinical";
        save(section);
        Content content = new Content();
        content.issue = issue;
        content.section = section;
        content.title = "Falls";
        save(content);
        Tag tag = new Tag();
        tag.title = "falls";
        ContentTags link = new ContentTags();
        link.content = content;
        link.tag = save(tag);
        save(link);
        Page first = page(issue, section, issue.identifier + "-1", content);
        Page second = page(issue, section, issue.identifier + "-2", content);
        // Both pages already have ids from page(); first is saved again to store its next link,
        // then second to store its previous link.
        first.next = second;
        second.previous = save(first);
        save(second);
        // The single ContentsInfo row points at the first page, so deleting that page should also
        // remove it.
        ContentsInfo info = new ContentsInfo();
        info.issue = issue;
        info.firstPage = first;
        save(info);
        return new Page[] {first, second};
    }

    @Test
    public void anIssuesPagesAndContentsReadBackAndGoWithTheirKeys() throws Exception {
        Issue issue = issue("nov");
        Page[] pages = contents(issue);

        Issue read = Issue.issueForIdentifier(db, "nov", true);
        assertEquals(config._id, read.config._id);
        assertEquals(new Date(5000L), read.downloadedDate);
        assertNull(read.purchaseDate);
        // byId loads a fresh copy, so the next link checked is the stored one, not the object held
        // in memory.
        Page first = new Page().byId(db, pages[0]._id);
        assertEquals(pages[1]._id, first.next._id);
        Content content = first.getFirstContent(db);
        assertEquals("Falls", content.title);
        assertEquals("falls", first.getPageTags(db).get(0).title);

        // a page takes its contents links, properties and contents entries; its neighbour forgets it
        pages[0].delete(db);
        assertNull(new Page().<Page>byId(db, pages[1]._id).previous);
        // Two pages gave two rows in each table, so one left means only the deleted page's rows
        // went.
        assertEquals(1, count("PageContent", null));
        assertEquals(1, count("PageProperties", null));
        assertEquals(0, count("ContentsInfo", null));
        // a content takes its page links and tag links, not the tag
        content.delete(db);
        // The remaining PageContent row belonged to page 2 and pointed at this content, so the
        // count falls from 1 to 0.
        assertEquals(0, count("PageContent", null));
        assertEquals(0, count("ContentTags", null));
        assertEquals(1, count("Tag", null));
    }

    @Test
    public void deletingAnIssueAsTheAppDoesLeavesNoRowsOfItAndOtherIssuesAlone() throws Exception {
        Issue nov = issue("nov");
        Issue dec = issue("dec");
        // Both issues get identical contents, so every per-issue table holds equal halves, which
        // the before[i] / 2 check relies on.
        contents(nov);
        Page[] decPages = contents(dec);
        UserTag tag = new UserTag();
        tag.name = "wards";
        save(tag);
        // Each issue gets a bookmark and a note, both tagged with the one shared UserTag, giving
        // two UserItemTags rows per issue.
        for (Issue issue : new Issue[] {nov, dec}) {
            UserBookmark bookmark = new UserBookmark();
            bookmark.issue = issue;
            bookmark.pageIdentifier = issue.identifier + "-1";
            save(bookmark).addTag(db, tag);
            UserNote note = new UserNote();
            note.issue = issue;
            note.noteText = "check";
            save(note).addTag(db, tag);
        }

        IssueTask task = IssueTask.getOrCreateIssueTask(nov, db);
        // A second getOrCreate returns the same id, so exactly one IssueTask row exists and a
        // count of 0 later shows it went with the issue.
        assertEquals(task._id, IssueTask.getOrCreateIssueTask(nov, db)._id);
        String[] tables = {"Page", "Content", "PageContent", "PageProperties", "ContentTags", "ContentsInfo",
                "UserBookmark", "UserNote", "UserItemTags"};
        long[] before = new long[tables.length];
        for (int i = 0; i < tables.length; i++) {
            before[i] = count(tables[i], null);
        }

        // as DeleteIssueTask does it for an issue dropped from the config
        nov.deleteContentsAndPages(db);
        nov.deleteUserBookmarks(db);
        nov.deleteUserNotes(db);
        nov.delete(db);

        assertEquals(0, count("IssueTask", null));
        for (int i = 0; i < tables.length; i++) {
            // Half of each count must remain, for example Page 4 to 2 and UserItemTags 4 to 2,
            // showing December's rows were untouched.
            assertEquals(tables[i], before[i] / 2, count(tables[i], null));
        }
        assertEquals(1, new Page().<Page>byId(db, decPages[0]._id).getPageTags(db).size());
        assertEquals(1, count("UserTag", null));
        config.delete(db);
        // Deleting the config clears the remaining issue's link to it, but the issue row itself is
        // still found.
        assertNull(Issue.issueForIdentifier(db, "dec", true).config);

        // a tag the user deletes leaves the bookmarks and notes it was on
        tag.delete(db);
        assertEquals(0, count("UserItemTags", null));
        // UserItemTags falls to 0 while December's bookmark stays.
        assertEquals(1, count("UserBookmark", null));
    }

    @Test
    public void thePurchaseHistoryKeepsOneRowAProductInItsOwnDatabase() throws Exception {
        // Purchase history lives in its own market database, not the app's main one.
        SQLiteDatabase market = AppStudioCore.getInstance().getWritableMarketDatabase();
        MarketHistory history = new MarketHistory();
        history.productId = "issue.nov";
        history.state = 1;
        history.save(market);
        // A row with state 1 and no purchase time does not count as purchased.
        assertFalse(MarketHistory.isPurchased("issue.nov"));
        MarketHistory again = new MarketHistory();
        again.productId = "issue.nov";
        again.state = 0;
        again.purchaseTime = new Date(7000L);
        again.save(market);
        // Saving a second record with the same productId reuses the first row's id, so the product
        // keeps one row whose latest state decides isPurchased.
        assertEquals(history._id, again._id);
        assertEquals(1, DatabaseUtils.queryNumEntries(market, "MarketHistory"));
        assertTrue(MarketHistory.isPurchased("issue.nov"));
        assertEquals(0, count("sqlite_master", "name='MarketHistory'"));
    }
}
