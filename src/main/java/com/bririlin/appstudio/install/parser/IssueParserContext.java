/*
 * Caches, keyed by identifier or title, the rows an issue import must reuse: issue row ids,
 * sections and tags. All three maps are filled once when the context is constructed. ParsedIssue
 * and ParsedContent then add the sections and tags they create, so the context reflects both
 * stored and newly parsed data. A failed query is logged and leaves its map holding only the rows
 * read before the failure, or none at all.
 */
package com.bririlin.appstudio.install.parser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.db.Tag;
import com.bririlin.appstudio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IssueParserContext {
    private static final String TAG = IssueParserContext.class.getSimpleName();

    /**
     * Maps an Issue identifier to its row _id. ParsedIssue.save uses it to reuse the stored row id
     * for an issue imported again.
     */
    protected Map<String, Long> mIssuesIdentifiers;
    protected Map<String, Section> mSections;
    protected Map<String, Tag> mTags;

    public IssueParserContext() {
        initializeData();
    }

    /**
     * Called from the constructor. A subclass overriding it runs before that subclass's own field
     * initialisers have executed.
     */
    protected void initializeData() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        mIssuesIdentifiers = initializeIssueIds(db);
        mSections = initializeSections(db);
        mTags = initializeTags(db);
    }

    protected Map<String, Long> initializeIssueIds(SQLiteDatabase db) {
        return getSecondaryKeyColumnIdMap(db, "Issue", "identifier");
    }

    protected Map<String, Section> initializeSections(SQLiteDatabase db) {
        Map<String, Section> result = new HashMap<String, Section>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM Section";
            cursor = db.rawQuery(query, null);
            Section section = null;
            while(cursor.moveToNext()) {
                section = new Section();
                section.populateFromCursor(db, cursor);
                // Keyed by title. If two rows share a title, the one read last wins.
                result.put(section.title, section);
            }
        } catch (Throwable t) {
            // Any failure, such as a missing table, is logged here rather than thrown, and result
            // keeps the sections read so far.
            Log.w(TAG, "Failed to initialize tag data.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    protected Map<String, Tag> initializeTags(SQLiteDatabase db) {
        Map<String, Tag> result = new HashMap<String, Tag>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM Tag";
            cursor = db.rawQuery(query, null);
            Tag tag = null;
            while(cursor.moveToNext()) {
                tag = new Tag();
                tag.populateFromCursor(db, cursor);
                // Keyed by tag title, and later looked up by title in ParsedContent when tags are
                // linked.
                result.put(tag.title, tag);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to initialize tag data.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private Map<String, Long> getSecondaryKeyColumnIdMap(SQLiteDatabase db, String tableName, String secondaryColumn) {
        Map<String, Long> result = new HashMap<String, Long>();
        Cursor cursor = null;
        try {
            String query = "SELECT _id, " + secondaryColumn + " FROM " + tableName;
            cursor = db.rawQuery(query, null);
            // An empty table skips the column lookups entirely and returns an empty map.
            if (cursor.getCount() > 0) {
                int idIndex = cursor.getColumnIndex("_id");
                int identifierIndex = cursor.getColumnIndex(secondaryColumn);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    String identifier = cursor.getString(identifierIndex);
                    // A duplicate identifier keeps the last row read. A null identifier is also
                    // accepted, because HashMap allows a null key.
                    result.put(identifier, id);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to initialize issue data.");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
}
