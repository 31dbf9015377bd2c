/*
 * Parses a two-entry Atom feed built as a string and checks what save writes to a
 * SelveVioDatabaseHelper database. The database holds feed, entry and category tables plus the two
 * ordering tables. The parser reads from an anonymous subclass that overrides getInputStream, so
 * no network is used, and ShadowXml is installed as a shadow. The first test saves the feed and
 * checks the rows, then saves a revised copy to show rows are updated in place. The second checks
 * UTF-8 text and Z-suffixed times.
 */
package com.selvevio.android.atom.xml;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.selvevio.android.atom.db.AtomCategory;
import com.selvevio.android.atom.db.AtomEntry;
import com.selvevio.android.atom.db.AtomFeed;
import com.selvevio.android.atom.db.OrderedCategoryEntry;
import com.selvevio.android.atom.db.OrderedFeedEntry;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.selvevio.android.testing.ShadowXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowXml.class)
public class AtomFeedParserTest {

    /**
     * firstTitle sets the first entry's title and secondCategory the second entry's term; the
     * first entry already carries two topics, wound-care and cpd.
     */
    private static String feed(String firstTitle, String secondCategory) {
        // The prolog declares ISO-8859-1, but parse always encodes the string as UTF-8 bytes. For
        // this ASCII-only default the bytes are the same either way; the second test switches the
        // declaration to match.
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<id>urn:feed:news</id><title>Ward news</title><subtitle>Weekly</subtitle>"
                + "<updated>2026-03-01T09:00:00GMT</updated>"
                + "<link rel=\"alternate\" href=\"http://127.0.0.1/news\"/>"
                + "<entry><id>urn:entry:1</id><title>" + firstTitle + "</title>"
                + "<summary>First summary</summary><dc:creator>A. Nurse</dc:creator>"
                + "<published>2026-02-27T08:30:00GMT</published>"
                + "<link rel=\"enclosure\" href=\"http://127.0.0.1/1.jpg\"/>"
                + "<category scheme=\"topics\" term=\"wound-care\"/><category scheme=\"topics\" term=\"cpd\"/></entry>"
                + "<entry><id>urn:entry:2</id><title>Second</title><content>Body text</content>"
                + "<category scheme=\"topics\" term=\"" + secondCategory + "\"/></entry>"
                + "</feed>";
    }

    private static AtomFeed parse(final String document) {
        return new AtomFeedParser() {
            @Override
            protected InputStream getInputStream() {
                return new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
            }
        }.parse();
    }

    @Test
    public void parsedFeedIsStoredAndSavingAgainDoesNotDuplicateRows() throws Exception {
        SelveVioDatabaseHelper helper = new SelveVioDatabaseHelper(RuntimeEnvironment.getApplication(),
                "atom.db", 1, AtomFeed.class, AtomEntry.class, AtomCategory.class,
                OrderedFeedEntry.class, OrderedCategoryEntry.class);
        SQLiteDatabase db = helper.getWritableDatabase();

        AtomFeed parsed = parse(feed("First", "cpd"));
        parsed.save(db);

        List<AtomFeed> feeds = new AtomFeed().selectAll(db);
        assertEquals(1, feeds.size());
        assertEquals("Ward news", feeds.get(0).title);
        assertEquals("http://127.0.0.1/news", feeds.get(0).alternateUrl);
        // The 09:00 GMT updated time gives 1772355600000 ms, so the GMT suffix is read as UTC.
        assertEquals(1772355600000L, feeds.get(0).updated.getTime());

        AtomEntry query = new AtomEntry();
        query.setIdentifier("urn:entry:1");
        AtomEntry first = query.selectOne(db);
        assertEquals("First", first.title);
        assertEquals("A. Nurse", first.dcCreator);
        assertEquals("http://127.0.0.1/1.jpg", first.thumbnailUrl);

        OrderedFeedEntry order = new OrderedFeedEntry();
        order.setFeed(feeds.get(0));
        // Ordered by indexInFeed, so the first entry's row must come first; the filter uses the
        // parsed feed's id, which save has set.
        List<OrderedFeedEntry> ordered = order.query(db, null, "feed = " + parsed.getId(),
                null, null, null, "indexInFeed");
        assertEquals(2, ordered.size());
        assertEquals(first.getId(), ordered.get(0).getEntry().getId());
        // cpd appears on both entries but is stored once, giving two categories; the three links
        // are two for the first entry and one for the second.
        assertEquals(2, new AtomCategory().countAll(db));
        assertEquals(3, new OrderedCategoryEntry().countAll(db));

        // the same feed again, with a title changed: rows are updated, not added
        parse(feed("First, revised", "cpd")).save(db);
        // The second save must update rows rather than add them: every count matches the first
        // save, yet the first entry's title has changed.
        assertEquals(1, new AtomFeed().countAll(db));
        assertEquals(2, new AtomEntry().countAll(db));
        assertEquals(2, new AtomCategory().countAll(db));
        assertEquals(2, new OrderedFeedEntry().countAll(db));
        assertEquals(3, new OrderedCategoryEntry().countAll(db));
        // refresh re-reads the row with the same id, showing the revised title overwrote the
        // stored one.
        first.refresh(db);
        assertEquals("First, revised", first.title);
        helper.close();
    }

    @Test
    public void aFeedInUtf8WithUtcDatesKeepsItsTextAndDates() throws Exception {
        SQLiteDatabase db = new SelveVioDatabaseHelper(RuntimeEnvironment.getApplication(), "atom.db", 1,
                AtomFeed.class, AtomEntry.class, AtomCategory.class, OrderedFeedEntry.class,
                OrderedCategoryEntry.class).getWritableDatabase();
        // With the declaration switched to UTF-8 and each GMT suffix switched to Z, the é must
        // survive as one character and Z times must parse as UTC.
        parse(feed("Caf\u00e9 hygiene", "cpd").replace("ISO-8859-1", "UTF-8").replace("GMT", "Z")).save(db);

        AtomEntry query = new AtomEntry();
        query.setIdentifier("urn:entry:1");
        AtomEntry first = query.selectOne(db);
        assertEquals("Caf\u00e9 hygiene", first.title);
        // The published time of 08:30Z gives 1772181000000 ms.
        assertEquals(1772181000000L, first.published.getTime());
    }
}
