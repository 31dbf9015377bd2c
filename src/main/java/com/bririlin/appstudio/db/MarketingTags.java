/*
 * Stores marketing tags as MarketingTags rows, each a tag name with a subscribed flag. save
 * inserts a new row or updates an existing one through statements compiled once into static
 * fields, and populateFromCursor reads a row back. getAvailableMarketingTags returns every row and
 * getMarketingTagsByTag returns the row for one name; both read from the shared application
 * database. Rows are identified by their tag text: the update matches on it and equals compares
 * it.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.http.db.ResourceRecord;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MarketingTags extends ResourceRecord {

	private static final String TAG = "MarketingTags";
	@DbColumn public String tag;
	@DbColumn public Boolean subscribed;
	
	public String getTag(){
		return tag;
	}
	public void setTag(String tag){
		this.tag=tag;
	}
	
	/**
	 * A null flag reads as false.
	 */
	public boolean getSubscribed(){
		return subscribed!=null ? subscribed.booleanValue():false;
	}
	
	public void setSubscribed(Boolean subscribed){
		this.subscribed=subscribed;
	}
	
	// Generic saving functionality (will insert or perform update, whichever is appropriate based on _id)
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		// Choose based on either insert or update
		SQLiteStatement statement;
		if (_id == null) {
			statement = getInsertStatement(db);
		} else {
			statement = getUpdateStatement(db);
		}
		// Clears values left on the shared statement by the previous tag saved.
		statement.clearBindings();
		// Collect up all bind params
		DbHelper.bindString(statement, 1, tag);
		DbHelper.bindBoolean(statement,2, subscribed);
		// Bind tag for the WHERE clause if updating otherwise execute insert and receive ID
		if (_id != null) {
			// The WHERE value here is the current tag, so the row updated is whichever row holds
			// this tag, not the one with this _id.
			DbHelper.bindString(statement, 3, tag);
			statement.execute();
		} else {
			_id = statement.executeInsert();
		}
		
		// Return ID back
		return _id;
	}
	
	// Populates fields from the cursor
	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {

		_id = DbHelper.longFromCursor(cursor, "_id");
		tag = DbHelper.stringFromCursor(cursor, "tag");
		subscribed = DbHelper.booleanFromCursor(cursor, "subscribed");
	}
	
	/**
	 * Compiled on first use and kept for every later call, whatever database is passed.
	 */
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			String raw = "INSERT INTO MarketingTags (tag, subscribed) VALUES (?,?)";
			insertStatement = db.compileStatement(raw);
		}
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			String raw = "UPDATE MarketingTags SET tag=?, subscribed=? WHERE tag=?";
			updateStatement = db.compileStatement(raw);
		}
		return updateStatement;
	}
	
	public static List<MarketingTags> getAvailableMarketingTags(){
		MarketingTags marketingTag =null;
		List<MarketingTags> marketingTagList=new ArrayList<MarketingTags> ();
		Cursor cursor = null;
		try{
			String query = "SELECT * FROM MarketingTags";
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			cursor = db.rawQuery(query, null);
			
			// An error partway through is logged and the list keeps the tags read before it; an
			// empty table gives an empty list.
			while(cursor.moveToNext()){
				marketingTag = new MarketingTags();
				marketingTag.populateFromCursor(db, cursor);
				marketingTagList.add(marketingTag);
			}
			
		} catch(Exception e){
			Log.w(TAG, "An error occurred finding MarketingTags",e);				
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return marketingTagList;
	}
	
	public static MarketingTags getMarketingTagsByTag(String strTag){
		MarketingTags marketingTag =null;
		Cursor cursor = null;
		try{
			String query = "SELECT * FROM MarketingTags where tag=?";
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			cursor = db.rawQuery(query, new String[] {strTag});
			
			
			// The result is null both when no row has this tag and when the query fails, so
			// callers cannot tell the two apart.
			if(cursor.moveToNext()){
				marketingTag = new MarketingTags();
				marketingTag.populateFromCursor(db, cursor);
			}else{
				return null;
			}
			
		} catch(Exception e){
			Log.w(TAG, "An error occurred finding MarketingTags",e);
			return null;
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
		}
		
		return marketingTag;
	}
	
	
	/**
	 * Only the tag text counts: two objects with different _id values but the same tag are equal.
	 */
	public boolean equals(Object o){
		MarketingTags other = (MarketingTags) o;
		return this.tag.equals(other.getTag());
	}
}
