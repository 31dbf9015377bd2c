/*
 * Stores and retrieves notes that users attach to a page of an issue, with each note held as one
 * row of the UserNote table. Instance methods save a note through compiled insert or update
 * statements, fill a note from a cursor row, and manage its tag links through UserItemTags. Static
 * methods run read queries and build a new UserNote for each row through populateFromCursor. The
 * two statement fields are shared static state: each is compiled once, on first use, and then
 * reused by every later save, so each save clears and rebinds it. Page lookups also match the
 * page's variation in the other orientation, so a note made on one orientation is found from the
 * other.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @description The model class is for users to take notes on each page in a
 *              issue. Users can create tags and assign to specific notes.
 * 
 */
public class UserNote extends UserItem {
    private static final String TAG = UserNote.class.getSimpleName();

    /**
     * The text the user has inputed for the note.
     */
    @DbColumn
    public String noteText;

    /**
     * The date that the note was last edited.
     */
    @DbColumn
    public Date updatedDate;

    /** selected status flag, false is default state */
    public boolean isSelected = false;

    /**
     * Compiled lazily by getInsertStatement and reused by every save of a new note; its five
     * placeholders follow the order name, pageIdentifier, issue, noteText, updatedDate.
     */
    public static SQLiteStatement insertStatement;
    /**
     * Compiled lazily by getUpdateStatement; binds the same five columns in the same order, plus
     * the row's _id as the sixth placeholder.
     */
    public static SQLiteStatement updateStatement;

    /**
     * Inserts the note when it has no _id yet, otherwise updates the row with that _id, and
     * returns the _id either way. On insert, the row id from executeInsert becomes this note's
     * _id, so a second save of the same object updates the row instead of inserting it again.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement stmt = null;

        if (this._id == null) {
            stmt = UserNote.getInsertStatement(db);
        }
        else {
            stmt = UserNote.getUpdateStatement(db);
        }

        // The statement objects are shared across saves and keep the previous note's bindings, so
        // they are cleared before this note's values are bound.
        stmt.clearBindings();

        DbHelper.bindString(stmt, 1, this.name);
        DbHelper.bindString(stmt, 2, this.pageIdentifier);
        // Writes the issue column from the issue record; populateFromCursor reads this column back
        // as a long id.
        DbHelper.bindActiveRecord(stmt, 3, this.issue);
        DbHelper.bindString(stmt, 4, this.noteText);
        DbHelper.bindDate(stmt, 5, this.updatedDate);

        if (this._id != null) {
            DbHelper.bindLong(stmt, 6, this._id);
            stmt.execute();
        }
        else {
            this._id = stmt.executeInsert();
        }

        return this._id;
    }

    /**
     * Reads the row the cursor is already positioned on, looking up each value by column name, so
     * the cursor must hold UserNote columns.
     */
    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.name = DbHelper.stringFromCursor(cursor, "name");
        this.pageIdentifier = DbHelper.stringFromCursor(cursor, "pageIdentifier");
        this.noteText = DbHelper.stringFromCursor(cursor, "noteText");
        this.updatedDate = DbHelper.dateFromCursor(cursor, "updatedDate");

        // Only the issue id is stored in the row, so the issue is rebuilt as a new Issue holding
        // just that id and marked lazy; a null column leaves issue unset.
        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        if (issueId != null) {
            this.issue = new Issue();
            this.issue._id = issueId;
            this.issue.setLazy(true);
        }

        this.handleOneToManyRelationships(db);
    }

    /**
     * Compiles the insert on the first call and returns the same statement afterward; the db
     * argument is used only on that first call.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO UserNote (name, pageIdentifier, issue, noteText, updatedDate) VALUES (?,?,?,?,?)");
        }

        return insertStatement;
    }

    /**
     * Same lazy pattern as getInsertStatement: compiled once against the first db passed in, then
     * returned unchanged.
     */
    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE UserNote SET name=?, pageIdentifier=?, issue=?, noteText=?, updatedDate=? WHERE _id=?");
        }

        return updateStatement;
    }

    /**
     * Tag links are kept in the UserItemTags table, so adding, removing and listing tags all pass
     * this note to it.
     */
    public void addTag(SQLiteDatabase db, UserTag userTag) {
        UserItemTags.setNoteTag(db, this, userTag);
    }

    public void removeTag(SQLiteDatabase db, UserTag userTag) {
        UserItemTags.deleteNoteTag(db, this, userTag);
    }

    public List<UserTag> getUserTags(SQLiteDatabase db) {
        return UserItemTags.getUserTagsForNote(db, this);
    }

    /**
     * Creates a note for the given page inside a transaction and returns it, or returns null when
     * save throws DatabaseException. The page is refreshed first if it is lazy, so its issue and
     * identifier are loaded before they are copied. The transaction is marked successful only
     * after save returns, and endTransaction in finally then commits or rolls back.
     */
    public static UserNote addUserNote(SQLiteDatabase db, Page userPage, String noteName, String note) {
        UserNote usernote = null;
        db.beginTransaction();
        try {
            userPage.refreshIfLazy(db);
            UserNote userNote = new UserNote();
            userNote.issue = userPage.issue;
            userNote.pageIdentifier = userPage.identifier;
            userNote.name = noteName;
            userNote.updatedDate = new Date();
            userNote.noteText = note;
            userNote.save(db);

            // Assigned only after save succeeds, so on failure the method returns null.
            usernote = userNote;
            db.setTransactionSuccessful();
        } catch (DatabaseException e) {
            Log.e(TAG, "Failed userNote creation", e);
        } finally {
            db.endTransaction();
        }
        return usernote;
    }

    /**
     * Unlinks each tag of this note one by one, then deletes the note's own row, so no link from
     * this note stays in UserItemTags.
     */
    public void deleteUserNote(SQLiteDatabase db) {
        List<UserTag> tagsForNote = this.getUserTags(db);
        for (UserTag userTag : tagsForNote) {
            this.removeTag(db, userTag);
        }
        db.delete("UserNote", "_id=?", new String[] { "" + this._id });
    }

    /** These queries are not related to a specific issue */
    public static List<UserNote> getAllNote() {
        // Uses the app's shared readable database instead of a passed one and returns notes from
        // every issue; a DatabaseException stops the loop and returns the notes read up to that
        // point.
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserNote> noteList = new ArrayList<UserNote>();

        Cursor cursor = null;

        String query = "SELECT * FROM UserNote";

        try {
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                UserNote userNote = new UserNote();
                userNote.populateFromCursor(db, cursor);
                noteList.add(userNote);
            }
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to all note", e);
        } finally {
            // The finally block closes the cursor on normal exit and on failure alike; the null
            // check covers a rawQuery that threw before assigning it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return noteList;
    }

    /**
     * Returns the notes that have no tag. The subquery collects note ids from UserItemTags rows
     * whose userBookmark is null, and the outer query keeps notes whose _id is not among them.
     * getNoteNumberWithoutTag runs the same query to count these notes.
     */
    public static List<UserNote> getNoCategoryNotes(SQLiteDatabase db) {
        List<UserNote> noteList = new ArrayList<UserNote>();

        String query = "SELECT un.* FROM UserNote AS un WHERE un._id NOT IN (SELECT uit.userNote FROM UserItemTags AS uit WHERE uit.userBookmark IS NULL)";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                UserNote userNote = new UserNote();
                userNote.populateFromCursor(db, cursor);
                noteList.add(userNote);
            }

        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get notes without tag" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return noteList;
    }

    /**
     * Returns the notes of the page's issue for this page and for its variation in the other
     * orientation. For example, a note saved on a portrait page is also returned for the matching
     * landscape page.
     */
    public static List<UserNote> getCurrentPageNote(Page currentPage) {

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserNote> noteList = new ArrayList<UserNote>();

        Cursor cursor = null;

        String query;

        try {
            Page verifiedPage;

            // The app's current orientation picks which variation to ask for: when the app is in
            // landscape it asks for the portrait variation, otherwise for the landscape one.
            if (PageOrientation.getAppOrientation() == PageOrientation.LANDSCAPE) {
                verifiedPage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT);
            } else {
                verifiedPage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE);
            }
            if (verifiedPage != null) { // It has a variation
                query = "SELECT * FROM UserNote WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=?";
                // rawQuery takes only string arguments, so the issue id is passed as text made by
                // string concatenation.
                cursor = db.rawQuery(query, new String[] { currentPage.getIdentifier(), verifiedPage.getIdentifier(), "" + currentPage.issue.getId() });
            } else if (verifiedPage == null) {// It has no variation
                query = "SELECT * FROM UserNote WHERE pageIdentifier=? AND issue=?";
                cursor = db.rawQuery(query, new String[] { currentPage.getIdentifier(), "" + currentPage.issue.getId() });
            }

            while (cursor.moveToNext()) {
                UserNote userNote = new UserNote();
                userNote.populateFromCursor(db, cursor);
                noteList.add(userNote);
            }

        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to all note", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return noteList;
    }

    /**
     * Performs the same match as getCurrentPageNote, but the orientation comes from isLandscape.
     * LIMIT 1 stops at the first hit, since only existence matters. Returns false for a null page,
     * when nothing matches, and after a logged DatabaseException.
     */
    public static boolean isPageHasNote(Page currentPage, boolean isLandscape) {
        if (currentPage == null) {
            return false;
        }

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

        Cursor cursor = null;

        String query;

        try {
            Page verifiedPage;

            if (isLandscape) {
                verifiedPage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT);
            } else {
                verifiedPage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE);
            }
            if (verifiedPage != null) { // It has a variation
                query = "SELECT * FROM UserNote WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=? LIMIT 1";
                cursor = db.rawQuery(query, new String[] { currentPage.getIdentifier(), verifiedPage.getIdentifier(), "" + currentPage.issue.getId() });
            } else { // It has no variation
                query = "SELECT * FROM UserNote WHERE pageIdentifier=? AND issue=? LIMIT 1";
                cursor = db.rawQuery(query, new String[] { currentPage.getIdentifier(), "" + currentPage.issue.getId() });
            }

            // moveToNext is true only when at least one row matched; the finally block still
            // closes the cursor after this return.
            return cursor.moveToNext();
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to check if page has note", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * this method will get the number of notes that do not have tags.
     */
    public static int getNoteNumberWithoutTag(SQLiteDatabase db) {

        String query = "SELECT un.* FROM UserNote AS un WHERE un._id NOT IN (SELECT uit.userNote FROM UserItemTags AS uit WHERE uit.userBookmark IS NULL)";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);

            // getCount gives the number of rows matched, so the full rows are selected only to
            // count them; any Throwable is logged and 0 is returned.
            return cursor.getCount();

        } catch (Throwable t) {
            Log.w(TAG, "Failed to get the number of bookmarks without tag.", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * get note by note id
     */
    public static UserNote getNoteById(Long id) {

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

        String query = "SELECT un.* FROM UserNote AS un WHERE un._id=? LIMIT 1";

        Cursor cursor = null;

        try {

            // toString is called on id, so a null id throws inside the try; that throw is logged
            // and the method returns null, just as it does when no row matches.
            cursor = db.rawQuery(query, new String[] { id.toString() });
            if (cursor.moveToNext()) {
                UserNote note = new UserNote();
                note.populateFromCursor(db, cursor);
                return note;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get note.", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Counts every row of UserNote across all issues; on any Throwable it logs and returns 0.
     */
    public static int getAllNoteNumber(SQLiteDatabase db) {
        String query = "SELECT * FROM UserNote";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);

            return cursor.getCount();

        } catch (Throwable t) {
            Log.w(TAG, "Error get the number of notes", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Reads every UserNote row from the given database. Unlike getAllNote, a row that fails in
     * populateFromCursor is logged and skipped, and the loop continues with the next row.
     */
    public static List<UserNote> getAllBookmarks(SQLiteDatabase db) {
        List<UserNote> noteList = new ArrayList<UserNote>();

        String query = "SELECT * FROM UserNote ";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                UserNote userNote = new UserNote();
                try {
                    userNote.populateFromCursor(db, cursor);
                    noteList.add(userNote);
                } catch (DatabaseException e) {
                    Log.e(TAG, "fail to get all notes" + e);
                }
            }

        } catch (Throwable t) {
            Log.w(TAG, "Error get no note", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return noteList;
    }

}
