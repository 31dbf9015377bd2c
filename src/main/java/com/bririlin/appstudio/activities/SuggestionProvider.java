package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririlin.appstudio.db.AppStudioSearchHelper;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.util.Constants;

/**
 * Read-only provider serving search records and search widget suggestions.
 */
public class SuggestionProvider extends ContentProvider {   
   
    private SearchDatabaseHelper mDbHelper;
    
    private static final int SEARCH_RECORDS = 0;
    private static final int GET_RECORD = 1;
    private static final int SEARCH_SUGGEST = 2;

    private static String AUTHORITY = Constants.SEARCH_AUTHORITY;
    /**
     * The records URI that SearchActivity.showResults queries with the phrase and orientation as
     * selection args.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/records");
   
    /**
     * Must stay below AUTHORITY, because static fields initialize in textual order and the matcher
     * registers paths under AUTHORITY.
     */
    private static final UriMatcher sURIMatcher = makeUriMatcher();   

    @Override
    public boolean onCreate() {
        mDbHelper = createSearchHelper(getContext());
        return true;
    }
    
    /**
     * Override point for a different search helper.
     */
    protected AppStudioSearchHelper createSearchHelper(Context context) {
        return new AppStudioSearchHelper(getContext());
    }

    /**
     * Handles all the databases queries and suggestion queries from the search widget.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        Cursor c = null;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:               
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }          
                // Typing a suggestion also updates SearchActivity's static query, after quote
                // stripping, so the phrase is available once a suggestion is chosen.
                SearchActivity.setSearchQuery(selectionArgs[0]);
                // Suggestions always match portrait pages, whatever the current orientation.
                c = getSuggestions(selectionArgs[0], "PORTRAIT");               
                break;
            case SEARCH_RECORDS:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                // Needs two args, the phrase and the orientation. A single arg throws
                // ArrayIndexOutOfBoundsException.
                c = search(selectionArgs[0], selectionArgs[1]);                
                break;
            case GET_RECORD:
                // The "#" pattern guarantees that the last path segment is numeric.
                c = getRecord(uri);               
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }     
        
        return c;
    }
    
    /**
     * Return a list of suggestions based on the query.
     * @param query The search query
     * @param ORIENTATION The orientation of the pages to match
     * @return Cursor containing a list of suggestions.
     */
    private Cursor getSuggestions(String query, String ORIENTATION) {
        
        // The phrase is lowercased before matching, as in search().
        query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_ID",
                /*
                 * suggest_text_1 will be bolded in the result view.
                 */
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                /*
                 * This passes the hidden value to the next activity when clicking on
                 * the suggestion.
                 */
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return mDbHelper.getRecordMatches(query, ORIENTATION, columns);
    }

    /**
     * Performs a database query.
     * @param query The search query
     * @param ORIENTATION The orientation of the pages to match
     * @return A Cursor over all rows matching the query
     */
    private Cursor search(String query, String ORIENTATION) {
        query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_ID",                
                "ISSUE_ID"                
        };

        return mDbHelper.getRecordMatches(query, ORIENTATION, columns);
    }

    /**
     * Retrieves a record.
     * @param uri The uri whose last path segment is the id of the record to retrieve
     * @return A Cursor over the record
     */
    private Cursor getRecord(Uri uri) {
        String rowId = uri.getLastPathSegment();        
        String[] columns = new String[] {           
                "KEY_ID",
                "ISSUE_ID"                                      
        };
        return mDbHelper.getRecord(rowId, columns);
    }
    
    
    private static UriMatcher makeUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // "records" lists matches, and "records/#" matches only a numeric id segment.
        matcher.addURI(AUTHORITY, "records", SEARCH_RECORDS);
        matcher.addURI(AUTHORITY, "records/#", GET_RECORD);
        
        // The suggestion path is matched with and without a trailing segment. Either way the text
        // comes from selectionArgs, so a request without them is rejected.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        return matcher;
    }
   
    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_RECORDS:
                return RECORDS_MIME_TYPE;
            case GET_RECORD:
                return RECORD_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    private static final String RECORDS_MIME_TYPE = 
    		ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.appstudio.search";
    private static final String RECORD_MIME_TYPE = 
    		ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.appstudio.search";

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        // The provider is read-only, so every write operation throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    
  
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
 
}
