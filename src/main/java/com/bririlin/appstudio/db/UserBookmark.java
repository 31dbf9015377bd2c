/*
 * Stores user bookmarks of pages in the UserBookmark table and links them to tags through
 * UserItemTags rows. Creating a bookmark finds the page's portrait and landscape variants and
 * copies each variant's thumbnail into a bookmark asset folder beside the issue directory. It then
 * saves the row with the copied paths, all inside one transaction. Lookups treat a page and its
 * other-orientation variant as one bookmark by matching either identifier within the same issue.
 * Insert and update statements are compiled once per class and reused, so save rebinds all columns
 * by position on every call.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UserBookmark extends UserItem {

	/**
	 * Compiled on first use by getInsertStatement and shared by every instance; it stays tied to
	 * the database passed on that first call.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;

	private static final String ASSET_DIR_NAME = "miqbookmarkassets";
	private static final String TAG = UserBookmark.class.getSimpleName();

	/**
	 * Absolute path of the copied portrait thumbnail, or null when the page had no portrait
	 * variant, its thumbnail was missing or the copy failed.
	 */
	@DbColumn
	public String portraitThumbnailPath;

	@DbColumn
	public String landscapeThumbnailPath;

	/**
	 * Not annotated as a column, so it is neither saved nor read back; every loaded bookmark
	 * starts unselected.
	 */
	public boolean isSelected = false;

	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		SQLiteStatement stmt = null;
		if (_id == null) {
			stmt = getInsertStatement(db);
		} else {
			stmt = getUpdateStatement(db);
		}
		// The statement is shared between saves, so values bound by an earlier save must be
		// dropped before binding this one.
		stmt.clearBindings();

		// name text,
		DbHelper.bindString(stmt, 1, name);
		// page text,
		DbHelper.bindString(stmt, 2, pageIdentifier);
		// issue int,
		DbHelper.bindActiveRecord(stmt, 3, issue);
		// portrait thumbnail
		DbHelper.bindString(stmt, 4, portraitThumbnailPath);
		// landscape thumbnail
		DbHelper.bindString(stmt, 5, landscapeThumbnailPath);

		if (_id != null) {
			DbHelper.bindLong(stmt, 6, _id);
			stmt.execute();
		} else {
			// The new row id becomes _id, so a second save on the same object takes the update
			// path instead of inserting a duplicate.
			_id = stmt.executeInsert();
		}
		return _id;
	}
	
	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		_id = DbHelper.longFromCursor(cursor, "_id");
		name = DbHelper.stringFromCursor(cursor, "name");
		pageIdentifier = DbHelper.stringFromCursor(cursor, "pageIdentifier");
		portraitThumbnailPath = DbHelper.stringFromCursor(cursor, "portraitThumbnailPath");
		landscapeThumbnailPath = DbHelper.stringFromCursor(cursor, "landscapeThumbnailPath");

		// Only the issue's id is read here; the Issue object is marked lazy, so its other fields
		// stay unset until it is refreshed, as addBookmark does with refreshIfLazy.
		Long issueId = DbHelper.longFromCursor(cursor, "issue");
		if (issueId != null) {
			issue = new Issue();
			issue._id = issueId;
			issue.setLazy(true);
		}

		handleOneToManyRelationships(db);
	}

	/**
	 * The column order in this INSERT must match the bind positions 1 to 5 used in save.
	 */
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			String sql = "INSERT INTO UserBookmark (name, pageIdentifier, issue, portraitThumbnailPath, landscapeThumbnailPath) VALUES (?,?,?,?,?)";
			insertStatement = db.compileStatement(sql);
		}
		return insertStatement;
	}

	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			// Parameters 1 to 5 match the insert, and the sixth is the _id bound only in the
			// update branch of save.
			String sql = "UPDATE UserBookmark SET name=?, pageIdentifier=?, issue=?, portraitThumbnailPath=?, landscapeThumbnailPath=? WHERE _id=?";
			updateStatement = db.compileStatement(sql);
		}
		return updateStatement;
	}
	
	/**
	 * Returns the saved bookmark, or null when anything in the body throws; the throwable is
	 * logged and swallowed, so endTransaction runs without setTransactionSuccessful and rolls the
	 * insert back.
	 */
	public static UserBookmark addBookmark(SQLiteDatabase db, Page page, String pageName) {
        UserBookmark result = null;

	    db.beginTransaction();
	    try {
	        Page landscapePage = null;
	        Page portraitPage = null;
	        // The page is refreshed first so that its issue and identifier are loaded before they
	        // are copied into the new bookmark.
	        page.refreshIfLazy(db);
	        UserBookmark userBookmark = new UserBookmark();
	        userBookmark.issue = page.issue;

	        userBookmark.pageIdentifier = page.identifier;
	        userBookmark.name = pageName;

	        // Any orientation other than PORTRAIT is handled as landscape; the variant looked up
	        // for the other orientation may be null, which leaves that thumbnail path null.
	        PageOrientation pageOrientation = page.getOrientation();
	        if(pageOrientation == PageOrientation.PORTRAIT){
	            portraitPage = page;
	            landscapePage = page.getPageForVariation(db, PageOrientation.LANDSCAPE);
	        } else{
	            landscapePage = page;
	            portraitPage = page.getPageForVariation(db, PageOrientation.PORTRAIT);
	        }
	        Context context = AppStudioCore.getAppContext();
	        Issue issue = page.issue;
	        // The issue must be loaded before handleThumbnail, which asks it for the issue's base
	        // path.
	        issue.refreshIfLazy(db);

	        // For example, a portrait page with no landscape variant sets only
	        // portraitThumbnailPath and saves landscapeThumbnailPath as null.
	        if (portraitPage != null) {
	            String pageThumbnail = portraitPage.getThumbnailPath(context, db);
	            String thumbCopyPath = handleThumbnail(context, issue, pageThumbnail);
	            userBookmark.portraitThumbnailPath = thumbCopyPath;
	        }

	        if (landscapePage != null) {
	            String pageThumbnail = landscapePage.getThumbnailPath(context, db);
	            String thumbCopyPath = handleThumbnail(context, issue, pageThumbnail);
	            userBookmark.landscapeThumbnailPath = thumbCopyPath;
	        }

	        Log.e(TAG, "Portrait thumb: " + userBookmark.portraitThumbnailPath);
	        Log.e(TAG, "Landscape thmb: " + userBookmark.landscapeThumbnailPath);

	        userBookmark.save(db);
	        result = userBookmark;

	        db.setTransactionSuccessful();
	    } catch (Throwable t) {
	    	Log.e(TAG, "Failed bookmark creation", t);
	    } finally {
	    	db.endTransaction();
	    }

	    return result;
	}

	/**
	 * isLandscape gives the orientation of the passed page, so the variant of the other
	 * orientation is looked up and a bookmark on either variant counts; a null page or a
	 * DatabaseException yields false.
	 */
	public static boolean isBookmarked(SQLiteDatabase db, Page page, boolean isLandscape){
		boolean isBookmark = false;
		if (page !=  null) {
			Cursor cursor = null;
			try {
				Page aimPage = null;
				if(isLandscape){
					aimPage =  page.getPageForVariation(db, PageOrientation.PORTRAIT);
				}else{
					aimPage =  page.getPageForVariation(db, PageOrientation.LANDSCAPE);
				}

				String query = "";
				String[] args = null;
				// Without a variant the query matches only the page's own identifier; in both
				// cases the issue id is bound as text.
				if(aimPage !=  null){
					query = "SELECT * FROM UserBookmark WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=? LIMIT 1";
					args = new String[]{page.getIdentifier(), aimPage.getIdentifier(), "" + page.issue.getId()};
				}else{
					query = "SELECT * FROM UserBookmark WHERE pageIdentifier=? AND issue=? LIMIT 1";
					args = new String[]{page.getIdentifier(), "" + page.issue.getId()};
				}

				cursor = db.rawQuery(query, args);

				while (cursor.moveToNext()) {
					return true;
				}
			} catch (DatabaseException dbEx) {
				Log.e(TAG, "fail to check if page is bookmarked" + dbEx);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return isBookmark;
	}
	
	
	/**
	 * Tag links are deleted before the bookmark row so no UserItemTags row is left pointing at a
	 * removed bookmark. The second lookup runs after the first deletions, so it finds a further
	 * matching bookmark only if one remains.
	 */
	public static void removeBookmark(SQLiteDatabase db, String pageIdentifier, Issue issue){
     UserBookmark bookmarkLandscape = getBookmark(db, pageIdentifier, issue, true);
     if(bookmarkLandscape !=  null){
         db.delete("UserItemTags", "userBookmark=?", new String[]{"" + bookmarkLandscape._id});
         db.delete("UserBookmark", "_id=?", new String[]{"" + bookmarkLandscape._id});
     }

     UserBookmark bookmarkPortrait = getBookmark(db, pageIdentifier, issue, false);
     if(bookmarkPortrait !=  null){
         db.delete("UserItemTags", "userBookmark=?", new String[]{"" + bookmarkPortrait._id});
         db.delete("UserBookmark", "_id=?", new String[]{"" + bookmarkPortrait._id});
     }

	}
	
	/**
	 * Returns the first bookmark in the issue whose page identifier equals pageIdentifier or, when
	 * the page still exists and has a variant, the variant's identifier. Returns null when nothing
	 * matches or a DatabaseException is thrown.
	 */
	public static UserBookmark getBookmark(SQLiteDatabase db, String pageIdentifier, Issue issue, boolean isLandscape) {
		UserBookmark bookmark =  null;
		Cursor cursor = null;
		try {
			Page page = Page.pageForIdentifier(db, pageIdentifier);
			Page aimPage = null;
			
			// A deleted issue keeps its bookmarks but not its pages
			if(page != null && isLandscape){
				aimPage =  page.getPageForVariation(db, PageOrientation.PORTRAIT);
			}else if(page != null){
				aimPage =  page.getPageForVariation(db, PageOrientation.LANDSCAPE);
			}
			
			// This single-identifier query is also the path when Page.pageForIdentifier finds no
			// page.
			if(aimPage ==  null){
			    String query = "SELECT * FROM UserBookmark WHERE pageIdentifier=? AND issue=? LIMIT 1";
                cursor = db.rawQuery(query, new String[]{pageIdentifier, "" + issue.getId()});

			} else{
			    String query = "SELECT * FROM UserBookmark WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=? LIMIT 1";
                cursor = db.rawQuery(query, new String[]{pageIdentifier, aimPage.getIdentifier(), "" + issue.getId()});
			}
			
			// LIMIT 1 and the break keep only the first row, so the body runs at most once.
			while (cursor.moveToNext()) {
				bookmark = new UserBookmark();
				bookmark.populateFromCursor(db, cursor);
				break;
			}
		} catch (DatabaseException dbEx) {
		    Log.w(TAG, "Error get  bookmark by page identifier", dbEx);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bookmark;
	}

	/**
	 * Counts bookmarks with no UserItemTags row whose userNote is null and whose userBookmark is
	 * their id, that is, bookmarks carrying no tag. Returns 0 when the query fails.
	 */
	public static int getBookmarkNumberWithoutTag(SQLiteDatabase db) {
	    String query = "SELECT ub.* FROM UserBookmark AS ub WHERE ub._id NOT IN " +
	            "(SELECT uit.userBookmark FROM UserItemTags AS uit WHERE uit.userNote IS NULL)";

	    Cursor cursor = null;
	    try {
	        cursor = db.rawQuery(query, null);
	        // The finally block still closes the cursor after this return.
	        return cursor.getCount();
	    } catch (Throwable t) {
	        Log.w(TAG, "Error get the number of bookmarks without tag.", t);
	    } finally {
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
	    }
	    return 0;
	}

	/**
	 * Uses the same untagged selection as getBookmarkNumberWithoutTag. A row that fails to
	 * populate is logged and skipped, and any other failure returns the bookmarks gathered so far.
	 */
	public static List<UserBookmark> getNoCategoryBookmark(SQLiteDatabase db) {
	    List<UserBookmark> bookmarks = new ArrayList<UserBookmark>();
	    String query = "SELECT ub.* FROM UserBookmark AS ub WHERE ub._id NOT IN " +
	            "(SELECT uit.userBookmark FROM UserItemTags AS uit WHERE uit.userNote IS NULL)";

	    Cursor cursor = null;
	    try {
	        cursor = db.rawQuery(query, null);
	        while(cursor.moveToNext()){
	            UserBookmark bookmark = new UserBookmark();

	            try {
	                bookmark.populateFromCursor(db, cursor);
	                bookmarks.add(bookmark);
	            } catch (DatabaseException dbEx) {
	                Log.e(TAG, "fail to get bookmark under same tag" + dbEx);
	            }
	        }
	    } catch (Throwable t) {
	        Log.w(TAG, "Error get no category bookmark", t);
	    } finally {
	        if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
	    }
	    return bookmarks;
	}

	/**
	 * Counts every bookmark row, tagged or not; returns 0 when the query fails.
	 */
	public static int getAllBookmarkNumber(SQLiteDatabase db) {
        String query = "SELECT * FROM UserBookmark";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            return cursor.getCount();
        } catch (Throwable t) {
            Log.w(TAG, "Error get the number of bookmarks without tag.", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
	}

    /**
     * A row that fails to populate is logged and skipped; any other failure returns the list built
     * so far, possibly empty.
     */
    public static List<UserBookmark> getAllBookmarks(SQLiteDatabase db) {
        List<UserBookmark> bookmarks = new ArrayList<UserBookmark>();
        String query = "SELECT * FROM UserBookmark ";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                UserBookmark bookmark = new UserBookmark();

                try {
                    bookmark.populateFromCursor(db, cursor);
                    bookmarks.add(bookmark);
                } catch (DatabaseException dbEx) {
                    Log.e(TAG, "fail to get bookmark under same tag" + dbEx);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error get no category bookmark", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarks;
    }

	public List<UserTag> getUserTags(SQLiteDatabase db) {
		return UserItemTags.getUserTagsForBookmark(db, this);
	}

	public void addTag(SQLiteDatabase db, UserTag userTag) {
		// setBookmarkTag inserts a link only when this bookmark and tag are not yet linked, so
		// repeated calls add no duplicate row.
		UserItemTags.setBookmarkTag(db, this, userTag);
	}

    public void addTag(SQLiteDatabase db, String tagName, String containerIdentifier) {
        // The tag comes from UserTag.getOrCreateTag and is then linked through the overload above.
        UserTag tag = UserTag.getOrCreateTag(db, tagName, containerIdentifier);
        addTag(db, tag);
    }

	public void removeTag(SQLiteDatabase db, UserTag userTag) {
		UserItemTags.deleteBookmarkTag(db, this, userTag);
	}

	/**
	 * Copies the thumbnail into ASSET_DIR_NAME under the issue directory's parent and keeps the
	 * thumbnail folder's path relative to that parent. Example: issue dir /a/issues/42 and
	 * thumbnail /a/issues/42/thumbs/p1.jpg give the copy
	 * /a/issues/miqbookmarkassets/42/thumbs/p1.jpg. Returns null for a null path, a missing file
	 * or a failed copy.
	 */
	private static String handleThumbnail(Context context, Issue issue, String pageThumbnail){
        String thumbCopyPath = null;
        if(pageThumbnail != null){
            File thumbFile = new File(pageThumbnail);
            if(thumbFile.exists()){
                String issuePath = issue.baseIssuePath(context);

                File issueDir = new File(issuePath);
                String issueParent = issueDir.getParent();

                String thumbParent = thumbFile.getParent();
                // The substring assumes the thumbnail lies under the issue directory's parent; it
                // drops that prefix and the separator after it.
                thumbParent = thumbParent.substring(issueParent.length() + 1);

                File bookmarkDir = new File(issueParent, ASSET_DIR_NAME);
                if(!bookmarkDir.exists()){
                    bookmarkDir.mkdirs();
                }

                String thumbFolderPath = bookmarkDir.getAbsolutePath() + File.separator + thumbParent;
                File thumbFolder = new File(thumbFolderPath);
                if(!thumbFolder.exists()){
                    thumbFolder.mkdirs();
                }

                File thumbCopy = new File(thumbFolder, thumbFile.getName());
                // Only the copy is guarded here; a failure in the steps above propagates to
                // addBookmark, which rolls back.
                try {
                    copy(thumbFile, thumbCopy);
                    thumbCopyPath = thumbCopy.getAbsolutePath();
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to copy bookmark thumbnail", t);
                }
            }
        }

        return thumbCopyPath;
    }

    // copy source file to destination file
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // FileOutputStream truncates an existing dst, so bookmarking the same page again
        // overwrites the earlier copy.
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[2048];
        int len;
        // read returns -1 at end of file, which ends the loop; an empty source leaves an empty
        // destination file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

}
