package com.bririlin.appstudio.db;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SearchHelper;

import java.util.HashMap;

/**
 * Full-text index of page text, kept in its own database file apart from the main database. There
 * is one row per page, and all rows of an issue share its ISSUE_ID.
 */
public class AppStudioSearchHelper implements SearchDatabaseHelper {
	
	private static final String TAG = AppStudioSearchHelper.class.getSimpleName();
	
	protected Context mContext;
	protected SQLiteOpenHelper mReadDbHelper;
	protected SQLiteOpenHelper mWriteDbHelper;

	/**
	 * Built while the object is constructed. Overrides of buildColumnMap and hasSuggestText2
	 * therefore run before a subclass's own fields are set, and must not depend on them.
	 */
	protected final HashMap<String, String> mColumnMap = buildColumnMap();

	/*
	 * Constructor - saves the application context.
	 */
	public AppStudioSearchHelper(Context context) {
		mContext = context;
	}

	/**
	 * Must return the same value for the life of the index. It shapes the table columns, the
	 * column map and every insert. Changing it needs a new getDatabaseVersion so the table is
	 * rebuilt.
	 */
	protected boolean hasSuggestText2() {
		return true;
	}
	
	protected String getSuggestText1(SQLiteDatabase dataDb, Issue issue, Page page) {
		return issue.title;
	}
	
	protected String getSuggestText2(SQLiteDatabase dataDb, Issue issue, Page page) {
		return page.getFirstContentTitle(dataDb);
	}

	/**
	 * Adds the searchable text of a page to the index.
	 * 
	 * @return rowId or -1 if failed
	 */
	@Override
	public synchronized long insertRecord(Context context, SQLiteDatabase dataDb, Issue issue, Page page) {
		String pageText = SearchHelper.getPageText(context, issue, page);
		// Stored as the orientation's toString(). Searches compare ORIENTATION by equality, so
		// callers must pass the same string form.
		String orientation = page.getOrientation().toString();

		ContentValues initialValues = new ContentValues();
		initialValues.put("KEY_ID", page.identifier);
		initialValues.put("suggest_text_1", getSuggestText1(dataDb, issue, page));
		if (hasSuggestText2()) {
			String suggestText2 = getSuggestText2(dataDb, issue, page);
			initialValues.put("suggest_text_2", suggestText2);
		}
		initialValues.put("ISSUE_ID", issue.identifier);
		initialValues.put("ORIENTATION", orientation);
		initialValues.put("KEY_DATA", pageText);

		return getWritableDatabase().insert(getDatabaseTableName(), null, initialValues);
	}

	@Override
	public synchronized long deleteRecordsById(String identifier) {
		return getWritableDatabase().delete(getDatabaseTableName(), "ISSUE_ID = ?", new String[] { identifier });
	}
	
	@Override
	public Cursor getRecord(String rowId, String[] columns) {
		String selection = "rowid = ?";
		String[] selectionArgs = new String[] { rowId };
		return query(selection, selectionArgs, columns);
	}

	@Override
	public Cursor getRecordMatches(String query, String orientation, String[] columns) {
		return getRecordMatches(query, orientation, columns, null);
	}
	
	@Override
	public Cursor getRecordMatches(String query, String orientation, String[] columns, String limit) {
		String selection = "KEY_DATA MATCH ? and ORIENTATION = ? ";
		String[] selectionArgs = new String[] { matchExpression(query), orientation };
		return query(selection, selectionArgs, columns, limit);
	}

	@Override
	public Cursor getRecordMatchesCurrentIssue(String query, String orientation, String currentIssueIdentifier) {
		String selection = "KEY_DATA MATCH ? and ORIENTATION = ? and ISSUE_ID = ?";
		String[] selectionArgs = new String[] { matchExpression(query), orientation, currentIssueIdentifier };
		String[] columns = new String[] { "_id", "KEY_ID", "ISSUE_ID" };

		return query(selection, selectionArgs, columns);
	}

	@Override
	public Cursor getRecordMatchesPastIssues(String query, String orientation, String currentIssueIdentifier) {
		// Same as the current-issue search except for !=, so the two split the matches between the
		// current issue and all other issues.
		String selection = "KEY_DATA MATCH ? and ORIENTATION = ? and ISSUE_ID != ?";
		String[] selectionArgs = new String[] { matchExpression(query), orientation, currentIssueIdentifier };
		String[] columns = new String[] { "_id", "KEY_ID", "ISSUE_ID" };

		return query(selection, selectionArgs, columns);
	}

	/**
	 * Quotes each word of the query as a term, so that quotes and operator words in it are
	 * searched as text; the last word matches as a prefix.
	 */
	private static String matchExpression(String query) {
		// For example, new "york" times becomes "new" "york" "times*", and a blank query becomes
		// "*". A null query throws NullPointerException.
		return '"' + query.replace('"', ' ').trim().replaceAll("\\s+", "\" \"") + "*\"";
	}

	/**
	 * Builds a map for all columns that may be requested, which will be given to
	 * the SQLiteQueryBuilder. This is a good way to define aliases for column
	 * names, but must include all columns, even if the value is the key.
	 */
	protected HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("KEY_ID", "KEY_ID");
		map.put("suggest_text_1", "suggest_text_1");
		if (hasSuggestText2()) {
			map.put("suggest_text_2", "suggest_text_2");
		}
		map.put("ISSUE_ID", "ISSUE_ID");
		map.put("ORIENTATION", "ORIENTATION");
		map.put("KEY_DATA", "KEY_DATA");
		// FTS3 tables have no _id column, so rowid is aliased to the _id that cursor adapters and
		// search suggestions expect.
		map.put(BaseColumns._ID, "rowid AS " +
				BaseColumns._ID);
		// Suggestion clicks receive the rowid, which getRecord accepts back as rowId.
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		return map;
	}

	/**
	 * Performs a database query.
	 * 
	 * @param selection
	 *            The selection clause
	 * @param selectionArgs
	 *            Selection arguments for "?" components in the selection
	 * @param columns
	 *            The columns to return
	 * @return A Cursor over all rows matching the query, or null if none match
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) {
		return query(selection, selectionArgs, columns, null);
	}
	
	/**
	 * Performs a database query.
	 * 
	 * @param selection
	 *            The selection clause
	 * @param selectionArgs
	 *            Selection arguments for "?" components in the selection
	 * @param columns
	 *            The columns to return
	 * @param limit
	 *            The limit to the number of query results
	 * @return A Cursor over all rows matching the query, or null if none match
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns, String limit) {
		/*
		 * The SQLiteBuilder provides a map of all possible columns requested to
		 * actual columns in the database, creating a simple column alias
		 * mechanism
		 */
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(getDatabaseTableName());
		// The builder rejects requested columns that are not in this map, so every column a caller
		// asks for must have an entry.
		builder.setProjectionMap(mColumnMap);

		Cursor cursor = builder.query(getReadableDatabase(), columns, selection, selectionArgs, null, null, "ISSUE_ID DESC", limit);

		// An empty result is closed here and returned as null. Callers get either null or a cursor
		// already on its first row.
		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	protected SQLiteDatabase getReadableDatabase() {
		if (mReadDbHelper == null) {
			mReadDbHelper = createDbHelper();
		}
		return mReadDbHelper.getReadableDatabase();
	}

	protected SQLiteDatabase getWritableDatabase() {
		if (mWriteDbHelper == null) {
			mWriteDbHelper = createDbHelper();
		}
		return mWriteDbHelper.getWritableDatabase();
	}
	
	protected synchronized SQLiteOpenHelper createDbHelper() {
		String databaseName = getDatabaseName();
		int databaseVersion = getDatabaseVersion();
		// The read and write paths each build their own helper on the same file.
		return new SQLiteOpenHelper(mContext, databaseName, null, databaseVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String createTableSql = getCreateTableSql();
				db.execSQL(createTableSql);
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
				// Any version change drops the whole index. Pages must be inserted again to be
				// searchable.
				db.execSQL("DROP TABLE IF EXISTS records");
				onCreate(db);
			}
		};
	}

	protected String getCreateTableSql() {
		String databaseTableName = getDatabaseTableName();

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE VIRTUAL TABLE ");
		sb.append(databaseTableName);
		sb.append(" USING fts3 (");

		sb.append("KEY_ID");
		sb.append(", ");

		sb.append("suggest_text_1");
		sb.append(", ");

		if (hasSuggestText2()) {
			sb.append("suggest_text_2");
			sb.append(", ");
		}

		sb.append("ISSUE_ID");
		sb.append(", ");

		sb.append("ORIENTATION");
		sb.append(", ");
		sb.append("KEY_DATA");

		sb.append(");");

		return sb.toString();
	}

	protected String getDatabaseName() {
		return Constants.DATABASE_NAME + ".search.datas";
	}

	protected String getDatabaseTableName() {
		return "records";
	}

	/**
	 * Get Current Search database version
	 */
	protected int getDatabaseVersion() {
		return 1;
	}
}
