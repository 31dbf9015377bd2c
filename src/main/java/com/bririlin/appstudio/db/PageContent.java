/*
 * Links one Page to one Content, with pageOfContent telling which page of that content the linked
 * page shows. Saving and loading follow the same pattern as Page: one shared compiled INSERT or
 * UPDATE statement chosen by whether _id is set, and lazy placeholders built from the foreign-key
 * ids. A static query returns every link whose page belongs to a given issue and orientation.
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

import java.util.ArrayList;
import java.util.List;

public class PageContent extends ActiveRecord {

	/**
	 * Shared by every PageContent instance and compiled on first use; bind indexes in save follow
	 * the column order of these statements.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;

    private static final String TAG = PageContent.class.getSimpleName();

	@DbColumn
	public Integer pageOfContent;
	@DbColumn(cascadeDelete = true)
	public Page page;
	@DbColumn(cascadeDelete = true)
	public Content content;
	
	public PageContent() {
		super();
		
	}
	
	public Integer getPageOfContent() {
		return pageOfContent;
	}

	public void setPageOfContent(Integer pageOfContent) {
		this.pageOfContent = pageOfContent;
	}

	public Page getPage() {
		return page;
	}

	
	public void setPage(Page page) {
		this.page = page;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	/**
	 * Inserts when _id is null and stores the new row id, otherwise updates the row with that _id;
	 * clearBindings keeps values from the previous save off the shared statement.
	 */
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {

		SQLiteStatement thisStatement;
		if (_id == null) {
			thisStatement = PageContent.getInsertStatement(db);
		} else {
			thisStatement = PageContent.getUpdateStatement(db);
		}
		thisStatement.clearBindings();

		DbHelper.bindInteger(thisStatement, 1, pageOfContent);
		DbHelper.bindActiveRecord(thisStatement, 2, page);
		DbHelper.bindActiveRecord(thisStatement, 3, content);

		if (_id != null) {
			DbHelper.bindLong(thisStatement, 4, _id);
			thisStatement.execute();
		} else {
			_id = thisStatement.executeInsert();
		}

		return _id;
	}

	/**
	 * page and content come back as lazy objects holding only their ids and must be refreshed
	 * before their other fields are read.
	 */
	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {

		_id = DbHelper.longFromCursor(cursor, "_id");
		pageOfContent = DbHelper.integerFromCursor(cursor, "pageOfContent");
		
		Long pageId = DbHelper.longFromCursor(cursor, "page");
		if (pageId != null) {
			page = new Page();
			page._id = pageId;
			page.setLazy(true);
		}

		Long contentId = DbHelper.longFromCursor(cursor, "content");
		if (contentId != null) {
			content = new Content();
			content._id = contentId;
			content.setLazy(true);
		}

		
	}

	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {

		if (insertStatement == null) {
			String query = "INSERT INTO PageContent (pageOfContent, page, content) VALUES "
					+ "(?,?,?)";
			insertStatement = db.compileStatement(query);
		}

		return insertStatement;
	}

	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {

		if (updateStatement == null) {
			String query = "UPDATE PageContent SET pageOfContent=?, page=?, "
					+ "content=? WHERE " + "_id=?";
			updateStatement = db.compileStatement(query);
		}

		return updateStatement;
	}

	/**
	 * Uses the app's readable database. Every error is logged and the rows read so far are
	 * returned, so the list may be empty or partial.
	 */
	public static List<PageContent> getPageContentForIssueInOrientation(Issue issue, PageOrientation orientation) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		String query = null;
		Cursor cursor = null;
		List<PageContent> pageContentList = new ArrayList<PageContent>();
		try {
			
			// This first query only counts the rows for the log.
			query = "SELECT * FROM PageContent WHERE content IS NOT NULL";
			cursor = db.rawQuery(query, null);
			
			Log.e(TAG, "PC COUNT:" + cursor.getCount());
			// Closed here because the variable is reused; the finally block sees only the second
			// cursor.
			cursor.close();
			
			query = "SELECT pc.* FROM PageContent AS pc INNER JOIN Page AS p ON "
					+ "pc.page=p._id WHERE p.issue=? AND p.orientation=?";
			cursor = db.rawQuery(query, new String[] { "" + issue._id, "" + orientation.getCode() });

			while (cursor.moveToNext()) {
				PageContent pageContent = new PageContent();
				pageContent.populateFromCursor(db, cursor);
				pageContentList.add(pageContent);
			}

		} catch (Throwable t) {
			Log.w(TAG, "Failed to get Content list", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return pageContentList;
	}

}
