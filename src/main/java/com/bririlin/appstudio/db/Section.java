package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

/**
 * Active record for a content section, identified by its title.
 * @see ActiveRecord
 * 
 */
public class Section extends ActiveRecord
{
	public static SQLiteStatement insertStatement, updateStatement;
	
	/*
	 * MEMBER VARIABLES
	 */
	@DbColumn public String title;
    @DbColumn public String colour;

	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String val)
	{
		title = val;
	}

    public String getColour()
    {
        return colour;
    }

    public void setColour(String val)
    {
        colour = val;
    }
	
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException
	{
		// An unsaved Section whose title already has a row takes that row's _id, so saving it
		// updates that row instead of inserting a second one with the same title.
		if (_id == null)
		{
			setIdFromExistingSection(db);
		}
		
		SQLiteStatement statement;
		
		if (_id == null)
			statement = getInsertStatement(db);
		else
			statement = getUpdateStatement(db);
		
		// Both statements are cached and shared by every Section, so old bindings are cleared
		// before this save binds its own values.
		statement.clearBindings();
		
		// Bind value from member variables
		DbHelper.bindString(statement, 1, title); 
		DbHelper.bindString(statement, 2, colour);
		
		// Object already exists, so make sure _id is bound correctly
		if (_id != null)
		{
			// Position 3 is the WHERE _id placeholder, which only the update statement has.
			DbHelper.bindLong(statement, 3, _id);
			statement.execute();
		}
		else
		{
			// Execute statement and retrieve _id if inserted
			_id = statement.executeInsert();
		}
		
		return _id;
	}

	/**
	 * Look for an existing Section that matches this title.
	 * @param db SQLiteDatabase pointer
	 * @throws DatabaseException
	 */
	private void setIdFromExistingSection(SQLiteDatabase db)
			throws DatabaseException {

		final String query = "SELECT * FROM Section WHERE title=?";

		Cursor result = db.rawQuery(query, new String[] { title });

		if (result.moveToFirst()) {
			// found an existing record, let's move the _id and call
			// it good
			final Section existing = new Section();
			existing.populateFromCursor(db, result);
			// Only the _id is copied from the matching row; this object's own title and colour are
			// kept and written by save.
			_id = existing._id;
		}

		result.close();
	}
	
	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
	{
		this._id = DbHelper.longFromCursor(cursor, "_id");
		this.title = DbHelper.stringFromCursor(cursor, "title");
        this.colour = DbHelper.stringFromCursor(cursor, "colour");
		
		handleOneToManyRelationships(db);
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
	{
		// Compiled on the first call and cached in a static field, so later calls return this
		// statement whatever db they pass.
		if (insertStatement == null)
			insertStatement = db.compileStatement("INSERT INTO Section (title, colour) VALUES (?,?)");
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
	{
		if (updateStatement == null)
			updateStatement = db.compileStatement("UPDATE Section SET title=?, colour=? WHERE _id=?");
		return updateStatement;
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares titles only, the same key save uses to find an existing row.
		return getTitle().equals(((Section) o).getTitle());
	}
}
