/*
 * Stores one table-of-contents entry as a ContentsInfo row: a first Page, a multiple-pages flag,
 * article and section titles, an owning Issue and an orientation code. save writes the fields
 * through one of two statements that are compiled once and kept in static fields.
 * populateFromCursor reads the fields back and turns the page and issue foreign keys into lazy
 * stubs that hold only an _id. equals later loads those stubs through the shared application
 * database, so loading and comparing are linked through the lazy flag.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

public class ContentsInfo extends ActiveRecord {
	@DbColumn(cascadeDelete = true) public Page firstPage;
	@DbColumn public Boolean multiplePages;
	@DbColumn public String articleTitle;
	@DbColumn public String sectionTitle;
	@DbColumn(cascadeDelete = true) public Issue issue;
	@DbColumn public Integer orientation;
	
	public Page getFirstPage() {
		return this.firstPage;
	}
	
	/**
	 * A null flag, as on an entry never given a value, counts as false.
	 */
	public boolean hasMultiplePages() {
		return (this.multiplePages != null && this.multiplePages);
	}
	
	public void setFirstPage(Page firstPage) {
		this.firstPage = firstPage;
	}
	
	public void setMultiplePages(boolean multiplePages) {
		this.multiplePages = multiplePages;
	}
	
	/**
	 * True once both firstPage and multiplePages are set; the titles, issue and orientation are
	 * not checked.
	 */
	public boolean initialized() {
		return (this.firstPage != null && this.multiplePages != null);
	}
	
	/**
	 * Writes articleTitle, the field that getArticleTitle returns.
	 */
	public void setAbstract(String articleTitle) {
		this.articleTitle = articleTitle;
	}
	
	public String getArticleTitle() {
		return this.articleTitle;
	}
	
	public String getSectionTitle() {
		return this.sectionTitle;
	}
	
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}
	
	public Issue getIssue() {
		return this.issue;
	}
	
	public void setIssue(Issue issue) {
		this.issue = issue;
	}
	
	public PageOrientation getOrientation() {
		return PageOrientation.orientationForCode(this.orientation);
	}
	
	/**
	 * Stores only the enum's code; getOrientation maps it back through
	 * PageOrientation.orientationForCode.
	 */
	public void setOrientation(PageOrientation orientation) {
		this.orientation = orientation.getCode();
	}
	
	/**
	 * Shared by every instance and compiled on first use against whichever database is passed
	 * first; later calls reuse it.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;
	
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		SQLiteStatement statement;
		if (_id == null) {
			statement = getInsertStatement(db);
		} else {
			statement = getUpdateStatement(db);
		}
		// The statement is shared, so values left from the last record saved are cleared before
		// binding.
		statement.clearBindings();
		// Positions 1 to 6 follow the column order of both SQL strings; references bind the
		// target's _id, or NULL when the target is unsaved.
		DbHelper.bindActiveRecord(statement, 1, firstPage);
		DbHelper.bindBoolean(statement, 2, multiplePages);
		DbHelper.bindString(statement, 3, articleTitle);
		DbHelper.bindString(statement, 4, sectionTitle);
		DbHelper.bindActiveRecord(statement, 5, issue);
		DbHelper.bindInteger(statement, 6, orientation);
		if (_id != null) {
			// Position 7 fills the WHERE _id=? of the update statement only.
			DbHelper.bindLong(statement, 7, _id);
			statement.execute();
		} else {
			_id = statement.executeInsert();
		}
		return _id;
	}
	
	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		_id = DbHelper.longFromCursor(cursor, "_id");
		multiplePages = DbHelper.booleanFromCursor(cursor, "multiplePages");
		articleTitle = DbHelper.stringFromCursor(cursor, "articleTitle");
		sectionTitle = DbHelper.stringFromCursor(cursor, "sectionTitle");
		orientation = DbHelper.integerFromCursor(cursor, "orientation");
		
		// Referenced rows are not read here: each becomes a stub with just its _id and the lazy
		// flag, to be loaded later by refreshIfLazy. A NULL key leaves the field as it was.
		Long issueId = DbHelper.longFromCursor(cursor, "issue");
		if (issueId != null) {
			issue = new Issue();
			issue._id = issueId;
			issue.setLazy(true);
		}
		
		Long firstPageId = DbHelper.longFromCursor(cursor, "firstPage");
		if (firstPageId != null) {
			firstPage = new Page();
			firstPage._id = firstPageId;
			firstPage.setLazy(true);
		}
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			String query = "INSERT INTO ContentsInfo (firstPage, multiplePages, articleTitle, sectionTitle, issue, orientation) VALUES (?,?,?,?,?,?)";
			insertStatement = db.compileStatement(query);
		}
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			String query = "UPDATE ContentsInfo SET firstPage=?, multiplePages=?, articleTitle=?, sectionTitle=?, issue=?, orientation=? WHERE _id=?";
			updateStatement = db.compileStatement(query);
		}
		return updateStatement;
	}
	
	// Two entries are equal when their (lazily loaded) first pages are equal
	public boolean equals(Object o) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		
		try {
			// Without a first page there is nothing to compare, so only the same object counts as
			// equal.
			if (this.firstPage == null) {
				return this == o;
			}
			this.firstPage.refreshIfLazy(db);
			
			ContentsInfo otherContents = (ContentsInfo)o;
			Page otherPage = otherContents.getFirstPage();
			// If the other entry has no first page, the result is false.
			if (otherPage != null) {
				otherPage.refreshIfLazy(db);
				return this.firstPage.equals(otherPage);
			}
		} catch (DatabaseException e) {
			// A load failure is logged and the entries are treated as unequal.
			Log.w("ContentsInfo", "fail to compare " + e);
		}
			
		return false;
	}
}
