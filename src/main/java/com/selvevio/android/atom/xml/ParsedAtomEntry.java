/*
 * Wraps a persisted Atom entry with the categories collected during parsing and a save that writes
 * them together. The first save after parsing runs in one transaction: categories are stored
 * first, then the entry itself keyed on "identifier", then the ordered link rows between the entry
 * and its categories. Later saves go straight to the inherited save, and a failed first save puts
 * the flag back so a retry takes the full path again.
 */
package com.selvevio.android.atom.xml;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.atom.db.AtomCategory;
import com.selvevio.android.atom.db.AtomEntry;
import com.selvevio.android.atom.db.OrderedCategoryEntry;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbAugmentedTable;

import java.util.ArrayList;
import java.util.List;

@DbAugmentedTable
public class ParsedAtomEntry extends AtomEntry {
    /**
     * True until the first parser-path save runs; it selects which save path is used.
     */
    private boolean                  builtByParser    = true;
    private List<ParsedAtomCategory> parsedCategories = new ArrayList<ParsedAtomCategory>();

    /**
     * Appends in document order, and that order later becomes each category's index in the entry.
     */
    ParsedAtomCategory newCategory() {
        ParsedAtomCategory result = new ParsedAtomCategory();
        parsedCategories.add(result);
        return result;
    }

    List<ParsedAtomCategory> getParsedCategories() {
        return parsedCategories;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        Long result;
        if(!builtByParser) {
            result = super.save(db);
        } else {
            builtByParser = false;

            // An entry without an id is refused before any transaction starts.
            if(getIdentifier() == null) {
                throw new DatabaseException("Cannot save an AtomEntry without an <id> element.");
            }

            db.beginTransaction();
            try {
                // Categories are saved before the link rows are built, so entryWithCategory can
                // compare their ids with those of existing rows.
                this.updateOrSaveCategories(db);
                this.updateOrSave(db, "identifier");
                this.updateOrSaveOrderedCategoryEntries(db);
                db.setTransactionSuccessful();
            } catch(Throwable t) {
                // Restores the flag so the next save retries the whole parser path instead of the
                // plain inherited save.
                builtByParser = true; //reset
                throw new DatabaseException("Failed to save parsed AtomEntry " + getIdentifier(), t);
            } finally {
                db.endTransaction();
            }
            result = _id;
        }
        return result;
    }

    private void updateOrSaveCategories(SQLiteDatabase db) throws DatabaseException {
        for(ParsedAtomCategory parsedAtomCategory : parsedCategories) {
            parsedAtomCategory.updateOrSaveByTerm(db);
        }
    }

    /**
     * Re-links this entry's categories in parsed order while keeping existing link rows. Every
     * existing row is first detached, then rows whose category is parsed again are re-attached
     * with a new index and new categories get new rows, and all of them are saved. For example,
     * with existing rows for categories A and B and parsed categories B then C, B's row gets index
     * 0, a new row for C gets index 1, and A's row is saved with no entry and no index.
     */
    private void updateOrSaveOrderedCategoryEntries(SQLiteDatabase db) throws DatabaseException {
        OrderedCategoryEntry queryEntry = new OrderedCategoryEntry();
        queryEntry.setAtomEntry(this);
        // The query object carries only this entry, and its selectAll result is the set of rows to
        // reconcile.
        List<OrderedCategoryEntry> existingEntries = queryEntry.selectAll(db);

        //remove this instance from all of the existing entries
        //so they can be easily added / re-ordered and re-added
        for(OrderedCategoryEntry existingEntry : existingEntries) {
            existingEntry.setIndexInEntry(null);
            existingEntry.setAtomEntry(null);
        }

        //defensive copy so we don't break iterators while adding
        List<OrderedCategoryEntry> toSave = new ArrayList<OrderedCategoryEntry>(existingEntries);

        int count = 0;
        for(ParsedAtomCategory category : parsedCategories) {
            OrderedCategoryEntry orderedCategoryEntry = this.entryWithCategory(existingEntries, category);

            if(orderedCategoryEntry == null) {
                orderedCategoryEntry = new OrderedCategoryEntry();
                orderedCategoryEntry.setCategory(category);
                toSave.add(orderedCategoryEntry);
            }
            orderedCategoryEntry.setAtomEntry(this);
            orderedCategoryEntry.setIndexInEntry(count++);
        }

        for(OrderedCategoryEntry orderedCategoryEntry : toSave) {
            orderedCategoryEntry.save(db);
        }
    }

    /**
     * Linear search comparing ids; the first row whose category id equals the parsed category's id
     * is returned, or null if none does.
     */
    private OrderedCategoryEntry entryWithCategory(List<OrderedCategoryEntry> existingEntries, ParsedAtomCategory category) {
        OrderedCategoryEntry result = null;
        long categoryId = category.getId();

        for(int i = 0; i < existingEntries.size() && result == null; i++) {
            OrderedCategoryEntry entry = existingEntries.get(i);
            AtomCategory existingCategory = entry.getCategory();

            long existingCategoryId = existingCategory.getId();
            if(categoryId == existingCategoryId) {
                result = entry;
            }
        }
        return result;
    }
}
