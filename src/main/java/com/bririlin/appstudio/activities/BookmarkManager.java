/*
 * Reads and writes rows of the BookMarks table, where one row type serves two roles: a row with a
 * page identifier is a bookmark, and a row with only a bookmarkPath marks a folder. The path
 * groups bookmarks into folders. Almost every method first fetches the database from AppStudioCore
 * into the shared db field, then calls selectAll on a fresh BookMarks whose set fields serve as
 * the query. Folder and list views are built in memory by filtering the full getBookmarkList
 * result on path and identifier. Bookmark checks also look at the page's variant in the other
 * orientation. convertBookmarkDataToUserBookmark moves every row into UserBookmark and UserTag
 * records and then empties the table.
 */
package com.bririlin.appstudio.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookmarkManager {

    private final static String TAG = "BookmarkManager";

    /**
     * Shared handle that each public entry point reassigns before use.
     * convertBookmarkDataToUserBookmark relies on getBookmarkList having set it.
     */
    private SQLiteDatabase db;
    
    /**
     * Saves the row through the writable database. Failures are only logged, so the caller gets no
     * signal that the save did not happen.
     */
    public void saveBookmark(BookMarks bookmark){
        db = AppStudioCore.getInstance().getWritableDatabase();
        try{
            bookmark.save(db);
        } catch (Exception e) {
            Log.e(TAG, "fail to save bookmark "+e);
        }
    }
    
    /**
     * Removal works by clearing the page identifier, title and issue and saving again, so the row
     * survives with its bookmarkPath. getBookmarksWithinOneFolder then hides it, because it skips
     * rows without an identifier.
     */
    public void deleteBookmark(BookMarks bookmark){
        db = AppStudioCore.getInstance().getWritableDatabase();
        try{
            bookmark.setPageIdentifier(null);
            bookmark.setPageTitle(null);
            bookmark.setIssue(null);
            bookmark.save(db);
        } catch (Exception e) {
            Log.e(TAG, "fail to delete bookmark "+e);
        }
    }
    
    /**
     *  Delete all bookmarks and folders that are in the directory with the given path
     *
     *  @param path path of folder to delete
     */
    public void deleteBookmarkByPath(String path) {
        db = AppStudioCore.getInstance().getReadableDatabase();
        // getFolderBookmarks matches the path exactly, so the result holds the folder's bookmarks
        // and also its own marker row. Each one is deleted in turn, and a failed delete is logged
        // without stopping the loop.
        List<BookmarkItemInterface> list = getFolderBookmarks(path);
        
        for ( int i = 0; i < list.size(); i++ ) {
            // The items come from a BookMarks list, so the cast always succeeds.
            BookMarks bookMarks = (BookMarks) list.get(i);
            try  {
                bookMarks.delete(db);
            } catch (DatabaseException e) {
               Log.e(TAG, "fail to delete bookmark "+e);
            }
        }
    }
    
    /**
     * Runs selectAll with the caller's prototype, then refreshIfLazy on that prototype. Null comes
     * back only when selectAll itself throws; if refreshIfLazy throws afterwards, the fetched list
     * is still returned.
     */
    public List<BookMarks> queryBookmark(BookMarks bookmark){
        db = AppStudioCore.getInstance().getReadableDatabase();
        List<BookMarks> list = null;
        try{
            list = bookmark.selectAll(db);
            bookmark.refreshIfLazy(db);
        } catch (Exception e) {
            Log.e(TAG, "fail to query bookmark "+e);
        }
        return list;
    }
    
    /**
     * Looks the page up by identifier and returns its first content title. saveBookmark(Page) uses
     * this to fill the stored title.
     */
    public String getCurrentPageTitle(String pageId){
        db = AppStudioCore.getInstance().getReadableDatabase();
        Page ourPage = Page.pageForIdentifier(db,pageId);
        return ourPage.getFirstContentTitle(db);
    }
    
    /**
     * Collects each distinct non-empty bookmarkPath and skips rows whose path is null or empty.
     * The HashSet drops duplicates, so the order of the result does not follow the table order.
     */
    public List<String> getBookmarkListPath(){
        List<BookMarks> bookMarksList=getBookmarkList();
        List<String> folderList = new ArrayList<String>();
        Set<String> folderSet = new HashSet<String>();
        for(BookMarks bookMarks : bookMarksList){
            if(bookMarks.getBookmarkPath()!=null && bookMarks.getBookmarkPath().length()>0){
                folderSet.add(bookMarks.getBookmarkPath());
            }
        }
        folderList.addAll(folderSet);
        return folderList;
    }
    
    // Get a list of the folder elements in the BookmarkList
    public List<BookmarkItemInterface> getBookmarkFolders() {
        // Unlike getBookmarkListPath, this keeps first-seen table order and accepts an empty path
        // as a folder; only null paths are skipped. uniquePaths.add returns false for a repeat, so
        // each path yields one item.
        List<BookmarkItemInterface> result = new ArrayList<BookmarkItemInterface>();
        Set<String> uniquePaths = new HashSet<String>();
        List<BookMarks> bookMarksList = getBookmarkList();
        for( BookMarks bookmark : bookMarksList){
            String folderPath = bookmark.getBookmarkPath();
            // Get unique path
            if ( folderPath != null && uniquePaths.add(folderPath) ) {
                BookmarkItemInterface bookmarkItemInterface = new BookmarkFolderItem(folderPath);
                result.add(bookmarkItemInterface);
            }
        }
        return result;
    }
    
    /**
     * Fetches every row through a blank BookMarks prototype. Returns null when the query throws
     * DatabaseException.
     */
    public List<BookMarks> getBookmarkList(){
        db = AppStudioCore.getInstance().getReadableDatabase();
        List<BookMarks> list = null;

        BookMarks bookmarks = new BookMarks();
        
        try {
            list = bookmarks.selectAll(db);
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get bookmark list" + e);
        }
        return list;
    }
    
    /**
     * Keeps every row whose bookmarkPath is null, that is the root-level rows, whether or not they
     * still carry a page identifier.
     */
    public List<BookMarks> getBookmarkListWithoutFolder(){
        List<BookMarks> list=getBookmarkList();
        List<BookMarks> folderList = new ArrayList<BookMarks>();
        for(BookMarks bookMarks : list){
            if (bookMarks.getBookmarkPath() == null) {
                folderList.add(bookMarks);
            }
        }
        return folderList;
    }
    
    /**
     * A null path selects the root level in getBookmarksWithinOneFolder.
     */
    public List<BookmarkItemInterface> getRootFolderBookmarks() {
        return getBookmarksWithinOneFolder(null);
    }
    
    /**
     * Matches paths exactly, and a null folderName matches only null paths. For example,
     * folderName "Travel" keeps every row whose path equals "Travel", including that folder's
     * marker row with no identifier.
     */
    public List<BookmarkItemInterface> getFolderBookmarks(String folderName) {
        List<BookmarkItemInterface> list = new ArrayList<BookmarkItemInterface>();
        List<BookMarks> bookMarks = getBookmarkList();
        for(BookMarks bookmark : bookMarks){
            String path = bookmark.getBookmarkPath();
            if(path==null && folderName==null || (folderName!=null && folderName.equals(path))){
                list.add(bookmark);
            }
        }
        return list;
    }

    /**
     * Uses the same path matching as getFolderBookmarks but skips rows without a page identifier.
     * Folder markers and rows cleared by deleteBookmark are therefore left out, and only real
     * bookmarks are listed.
     */
    public List<BookmarkItemInterface> getBookmarksWithinOneFolder(String bookmarkPath) {
        List<BookmarkItemInterface> list = new ArrayList<BookmarkItemInterface>();
        List<BookMarks> bookMarks = getBookmarkList();
        for (BookMarks bookmark : bookMarks){
            String path = bookmark.getBookmarkPath();
            String identifier = bookmark.getPageIdentifier();

            //don't show bookmarks that have path but no identifier
            if(identifier!=null){
                if((path==null && bookmarkPath==null) || (bookmarkPath!=null && bookmarkPath.equals(path))){
                    list.add(bookmark);
                }
            }
        }
        return list;
    }
    
    /**
     * Creates a folder by saving a row whose only set field is the path. getBookmarkFolders then
     * lists the folder even while it holds no bookmarks.
     */
    public void saveBookmarkFolder(String folderName){
        db = AppStudioCore.getInstance().getReadableDatabase();
        try{
            BookMarks queryBookmark = new BookMarks();
            queryBookmark.setBookmarkPath(folderName);
            queryBookmark.save(db);
        } catch (Exception e) {
            Log.e(TAG, "fail to save bookmark folder "+e);
        }      
    }
    
    /**
     * Renames a folder by selecting every row with the old path, marker row included, and saving
     * each one with the new path. An exception partway through leaves earlier rows renamed and
     * later ones unchanged.
     */
    public void editBookmarkFolder(String folderName, String oldFolderName){
        db = AppStudioCore.getInstance().getReadableDatabase();
        try{
            BookMarks queryBookmark = new BookMarks();
            queryBookmark.setBookmarkPath(oldFolderName);
            List<BookMarks> list = queryBookmark.selectAll(db);
            if(list!=null){
                for(BookMarks bookmark : list){
                    bookmark.setBookmarkPath(folderName);
                    bookmark.save(db);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fail to edit bookmark folder "+e);
        }      
    }
    
    /**
     * Any row returned for a prototype with only the identifier set counts as a bookmark. Returns
     * false if the query throws.
     */
    public boolean isBookmarkedPage(String pageIdentifier){
        db = AppStudioCore.getInstance().getReadableDatabase();
        boolean exits = false;
        
        BookMarks queryBookmark = new BookMarks();
        queryBookmark.setPageIdentifier(pageIdentifier);
        try {
            List<BookMarks> list = queryBookmark.selectAll(db);
            if(list.size() > 0){
                exits = true;
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "isBookmarkedPage " + e);
        }
        return exits;
    }
    
    /**
     * Checks the identifier directly with raw SQL. When no row matches, it looks up the page's
     * variant in the other orientation and checks that identifier as well: isLandscape true tries
     * the PORTRAIT variant, false tries the LANDSCAPE one.
     */
    public boolean isBookmarkedPage(String pageIdentifier, boolean isLandscape){
        db = AppStudioCore.getInstance().getReadableDatabase();
        boolean exits = false;
        
        try {
            String queryStatement = "SELECT * FROM BookMarks WHERE pageIdentifier=?";
            Cursor cursor = db.rawQuery(queryStatement, new String[]{pageIdentifier});

            // moveToNext returns true only when at least one row exists, so it serves as the
            // existence test. The cursor is closed before a second query reuses the variable.
            exits = cursor.moveToNext();
            cursor.close();
            
            if(!exits){
                // we may need to check the variant on the other orientation, if it's different, as we don't get a 
                //  orientation change notification if we rotate and leave the page in place
                Page ourPage = getPage(pageIdentifier, db);
                Page variantPage = null;
                if(isLandscape) {
                    variantPage = ourPage.getPageForVariation(db, PageOrientation.PORTRAIT); 
                }else {
                    variantPage = ourPage.getPageForVariation(db, PageOrientation.LANDSCAPE); 
                }
                if(variantPage!=null){
                    cursor = db.rawQuery(queryStatement, new String[]{variantPage.getIdentifier()});
                    exits = cursor.moveToNext(); 
                    cursor.close();
                }
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to check if page is bookmarked"+e);
        }
        return exits;
    }
        
    /**
     * Same check as the String overload, but it starts from a Page, so no lookup is needed. A null
     * page returns false before the database is touched.
     */
    public boolean isBookmarkedPage(Page currentPage, boolean isLandscape){
        boolean exits = false;
        if(currentPage==null){
            return exits;
        }
        db = AppStudioCore.getInstance().getReadableDatabase();
        
        try {
            String queryStatement = "SELECT * FROM BookMarks WHERE pageIdentifier=?";
            Cursor cursor = db.rawQuery(queryStatement, new String[]{currentPage.getIdentifier()});

            exits = cursor.moveToNext();
            cursor.close();
            
            if(!exits){
                // we may need to check the variant on the other orientation, if it's different, as we don't get a 
                //  orientation change notification if we rotate and leave the page in place
                Page variantPage = null;
                if(isLandscape) {
                    variantPage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT); 
                }else {
                    variantPage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE); 
                }
                if(variantPage!=null){
                    cursor = db.rawQuery(queryStatement, new String[]{variantPage.getIdentifier()});
                    exits = cursor.moveToNext(); 
                    cursor.close();
                }
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to check if page is bookmarked"+e);
        }
        return exits;
    }
    
    public Page getPage(String pageIdentifier, SQLiteDatabase db){
        return Page.pageForIdentifier(db, pageIdentifier);
    }
    
    /**
     * Builds a new row from the page's identifier, its first content title and its issue. No path
     * is set, so the bookmark lands at the root level.
     */
    public void saveBookmark(Page page){
        BookMarks bookmark = new BookMarks();
        bookmark.setPageIdentifier(page.getIdentifier());
        bookmark.setPageTitle(getCurrentPageTitle(page.getIdentifier()));
        bookmark.setIssue(page.getIssue());
        
        saveBookmark(bookmark);
    }
    
    /**
     * Uses the page's identifier, current first content title and issue together as the selectAll
     * prototype. Only the first match's getBookmarks() value is passed on to deleteBookmark.
     */
    public void deleteBookmark(String pageIdentifier) {
        db = AppStudioCore.getInstance().getReadableDatabase();
        
        BookMarks bookmark = new BookMarks();
        Page page = Page.pageForIdentifier(db, pageIdentifier);
        bookmark.setPageIdentifier(pageIdentifier);
        bookmark.setPageTitle(page.getFirstContentTitle(db));
        bookmark.setIssue(page.getIssue());
        
        try {
            List<BookMarks> list = bookmark.selectAll(db);
            if(list.size() > 0){
                deleteBookmark(list.get(0).getBookmarks());
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "deleteBookmark "+e);
        }
    }
    /**
     * Same single-match removal as above, keyed on the stored title alone.
     */
    public void deleteBookmarkByLabel(String label) {
        db = AppStudioCore.getInstance().getReadableDatabase();
        
        BookMarks bookmark = new BookMarks();
        bookmark.setPageTitle(label);
        
        try {
            List<BookMarks> list = bookmark.selectAll(db);
            if(list.size() > 0){
                deleteBookmark(list.get(0).getBookmarks());
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "deleteBookmark "+e);
        }
    }
    
    /**
     * Returns the first row for the title, or null when none matches or the query throws.
     */
    public BookMarks getBookmarkByTitle(String title){
        db = AppStudioCore.getInstance().getReadableDatabase();
        
        BookMarks bookmark = new BookMarks();
        bookmark.setPageTitle(title);
        
        try {
            List<BookMarks> list = bookmark.selectAll(db);
            if(list.size() > 0){
                return list.get(0);
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "getBookmarkByTitle "+e);
        }    
        
        return null;
    }
    
    /**
     * Returns the first row for the identifier, or null when none matches or the query throws.
     */
    public BookMarks getBookmarkByPageIdentifier(String identifier){
        db = AppStudioCore.getInstance().getReadableDatabase();
        
        BookMarks bookmark = new BookMarks();
        bookmark.setPageIdentifier(identifier);
        
        try {
            List<BookMarks> list = bookmark.selectAll(db);
            if(list.size() > 0){
                return list.get(0);
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "getBookmarkByTitle "+e);
        }    
        
        return null;
    }
    
    // Converts the old bookmark data into user bookmarks and clears the old table
    public void convertBookmarkDataToUserBookmark()
    {
        // getBookmarkList also assigns the db field used in this loop and in the final delete, so
        // it must run first.
        List<BookMarks> bookmarkList = getBookmarkList();
        for (BookMarks bookmarkItem : bookmarkList ) {
            // If page identifier is null convert as a folder, else as a bookmark
            if ( bookmarkItem.getPageIdentifier() == null ) {
                UserTag.getOrCreateTag(db, bookmarkItem.getBookmarkPath(), "bookmark" );
            } else {
                // Rows with an identifier become UserBookmark entries carrying the stored title,
                // and any folder path becomes a tag of type bookmark.
                Page page = Page.pageForIdentifier(db, bookmarkItem.pageIdentifier);
                UserBookmark newBookmarkItem = UserBookmark.addBookmark(db, page, bookmarkItem.pageTitle);
                if ( bookmarkItem.bookmarkPath != null ) {
                    newBookmarkItem.addTag(db, bookmarkItem.bookmarkPath, "bookmark");
                }
            }   
        }
        // Runs only after the loop finishes, so an exception during conversion leaves the old
        // table intact.
        db.delete("BookMarks",null,null); // Remove old bookmarks

    }

}
