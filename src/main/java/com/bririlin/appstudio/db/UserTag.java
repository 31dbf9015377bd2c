/*
 * Stores named tags in the UserTag table. Each tag has a userCreated flag and an optional property
 * that marks it as a bookmark tag or a note tag; several queries treat a null property as matching
 * either kind. save and populateFromCursor map a tag to and from a row, using compiled statements
 * kept in shared static fields. The instance methods list or count tagged bookmarks and notes by
 * joining UserItemTags on this tag's _id. onUpgrade adds the property column to databases from
 * versions below 18.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @description This class is responsible for owning tags that can be assigned
 *              to UserBookmark and UserNote items.
 */
public class UserTag extends ActiveRecord {
    private static final String TAG = UserTag.class.getName();

    /**
     * The two property values written to the property column; getAllBookmarkTags and
     * getAllNoteTags pass them to select tags of each kind.
     */
    public static final String BOOKMARK_TAG = "bookmark";
    public static final String NOTE_TAG = "note";

    /**
     * Name or humanized string of the tag.
     */
    @DbColumn
    public String name;

    /**
     * Is this tag user created or a defined default.
     */
    @DbColumn
    public Boolean userCreated = true;

    /**
     * property of tag - current {@link #BOOKMARK_TAG} and {@link #NOTE_TAG} are supported
     */
    @DbColumn
    public String property;
    
    /** selected status flag, false is default state */
    public boolean isSelected = false;

    /**
     * Compiled on first use by getInsertStatement and reused by every insert; it binds name,
     * userCreated and property in that order.
     */
    public static SQLiteStatement insertStatement;
    /**
     * Compiled on first use by getUpdateStatement; it binds the same three columns, followed by
     * _id in fourth place.
     */
    public static SQLiteStatement updateStatement;

    /**
     * Inserts the tag when _id is null and stores the new row id in _id, otherwise updates the row
     * with this _id; returns _id either way.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement stmt = null;

        if (this._id == null) {
            stmt = UserTag.getInsertStatement(db);
        }
        else {
            stmt = UserTag.getUpdateStatement(db);
        }

        // The statements are shared static objects, so the previous tag's bindings are cleared
        // before this tag's values are bound.
        stmt.clearBindings();

        DbHelper.bindString(stmt, 1, this.name);
        DbHelper.bindBoolean(stmt, 2, this.userCreated);
        DbHelper.bindString(stmt, 3, this.property);

        if (this._id != null) {
            DbHelper.bindLong(stmt, 4, this._id);
            stmt.execute();
        }
        else {
            this._id = stmt.executeInsert();
        }

        return this._id;
    }

    /**
     * Reads values by column name from the cursor's current row, so the caller must position the
     * cursor on a UserTag row first.
     */
    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.name = DbHelper.stringFromCursor(cursor, "name");
        this.userCreated = DbHelper.booleanFromCursor(cursor, "userCreated");
        this.property =  DbHelper.stringFromCursor(cursor , "property");
        this.handleOneToManyRelationships(db);
    }

    /**
     * Compiled on the first call and then reused; the db argument matters only on that first call.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO UserTag (name, userCreated, property) VALUES (?,?,?)");
        }

        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE UserTag SET name=?, userCreated=?, property=? WHERE _id=?");
        }

        return updateStatement;
    }

    /**
     * Creates the built-in favourites tag unless a tag with its resource-string name already
     * exists, so a repeat call with the same name adds nothing. The lookup ignores property. The
     * new tag is marked not user-created and its property is left null. Any error is logged and
     * swallowed.
     */
    public static void createTagFavorites(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            UserTag userTag = new UserTag();

            String tagName = AppStudioCore.getAppContext().getString(R.string.favourites_tag);
            String query = "SELECT * FROM UserTag WHERE name=? LIMIT 1";
            cursor = db.rawQuery(query, new String[] { tagName });

            if (!cursor.moveToNext()) {
                userTag.name = tagName;
                userTag.userCreated = false;
                userTag.save(db);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get or create a UserTag", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the first tag with this name whose property equals the given one or is null; when
     * none matches, it creates and saves a new tag with that name and property. For example,
     * asking for a note tag named Work finds an existing Work tag with property note or with no
     * property, but not one with property bookmark. Returns null after logging if the query or the
     * save throws.
     */
    public static UserTag getOrCreateTag(SQLiteDatabase db , String tagName , String property){        
    	UserTag result = null;
        Cursor cursor = null;
        try {
            UserTag userTag = new UserTag();
            String query = "SELECT * FROM UserTag WHERE name=? and (property = ? or property IS NULL) LIMIT 1 ";
            cursor = db.rawQuery(query, new String[]{tagName,property});

            if (cursor.moveToNext()) {
            	userTag.populateFromCursor(db, cursor);
            	result = userTag;
            } else {
            	// A newly created tag keeps the field default, so userCreated is true.
            	UserTag newTag = new UserTag();
            	newTag.name = tagName;
            	newTag.property = property;
            	newTag.save(db);
            	result = newTag;
            }

        } catch (Throwable t) {
            Log.w(TAG, "Failed to get or create a UserTag", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return result;

    }
    
    /**
     * Unlike getOrCreateTag, this requires an exact property match, so a tag with the same name
     * and a null property does not count. Returns false when nothing matches and after a logged
     * failure.
     */
    public static boolean isTagExists(SQLiteDatabase db , String tagName , String property){
 	  	boolean result = false;
        String query = "SELECT * FROM UserTag WHERE name=? and property=? LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] { tagName , property });
            result = cursor.moveToNext();
        } catch (Throwable t) {
            Log.w(TAG,"Failed to check if tag exists or not", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }          
        }

        return result;

    }
    

    /**
     * Returns bookmark tags together with tags that have no property. Rows are ordered by the
     * userCreated column first, then by name ignoring case.
     */
    public static List<UserTag> getAllBookmarkTags() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserTag> utagList = new ArrayList<UserTag>();

        Cursor cursor = null;
      
        String query = "SELECT * FROM UserTag WHERE property = ? OR property IS NULL ORDER BY userCreated, name COLLATE NOCASE";
    
        try {
            cursor = db.rawQuery(query,new String[]{BOOKMARK_TAG});      
            while (cursor.moveToNext()) {
                UserTag userTag = new UserTag();
                userTag.populateFromCursor(db, cursor);
                utagList.add(userTag);
            }
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to all tags", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return utagList;
    }
    
    /**
     * Runs the same query as getAllBookmarkTags but with the note property, so tags with no
     * property appear in both lists.
     */
    public static List<UserTag> getAllNoteTags() {
    	SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserTag> utagList = new ArrayList<UserTag>();

        String query = "SELECT * FROM UserTag WHERE property = ? OR property IS NULL ORDER BY userCreated, name COLLATE NOCASE";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{NOTE_TAG});
           

            while (cursor.moveToNext()) {
                UserTag userTag = new UserTag();
                userTag.populateFromCursor(db, cursor);
                utagList.add(userTag);
            }
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to all tags", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return utagList;
    
    }

    /**
     * Returns the user-created UserTags with the given property, sorted by name.
     */
    public static List<UserTag> getAllUserDefinedTags(String property) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserTag> utagList = new ArrayList<UserTag>();

        // The bare userCreated condition keeps rows whose stored flag is true in SQL terms. A null
        // property never satisfies property = ?, so only tags of exactly the given kind are
        // returned here.
        String query = "SELECT * FROM UserTag WHERE userCreated AND property = ? ORDER BY userCreated, name COLLATE NOCASE";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query,new String[]{property});

            while (cursor.moveToNext()) {
                UserTag userTag = new UserTag();
                userTag.populateFromCursor(db, cursor);
                utagList.add(userTag);
            }
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to all tags", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return utagList;
    }

    /** return the current bookmark under same tag */
    public List<UserBookmark> getCurrentBookmarks(SQLiteDatabase database) {

        List<UserBookmark> bookmarkList = new ArrayList<UserBookmark>();

        // The inner join returns one bookmark for each UserItemTags row that links it to this
        // tag's _id, so only linked bookmarks appear.
        String query = "SELECT ub.* FROM UserBookmark as ub INNER JOIN UserItemTags AS uit ON uit.userBookmark=ub._id WHERE uit.userTag=?";

        Cursor cursor = null;
        try {

            cursor = database.rawQuery(query, new String[] { this._id + "" });

            while (cursor.moveToNext()) {
                UserBookmark userBookmark = new UserBookmark();
                userBookmark.populateFromCursor(database, cursor);
                bookmarkList.add(userBookmark);
            }

        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get bookmark under same tag" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarkList;
    }

    /**
     * Lists the notes linked to this tag through UserItemTags, joining on the userNote column; a
     * DatabaseException ends the loop and returns the notes read so far.
     */
    public List<UserNote> getCurrentNotes(SQLiteDatabase db) {
        List<UserNote> noteList = new ArrayList<UserNote>();

        String query = "SELECT un.* FROM UserNote AS un INNER JOIN UserItemTags AS uit ON uit.userNote=un._id WHERE uit.userTag=?";

        Cursor cursor = null;

        try {

            cursor = db.rawQuery(query, new String[] { this._id + "" });

            while (cursor.moveToNext()) {
                UserNote note = new UserNote();
                note.populateFromCursor(db, cursor);
                noteList.add(note);
            }

        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get notes under same tag" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return noteList;
    }

    /** this method will get the number of bookmark that has same tag */
    public int getBookmarkNumberUnderSameTag(SQLiteDatabase db) {

        int number = 0;

        String query = "SELECT ub.* FROM UserBookmark AS ub INNER JOIN UserItemTags AS uit ON uit.userBookmark=ub._id WHERE uit.userTag=?";

        Cursor cursor = null;

        try {

            cursor = db.rawQuery(query, new String[] { this._id + "" });

            // getCount counts the joined rows, one for each link from this tag to a bookmark; a
            // failure is logged and leaves the result at 0.
            number = cursor.getCount();
        } catch (Throwable t) {
            Log.w(TAG,"fail to get the number of bookmark that has same tag." + t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return number;
    }
    
    /** this method will get the number of note that has same tag */
    public int getNoteNumberUnderSameTag(SQLiteDatabase db) {
        
        int number = 0;
        
        String query = "SELECT un.* FROM UserNote AS un INNER JOIN UserItemTags AS uit ON uit.userNote=un._id WHERE uit.userTag=?";
        
        Cursor cursor = null;
        
        try {
            
            cursor = db.rawQuery(query, new String[] { this._id + "" });
            
            // Counts one row for each link from this tag to a note; any Throwable is logged and
            // the result stays 0.
            number = cursor.getCount();
        } catch (Throwable t) {
            Log.w(TAG, "fail to get the number of note that has same tag." + t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return number;
    }
    
    /** get tag by tag id */
   public static  UserTag getTagById(Long id){
             
        // toString is called on id, so a null id throws inside the try; that throw is logged and
        // the method returns null, as it does when no row has that _id.
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        
        String query = "SELECT ut.* FROM UserTag AS ut WHERE ut._id=? LIMIT 1";
        
        Cursor cursor = null;
        
        try {
            
            cursor = db.rawQuery(query, new String[] { id.toString() });
            if (cursor.moveToNext()){
                UserTag result = new UserTag();
                result.populateFromCursor(db, cursor);
                return result;
            }                  
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get tag." , t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return null;
    }

    /**
     * Deletes the tag's own row, then calls UserItemTags.deleteItemTag with this tag; the bookmark
     * and note rows themselves are not deleted here.
     */
    public void deleteUserTag(SQLiteDatabase db) {
        db.delete("UserTag", "_id=?", new String[] { this._id + "" });
        UserItemTags.deleteItemTag(db, this);
    }
    
     /**
      * Two tags are equal when their names are equal, whatever their _id or property; a tag with a
      * null name equals no object.
      */
     @Override
     public boolean equals(Object object){
         return this.name != null && this.name.equals(((UserTag)object).name);       
    }

    /**
     * Runs the inherited upgrade first. Then, for databases from a version below 18, it adds the
     * property column, where existing tags get null; the bookmark and note tag lists treat null as
     * matching either kind.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        /*
         * ALTER scripts required for upgrading the appStudy database
         * elements for this model class should happen here.
         */
        if (oldVersion < 18) {
        		
        	 db.execSQL(" ALTER TABLE UserTag ADD COLUMN property String");

        }
    }

}
