/*
 * Bookmark rows each record a page by identifier and title, plus the issue they belong to, whose
 * column is marked for cascade delete. As a leaf BookmarkItemInterface item, a bookmark loads its
 * Page from the database on demand, swaps it for the variation matching the app's current
 * orientation, and decodes that page's thumbnail as its image. Selection state lives only in
 * memory.
 */
package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BookmarkItemInterface;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BookMarks extends ActiveRecord implements BookmarkItemInterface {

	@DbColumn
	public String pageIdentifier;
	@DbColumn
	public String pageTitle;
	@DbColumn
	public String bookmarkPath;
	private boolean isSelected =false;
	private Page page;
	
	@DbColumn(cascadeDelete = true)
	public Issue issue;

	private static final String TAG = "BookMarks";
	
	public BookMarks()
	{
		
	}
	
	public String getPageIdentifier() {
		return pageIdentifier;
	}
	public void setPageIdentifier(String pageIdentifier) {
		this.pageIdentifier = pageIdentifier;
	}
	public String getPageTitle() {
		return pageTitle;
	}
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	
	public String getBookmarkPath() {
		return bookmarkPath;
	}
	public void setBookmarkPath(String bookmarkPath) {
		this.bookmarkPath = bookmarkPath;
	}
	
	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	@Override
	public Page getPage() {
		
		// The base lookup runs once and is cached, but the orientation variation is checked on
		// every call and replaces the cache.
		if (page==null) {
			page = doGetPage();
		}
		if (page==null) {
			return null;
		}
		
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

		try {
			Page variPage = page.getPageForVariation(db,PageOrientation.getAppOrientation());
			if (variPage!=null) {
				page = variPage;
			}
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return page;
	}

	@Override
	public BookMarks getBookmarks() {

		return this;
	}
	

	/**
	 * A Page holding only the identifier runs selectAll and the first result is taken; an empty
	 * list makes get(0) throw, which is caught and logged, leaving null.
	 */
	private Page doGetPage() {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Page page = null;
		Page oldPage = new Page();
		try {
			oldPage.setIdentifier(pageIdentifier) ;
			List<Page> pages = oldPage.selectAll(db);
			oldPage.refreshIfLazy(db);
			page = pages.get(0);
			
		} catch (Exception e) {
			Log.e(TAG, "fail to query page by bookmark " + e );
		}
		return page;
	}
	
	@Override
	public String getLabel()
	{
		return pageTitle;
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public List<BookmarkItemInterface> getSubBookmarks() {
		return new ArrayList<BookmarkItemInterface>();
	}
	
	@Override
	public boolean isSelected() {
		return isSelected;
	}
	
	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		
	}
	
	
	@Override
	public Bitmap getImage()
	{
		Page p = getPage();
		Bitmap image = getImageBitmap(p);
		return image;

	}

	private Bitmap getImageBitmap(Page page)
	{

		Bitmap image = null;
		AppStudioCore appStudioCore = AppStudioCore.getInstance();
		SQLiteDatabase db = appStudioCore.getReadableDatabase();
		String thumbnailPath;
		try
		{
			thumbnailPath = page.getThumbnailPath(appStudioCore.getApplicationContext(), db);
			// decodeFile yields null when the file is missing or cannot be decoded.
			image = BitmapFactory.decodeFile(thumbnailPath);
		}
		catch (DatabaseException e)
		{
			Log.w(TAG, "Failed to get a bookmark page thumbnail path");
		}

		return image;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BookMarks)) {
			return false;
		}
		BookMarks bookMarks  = (BookMarks)o;
		
		return getPageIdentifier().equals(bookMarks.getPageIdentifier());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		super.onUpgrade(db, oldVersion, newVersion);
		
		// The issue foreign key column is added after the base upgrade for databases older than
		// version 13.
		if (oldVersion < 13)
		{
			db.execSQL(" ALTER TABLE BookMarks ADD COLUMN issue INTEGER");
		}
	}
	
	
}
