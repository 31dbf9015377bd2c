/*
 * Wraps a persisted Atom feed with the entries collected during parsing and a save that writes
 * them together. While parsing, newAtomEntry appends entries and currentAtomEntry returns the last
 * one, which is how the parser's entry rules find their target. The first save after parsing runs
 * in one transaction: each entry is saved through its own parser path, then the feed keyed on
 * "identifier", then the ordered link rows between the feed and its entries. Later saves use the
 * inherited save, and a failed first save restores the flag for a retry.
 */
package com.selvevio.android.atom.xml;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.atom.db.AtomEntry;
import com.selvevio.android.atom.db.AtomFeed;
import com.selvevio.android.atom.db.OrderedFeedEntry;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbAugmentedTable;

import java.util.ArrayList;
import java.util.List;

@DbAugmentedTable
public class ParsedAtomFeed extends AtomFeed {
    private boolean                 builtByParser = true;
    private List<ParsedAtomEntry> parsedEntries = new ArrayList<ParsedAtomEntry>();

    /**
     * Returned typed as AtomEntry; the parser only needs the side effect that the new entry
     * becomes the current one.
     */
    AtomEntry newAtomEntry() {
        ParsedAtomEntry result = new ParsedAtomEntry();
        parsedEntries.add(result);
        return result;
    }

    /**
     * Null when no entry has started yet; the entry rules run only inside an entry element, after
     * its start listener has appended one.
     */
    ParsedAtomEntry currentAtomEntry() {
        ParsedAtomEntry result = null;

        if(parsedEntries.size() > 0) {
            result = parsedEntries.get(parsedEntries.size() - 1);
        }
        return result;
    }

    List<ParsedAtomEntry> getParsedEntries() {
        return parsedEntries;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        Long result;
        if(!builtByParser) {
            result = super.save(db);
        } else {
            // Cleared before the id check, so a feed refused for a missing id skips the parser
            // path on its next save.
            builtByParser = false;

            if(getIdentifier() == null) {
                throw new DatabaseException("Cannot save an AtomFeed without an <id> element.");
            }

            db.beginTransaction();
            try {
                // Each entry's save opens its own transaction nested inside this one, and entries
                // are saved first so their ids can be matched in updateOrSaveOrderedFeedEntries.
                this.updateOrSaveEntries(db);
                this.updateOrSave(db, "identifier");
                this.updateOrSaveOrderedFeedEntries(db);
                db.setTransactionSuccessful();
            } catch(Throwable t) {
                // Puts the flag back so a retry runs the full parser path again.
                builtByParser = true; //reset
                throw new DatabaseException("Failed to save parsed AtomFeed " + getIdentifier(), t);
            } finally {
                db.endTransaction();
            }
            result = _id;
        }
        return result;
    }

    private void updateOrSaveEntries(SQLiteDatabase db) throws DatabaseException {
        for(ParsedAtomEntry parsedAtomEntry : parsedEntries) {
            parsedAtomEntry.save(db);
        }
    }

    /**
     * Same reconcile as the entry's category links: existing rows for this feed are detached, rows
     * whose entry is parsed again are re-attached with their new position, new entries get new
     * rows, and every row is saved. With existing rows for entries X and Y and parsed entries Y
     * then Z, Y gets index 0, Z gets a new row with index 1, and X's row is saved with no feed and
     * no index.
     */
    private void updateOrSaveOrderedFeedEntries(SQLiteDatabase db) throws DatabaseException {
        OrderedFeedEntry queryEntry = new OrderedFeedEntry();
        queryEntry.setFeed(this);
        List<OrderedFeedEntry> existingEntries = queryEntry.selectAll(db);

        //remove this instance from all of the existing entries
        //so they can be easily added / re-ordered and re-added
        for(OrderedFeedEntry existingEntry : existingEntries) {
            existingEntry.setIndexInFeed(null);
            existingEntry.setFeed(null);
        }

        //defensive copy so we don't break iterators while adding
        List<OrderedFeedEntry> toSave = new ArrayList<OrderedFeedEntry>(existingEntries);

        int count = 0;
        for(ParsedAtomEntry entry : parsedEntries) {
            OrderedFeedEntry orderedFeedEntry = this.orderedFeedEntryWithAtomEntry(existingEntries, entry);

            if(orderedFeedEntry == null) {
                orderedFeedEntry = new OrderedFeedEntry();
                orderedFeedEntry.setEntry(entry);
                toSave.add(orderedFeedEntry);
            }

            orderedFeedEntry.setFeed(this);
            orderedFeedEntry.setIndexInFeed(count++);
        }

        for(OrderedFeedEntry orderedCategoryEntry : toSave) {
            orderedCategoryEntry.save(db);
        }
    }

    /**
     * Returns the first existing row whose entry id equals the parsed entry's id, or null; it
     * depends on the entries having been saved earlier in the same transaction.
     */
    private OrderedFeedEntry orderedFeedEntryWithAtomEntry(List<OrderedFeedEntry> existingEntries, ParsedAtomEntry parsedAtomEntry) {
        OrderedFeedEntry result = null;
        long parsedAtomEntryId = parsedAtomEntry.getId();

        for(int i = 0; i < existingEntries.size() && result == null; i++) {
            OrderedFeedEntry entry = existingEntries.get(i);
            AtomEntry existingEntry = entry.getEntry();

            long existingCategoryId = existingEntry.getId();
            if(parsedAtomEntryId == existingCategoryId) {
                result = entry;
            }
        }
        return result;
    }
}
