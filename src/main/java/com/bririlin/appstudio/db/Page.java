/*
 * Maps one row of the Page table to an object and back, and answers queries about a page's links
 * to Content, Tag and ContentsInfo rows. save binds the public fields in column order to an INSERT
 * or UPDATE statement that is compiled once and shared by every Page. populateFromCursor reads the
 * fields back by column name and turns the next, previous, issue and section ids into lazy
 * placeholders that hold only an _id. Content reached through the PageContent join table is
 * queried on demand, and two per-instance caches keep the first content and the page found for
 * each orientation. Path helpers join the issue's base directory with the page's stored relative
 * file names.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Page extends ActiveRecord {
	private static final String TAG = "Page";

	/**
	 * Shared by all Page instances and compiled against whichever database is passed on first use;
	 * the placeholder order in the SQL must match the bind indexes used in save.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;

	/**
	 * Cache for getFirstContent; once set it is never re-read, so later changes to PageContent
	 * rows are not seen by this instance.
	 */
	private Content firstContent;

	/**
	 * Cache for getPageForVariation; only found pages are stored, so an orientation with no match
	 * is queried again on every call.
	 */
	private Map<PageOrientation, Page> variations = new HashMap<PageOrientation, Page>();

	@DbColumn
	public String identifier;
	@DbColumn
	public String pageAbstract;
	@DbColumn
	public String fileUrl;
	@DbColumn
	public Integer fontSize;
	@DbColumn
	public Integer issuePosition;
	/**
	 * Holds the PageOrientation code, not the enum; getOrientation and setOrientation convert
	 * between the two.
	 */
	@DbColumn
	public Integer orientation;
	@DbColumn
	public String thumbnailImageUrl;
	@DbColumn(cascadeSetNull = true)
	public Page next;
	@DbColumn(cascadeSetNull = true)
	public Page previous;
	@DbColumn
	public Issue issue;
	@DbColumn
	public Section section;
	/**
	 * Free-form text written through saveState.
	 */
	@DbColumn
	public String stateData;

	public Page() {
		super();
	}

	/**
	 * Return the same page for the given orientation. The result is looked up through the
	 * content of this page and cached per orientation.
	 * 
	 * @param db
	 * @param targetOrientation
	 * @return the page for the target orientation, or null if the content of this page has no
	 *         page for that orientation.
	 * @throws DatabaseException
	 */
	public Page getPageForVariation(SQLiteDatabase db, PageOrientation targetOrientation)
			throws DatabaseException {

		Page targetVariation = variations.get(targetOrientation);

		if (targetVariation == null) {

			// Now I need the content for this page, and the pageOfContent value.
			Long pageId = _id;
			// A page built without an _id, for example from an identifier alone, is matched
			// against the table first; if no row matches, pageId stays null and the method returns
			// null without caching.
			if (pageId == null) {
				Page page = (Page) this.selectOne(db);
				if (page != null) {
					pageId = page._id;
				}
			}

			if (pageId != null) {
				// We need all the fields for Content, so we select *, pageOfContent.
				String query = "SELECT c.*, pc.pageOfContent "
						+ "FROM Content AS c INNER JOIN PageContent AS pc ON "
						+ "pc.content=c._id WHERE pc.page=?";

				Cursor cursor = db.rawQuery(query, new String[] { pageId.toString() });
				Content currentContent;
				int pageOfContent;

				try {
					// Contents are tried in cursor order and the loop stops at the first one that
					// yields a page, so with contents A and B, B is asked only when A has no page
					// for the orientation.
					while (cursor.moveToNext() && targetVariation == null) {
						currentContent = new Content();
						currentContent.populateFromCursor(db, cursor);
						// A null pageOfContent column is read as the first page of the content.
						pageOfContent = 1;
						int pageOfContentIndex = cursor.getColumnIndex("pageOfContent");
						if (!cursor.isNull(pageOfContentIndex)) {
							pageOfContent = cursor.getInt(pageOfContentIndex);
						}

						targetVariation = currentContent.getPageForVariation(db,
								targetOrientation, pageOfContent);
					}

				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}

			if (targetVariation != null) {
				variations.put(targetOrientation, targetVariation);
			}
		}

		return targetVariation;
	}

	public String getPagePath(Context c, SQLiteDatabase db) throws DatabaseException {
		// Uses this page's own issue, so that reference must be set.
		return getPagePath(c, db, issue);
	}

	public String getPagePath(Context c, SQLiteDatabase db, Issue i) throws DatabaseException {
		// An issue read through populateFromCursor holds only its _id, so it is loaded before its
		// base path is asked for.
		if (i.isLazy()) {
			i.refresh(db);
		}

		String path = i.baseIssuePath(c);

		// Gives the issue's base directory, a separator, then fileUrl; a null fileUrl is appended
		// as the text "null".
		path += File.separator + this.getFileUrl();

		return path;
	}

	/**
	 * Resolves against the directory holding the page file: for a page at base/pages/p1.html and
	 * "img/a.png", the result is base/pages/img/a.png. No ".." segment is collapsed.
	 */
	public String resolveRelativePath(String relativePath, Context c, SQLiteDatabase db)
			throws DatabaseException {
		String pagePath = getPagePath(c, db);

		File file = new File(pagePath);
		File parent = file.getParentFile();

		String recordBagPath = parent.getAbsolutePath() + File.separator + relativePath;

		return recordBagPath;
	}

	/**
	 * Same steps as getPagePath, but with thumbnailImageUrl and always this page's own issue.
	 */
	public String getThumbnailPath(Context c, SQLiteDatabase db) throws DatabaseException {
		if (issue.isLazy()) {
			issue.refresh(db);
		}

		String path = issue.baseIssuePath(c);

		path += File.separator + this.getThumbnailImageUrl();

		return path;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getPageAbstract() {
		return pageAbstract;
	}

	public void setPageAbstract(String theAbstract) {
		this.pageAbstract = theAbstract;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public Integer getIssuePosition() {
		return issuePosition;
	}

	public void setIssuePosition(Integer issuePosition) {
		this.issuePosition = issuePosition;
	}

	public PageOrientation getOrientation() {
		return PageOrientation.orientationForCode(orientation);
	}

	public void setOrientation(PageOrientation orientation) {
		this.orientation = orientation.getCode();
	}

	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	public void setThumbnailImageUrl(String thumbnailImageUrl) {
		this.thumbnailImageUrl = thumbnailImageUrl;
	}

	public Page getNext() {
		return next;
	}

	public void setNext(Page next) {
		this.next = next;
	}

	/**
	 * Links next only when isMatchingVariant holds, so pages of different font size or orientation
	 * are never chained; a null argument leaves next unchanged.
	 */
	public void setNextIfMatchingVariant(Page next) {
		if (isMatchingVariant(next)) {
			this.next = next;
		}
	}

	public Page getPrevious() {
		return previous;
	}

	public void setPrevious(Page previous) {
		this.previous = previous;
	}

	public void setPreviousIfMatchingVariant(Page previous) {
		if (isMatchingVariant(previous)) {
			this.setPrevious(previous);
		}
	}

	/**
	 * Returns null when the page has no content or the lookup failed.
	 */
	public String getFirstContentTitle(SQLiteDatabase db) {
		String title = null;
		Content content = getFirstContent(db);
		if (content != null) {
			title = content.getTitle();
		}
		return title;

	}

	/**
	 * The query has LIMIT 1 and no ORDER BY, so which linked content counts as first depends on
	 * SQLite's row order. A DatabaseException is logged and null returned; because the cache is
	 * set only on success, a later call tries again.
	 */
	public Content getFirstContent(SQLiteDatabase db) {
		if (firstContent == null) {
			Cursor cursor = null;
			try {
				refreshIfLazy(db);
				String query = "SELECT c.* FROM Content AS c INNER JOIN PageContent AS pc ON "
						+ "pc.content=c._id WHERE pc.page=? LIMIT 1";
				cursor = db.rawQuery(query, new String[] { _id.toString() });

				if (cursor.moveToFirst()) {
					firstContent = new Content();
					firstContent.populateFromCursor(db, cursor);
				}
			} catch (DatabaseException e) {
				Log.w(TAG, "Failed to get page content", e);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return firstContent;
	}

	/**
	 * Tags are reached page to PageContent to ContentTags to Tag with no DISTINCT, so a tag shared
	 * by two contents of this page appears twice. The list is empty, never null, when nothing
	 * matches or the query fails.
	 */
	public List<Tag> getPageTags(SQLiteDatabase db) {
		Cursor cursor = null;
		List<Tag> pageTags = new ArrayList<Tag>();
		try {
			refreshIfLazy(db);
			String query = "SELECT tag.* FROM Tag AS tag INNER JOIN ContentTags AS ct ON "
					+ "ct.tag=tag._id  INNER JOIN PageContent as "
					+ "pc ON pc.content=ct.content WHERE pc.page=?";
			cursor = db.rawQuery(query, new String[] { _id.toString() });

			while (cursor.moveToNext()) {
				Tag tag = new Tag();
				tag.populateFromCursor(db, cursor);
				pageTags.add(tag);
			}

		} catch (DatabaseException e) {
			Log.w(TAG, "Failed to get page tag ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return pageTags;
	}

	/**
	 * Compares fontSize, then orientation, counting two nulls as equal; fontSize 12 with
	 * orientation 1 against fontSize 12 with orientation 2 gives false.
	 */
	public boolean isMatchingVariant(Page other) {
		boolean matching = false;

		if (other != null) {
			if (fontSize == null) {
				matching = other.fontSize == null;
			} else {
				matching = this.fontSize.equals(other.fontSize);
			}

			if (matching) {
				if (orientation == null) {
					matching = other.orientation == null;
				} else {
					matching = this.orientation.equals(other.orientation);
				}
			}
		}
		return matching;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public Section getSection() {
		return section;
	}

	public void setSection(Section section) {
		this.section = section;
	}

	/**
	 * Delegates to the two-argument form.
	 */
	public static Page pageForIdentifier(SQLiteDatabase db, String identifier,
			boolean refreshIfLazy) {
		return pageForIdentifier(db, identifier);
	}

	/**
	 * A null identifier returns null without querying; otherwise the first matching row is loaded,
	 * and any Throwable is logged and turns into a null result.
	 */
	public static Page pageForIdentifier(SQLiteDatabase db, String identifier) {
		Page page = null;
		if (identifier != null) {
			Cursor cursor = null;
			try {
				String query = "SELECT * FROM Page WHERE identifier=? LIMIT 1";
				cursor = db.rawQuery(query, new String[] { identifier });
				if (cursor.moveToFirst()) {
					page = new Page();
					page.populateFromCursor(db, cursor);
				}
			} catch (Throwable e) {
				Log.w(TAG, "Error trying to find a page with identifier " + identifier, e);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return page;
	}

	/**
	 * The caller owns the returned cursor and must close it; issue must already have an _id.
	 */
	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue) {
		String query = "SELECT * FROM Page WHERE issue=?";
		Cursor cursor = db.rawQuery(query, new String[] { issue._id.toString() });

		return cursor;
	}

	/**
	 * The orientation is matched on its integer code, passed as a string argument.
	 */
	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue,
			PageOrientation pageOrientation) {
		String query = "SELECT * FROM Page WHERE issue=? AND orientation=?";
		Cursor cursor = db.rawQuery(query,
				new String[] { issue._id.toString(), "" + pageOrientation.getCode() });
		return cursor;
	}

	/**
	 * Chooses INSERT when _id is null, otherwise UPDATE. clearBindings drops values left on the
	 * shared statement by the previous save, and indexes 1 to 12 follow the column lists in the
	 * two SQL strings. Index 13 fills the UPDATE's WHERE _id. After an insert, _id holds the new
	 * row id, so a second save updates that row instead of inserting again.
	 */
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		SQLiteStatement thisStatement;
		if (_id == null) {
			thisStatement = Page.getInsertStatement(db);
		} else {
			thisStatement = Page.getUpdateStatement(db);
		}
		thisStatement.clearBindings();

		DbHelper.bindString(thisStatement, 1, identifier);
		DbHelper.bindString(thisStatement, 2, pageAbstract);
		DbHelper.bindString(thisStatement, 3, fileUrl);
		DbHelper.bindInteger(thisStatement, 4, fontSize);
		DbHelper.bindInteger(thisStatement, 5, issuePosition);
		DbHelper.bindInteger(thisStatement, 6, orientation);
		DbHelper.bindString(thisStatement, 7, thumbnailImageUrl);
		DbHelper.bindActiveRecord(thisStatement, 8, next);
		DbHelper.bindActiveRecord(thisStatement, 9, previous);
		DbHelper.bindActiveRecord(thisStatement, 10, issue);
		DbHelper.bindActiveRecord(thisStatement, 11, section);
		DbHelper.bindString(thisStatement, 12, stateData);

		if (_id != null) {
			DbHelper.bindLong(thisStatement, 13, _id);
			thisStatement.execute();
		} else {
			_id = thisStatement.executeInsert();
		}

		return _id;
	}

	/**
	 * Related records are not loaded here: each non-null foreign key becomes a new lazy object
	 * carrying only that id, which callers refresh before use.
	 */
	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		_id = DbHelper.longFromCursor(cursor, "_id");
		identifier = DbHelper.stringFromCursor(cursor, "identifier");
		pageAbstract = DbHelper.stringFromCursor(cursor, "pageAbstract");
		fileUrl = DbHelper.stringFromCursor(cursor, "fileUrl");
		fontSize = DbHelper.integerFromCursor(cursor, "fontSize");
		issuePosition = DbHelper.integerFromCursor(cursor, "issuePosition");
		orientation = DbHelper.integerFromCursor(cursor, "orientation");
		thumbnailImageUrl = DbHelper.stringFromCursor(cursor, "thumbnailImageUrl");
		Long nextId = DbHelper.longFromCursor(cursor, "next");
		if (nextId != null) {
			next = new Page();
			next._id = nextId;
			next.setLazy(true);
		}
		Long previousId = DbHelper.longFromCursor(cursor, "previous");
		if (previousId != null) {
			previous = new Page();
			previous._id = previousId;
			previous.setLazy(true);
		}
		Long issueId = DbHelper.longFromCursor(cursor, "issue");
		if (issueId != null) {
			issue = new Issue();
			issue._id = issueId;
			issue.setLazy(true);
		}
		Long sectionId = DbHelper.longFromCursor(cursor, "section");
		if (sectionId != null) {
			section = new Section();
			section._id = sectionId;
			section.setLazy(true);
		}
		stateData = DbHelper.stringFromCursor(cursor, "stateData");

		handleOneToManyRelationships(db);
	}

	/**
	 * Compiled on the first call only; the cached statement stays tied to the database it was
	 * compiled on.
	 */
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			String query = "INSERT INTO Page (identifier, pageAbstract, fileUrl, fontSize, "
					+ "issuePosition, orientation, thumbnailImageUrl, next, previous, issue, "
					+ "section, stateData) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
			insertStatement = db.compileStatement(query);
		}

		return insertStatement;
	}

	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			String query = "UPDATE Page SET identifier=?, pageAbstract=?, fileUrl=?, fontSize=?, "
					+ "issuePosition=?, orientation=?, thumbnailImageUrl=?, next=?, previous=?, "
					+ "issue=?, section=?, stateData=? WHERE _id=?";
			updateStatement = db.compileStatement(query);
		}

		return updateStatement;
	}

	/**
	 * Two pages are equal when their identifiers are equal; other columns and _id are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		return identifier.equals(((Page) o).getIdentifier());
	}

	/**
	 * Looks up the ContentsInfo row whose firstPage is this page, for this page's issue and the
	 * given orientation code; null when there is none.
	 */
	public ContentsInfo getCurrentContentsInfo(SQLiteDatabase db, PageOrientation orientation) {
		ContentsInfo contentsInfo = null;
		String query = "SELECT * FROM ContentsInfo WHERE firstPage=? AND issue=? AND orientation=?";
		Cursor cursor = db.rawQuery(query, new String[] { _id.toString(), issue.getId().toString(),
				"" + orientation.getCode() });
		try {
			if (cursor.moveToNext()) {
				contentsInfo = new ContentsInfo();
				try {
					contentsInfo.populateFromCursor(db, cursor);
				} catch (DatabaseException e) {
					Log.w(TAG, "fail to get contentsInfo" + e);
				}
			}
		} finally {
			cursor.close();
		}

		return contentsInfo;
	}

	/**
	 * Writes through the app's writable database rather than a passed one. A failed save is only
	 * logged, so the caller cannot tell whether stateData was stored.
	 */
	public void saveState(String data) {
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

		this.stateData = data;
		try {
			this.save(db);
		} catch (Throwable t) {
			Log.w(TAG, "Failed to save page state", t);
		}
	}

	/**
	 * Each step is a separate check, so upgrading from any version below 16 adds both columns, and
	 * one from 16 to 20 adds only accelerated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);

		if (oldVersion < 16) {
			db.execSQL("ALTER TABLE Page ADD COLUMN stateData STRING");
		}
		if (oldVersion < 21) {
			db.execSQL("ALTER TABLE Page ADD COLUMN accelerated INTEGER");
		}
	}
}
