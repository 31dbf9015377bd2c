/*
 * Maps the UserItemTags link table, in which a row ties a tag to a bookmark or a note, and
 * provides static helpers to list, add and remove those links. Adding a link first queries for an
 * existing pair and inserts only if none is found, so repeated calls do not duplicate a pair. The
 * setters fill just one item column per row and leave the other null. Insert and update statements
 * are compiled once and reused across saves, as in UserBookmark.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserItemTags extends ActiveRecord {

	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;

	/**
	 * Left null on rows created by setNoteTag; UserBookmark's untagged-bookmark queries depend on
	 * userNote being null for bookmark links.
	 */
	@DbColumn(cascadeDelete=true)
	public UserBookmark userBookmark;

	@DbColumn(cascadeDelete=true)
	public UserNote userNote;

	@DbColumn(cascadeDelete=true)
	public UserTag userTag;

    private static final String TAG = UserItemTags.class.getSimpleName();
	
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		// Positions 1 to 3 follow the column order in both compiled statements, and position 4 is
		// the update's WHERE _id.
		SQLiteStatement stmt = null;
		if (this._id == null) {
			stmt = getInsertStatement(db);
		} else {
			stmt = getUpdateStatement(db);
		}
		stmt.clearBindings();
		DbHelper.bindActiveRecord(stmt, 1, userBookmark);
		DbHelper.bindActiveRecord(stmt, 2, userNote);
        DbHelper.bindActiveRecord(stmt, 3, userTag);
		if (this._id != null) {
			DbHelper.bindLong(stmt, 4, this._id);
			stmt.execute();
		} else {
			// The row id from executeInsert becomes _id, so saving this object again updates
			// instead of inserting.
			this._id = stmt.executeInsert();
		}
		return this._id;
	}

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor)
			throws DatabaseException {
		// Each linked record becomes a lazy placeholder holding only its id; a null column leaves
		// that field null.
		this._id = DbHelper.longFromCursor(cursor, "_id");
		Long userItemId = DbHelper.longFromCursor(cursor, "userBookmark");
		if (userItemId != null) {
			this.userBookmark = new UserBookmark();
			this.userBookmark._id = userItemId;
			this.userBookmark.setLazy(true);
		}
		Long userNoteId = DbHelper.longFromCursor(cursor, "userNote");
		if (userNoteId != null) {
			this.userNote = new UserNote();
			this.userNote._id = userNoteId;
			this.userNote.setLazy(true);
		}
        Long userTagId = DbHelper.longFromCursor(cursor, "userTag");
        if (userTagId != null) {
            this.userTag = new UserTag();
            this.userTag._id = userTagId;
            this.userTag.setLazy(true);
        }
		handleOneToManyRelationships(db);
	}

	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			String sql = "INSERT INTO UserItemTags (userBookmark, userNote, userTag) VALUES (?,?,?)";
			insertStatement = db.compileStatement(sql);
		}
		return insertStatement;
	}

	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			String sql = "UPDATE UserItemTags SET userBookmark=?, userNote=?, userTag=? WHERE _id=?";
			updateStatement = db.compileStatement(sql);
		}
		return updateStatement;
	}
	
	/**
	 * Joins tag rows through the link table for one bookmark and orders them by userCreated, then
	 * by name ignoring case. On any error it logs and returns the tags read so far.
	 */
	public static List<UserTag> getUserTagsForBookmark(SQLiteDatabase db, UserBookmark bookmark) {
		List<UserTag> tags = new ArrayList<UserTag>();
		Cursor cursor = null;
		
		try {
			String sql = 
				"SELECT ut.* FROM UserTag AS ut INNER JOIN UserItemTags AS uit ON uit.userTag=ut._id " +
				"WHERE uit.userBookmark=? ORDER BY ut.userCreated, ut.name COLLATE NOCASE";
			
			cursor = db.rawQuery(sql, new String[] {
				"" + bookmark._id
			});
			
			while (cursor.moveToNext()) {
				UserTag tag = new UserTag();
				tag.populateFromCursor(db, cursor);
				tags.add(tag);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to find bookmark tags: " + t.getMessage(), t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return tags;
	}

	/**
	 * Same join and ordering as getUserTagsForBookmark, keyed on the note column instead.
	 */
	public static List<UserTag> getUserTagsForNote(SQLiteDatabase db, UserNote userNote) {
		List<UserTag> tags = new ArrayList<UserTag>();
		Cursor cursor = null;
		
		try {
			String sql = 
				"SELECT ut.* FROM UserTag AS ut INNER JOIN UserItemTags AS uit ON uit.userTag=ut._id " +
				"WHERE uit.userNote=? ORDER BY ut.userCreated, ut.name COLLATE NOCASE";
			
			cursor = db.rawQuery(sql, new String[] {
				"" + userNote._id
			});
			
			while (cursor.moveToNext()) {
				UserTag tag = new UserTag();
				tag.populateFromCursor(db, cursor);
				tags.add(tag);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to find note tags: " + t.getMessage(), t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return tags;
	}
	
	/**
	 * Checks for an existing link of this bookmark and tag first, so a second call writes nothing.
	 * Ids are bound as text built by concatenation, and any failure, including one in save, is
	 * logged and swallowed.
	 */
	public static void setBookmarkTag(SQLiteDatabase db, UserBookmark bookmark, UserTag tag) {
		Cursor cursor = null;
		
		try {
			String sql = "SELECT * FROM UserItemTags WHERE userBookmark=? AND userTag=?";
			cursor = db.rawQuery(sql, new String[] {
				"" + bookmark._id, "" + tag._id
			});
			
			if (cursor.getCount() == 0) {
				UserItemTags itemTags = new UserItemTags();
				itemTags.userTag = tag;
				itemTags.userBookmark = bookmark;
				itemTags.save(db);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Error set user tag on a bookmark", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Note counterpart of setBookmarkTag: it writes a link only when none exists for this note and
	 * tag.
	 */
	public static void setNoteTag(SQLiteDatabase db, UserNote userNote, UserTag tag) {
		Cursor cursor = null;
		
		try {
			String sql = "SELECT * FROM UserItemTags WHERE userNote=? AND userTag=?";
			cursor = db.rawQuery(sql, new String[] {
				"" + userNote._id, "" + tag._id
			});
			
			if (cursor.getCount() == 0) {
				UserItemTags itemTags = new UserItemTags();
				itemTags.userTag = tag;
				itemTags.userNote = userNote;
				itemTags.save(db);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Error set user tag on a bookmark", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the number of link rows removed, which is 0 when none matched or the delete threw.
	 */
	public static int deleteBookmarkTag(SQLiteDatabase db, UserBookmark userBookmark, UserTag tag){
	    int result=0;
	    
	    try {
	        result=db.delete("UserItemTags", "userBookmark=? AND userTag=?", new String[]{
                 "" + userBookmark._id, "" + tag._id
            });  
	    } catch (Throwable e) {
            Log.w(TAG, "Failed to delete a bookmark tag.");
        }
	   
        return result;
	    
	}
	
	 public static int deleteNoteTag(SQLiteDatabase db, UserNote userNote, UserTag tag){
	       int result=0;
	        
	        try {
	            result=db.delete("UserItemTags", "userNote=? AND userTag=?", new String[]{
                        "" + userNote._id, "" + tag._id
                   });  
	        } catch (Throwable e) {
	            Log.w(TAG, "Failed to delete a note tag.");
	        }
	       
	        return result;
	        
	    }
	    
	    /**
	     * Removes every link to the tag, for bookmarks and notes alike, and returns the count
	     * deleted or 0 on failure.
	     */
	    public static int deleteItemTag(SQLiteDatabase db, UserTag tag){
	        int result=0;
            
            try {
                result=db.delete("UserItemTags", "userTag=?", new String[]{
                     "" + tag._id
               });  
            } catch (Throwable e) {
                Log.w(TAG, "Failed to delete a note tag.");
            }
           
            return result;
	        
	    }
}
