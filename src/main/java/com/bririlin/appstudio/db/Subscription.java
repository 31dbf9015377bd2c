package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Subscription extends ActiveRecord
{
	private static final String TAG = "Subscription";

	public static final String ACTION_UPDATE_SUBSCRIPTION = AppStudioCore.getIntentNamespace("db.Issue.ACTION_UPDATE_SUBSCRIPTION");
	public static final String EXTRA_KEY_SUBSCRIPTION_IDENTIFIER = "com.bririlin.appstudio.db.Subscription.EXTRA_SUBSCRIPTION_ISSUE_IDENTIFIER";

	public static SQLiteStatement insertStatement, updateStatement;
	
	@DbColumn
	public String identifier;
	
	@DbColumn
	public String title;

	@DbColumn
	public String description;

	@DbColumn
	public String price;

	@DbColumn
	public Integer length;
	
	@DbColumn(cascadeDelete=true)
	public ApplicationConfig config;

	@DbColumn
	public String parentIdentifier;

	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException
	{
		SQLiteStatement statement;
		
		if (_id == null)
			statement = getInsertStatement(db);
		else
			statement = getUpdateStatement(db);
		
		statement.clearBindings();
		
		// Bind value from member variables
		DbHelper.bindString(statement, 1, identifier);
		DbHelper.bindString(statement, 2, title);
		DbHelper.bindString(statement, 3, description);
		DbHelper.bindString(statement, 4, price);
		DbHelper.bindInteger(statement, 5, length);
		DbHelper.bindActiveRecord(statement, 6, config);
		DbHelper.bindString(statement, 7, parentIdentifier);
		
		// Object already exists, so make sure _id is bound correctly
		if (_id != null)
		{
			// Position 8 is the WHERE _id placeholder, which only the update statement has.
			DbHelper.bindLong(statement, 8, _id);
		
			statement.execute();
		}
		else
		{
			// Execute statement and retrieve _id if inserted
			_id = statement.executeInsert();
		}
		
		return _id;
	}

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
	{
		this._id = DbHelper.longFromCursor(cursor, "_id");
		this.identifier = DbHelper.stringFromCursor(cursor, "identifier");
		this.title = DbHelper.stringFromCursor(cursor, "title");
		this.description = DbHelper.stringFromCursor(cursor, "description");
		this.price = DbHelper.stringFromCursor(cursor, "price");
		this.length = DbHelper.integerFromCursor(cursor, "length");
		this.parentIdentifier = DbHelper.stringFromCursor(cursor, "parentIdentifier");
		// Only the config's _id is set and it is marked lazy; none of its other columns are read
		// here.
		Long configId = DbHelper.longFromCursor(cursor, "config");
		if (configId != null) {
			config = new ApplicationConfig();
			config._id = configId;
			config.setLazy(true);
		}
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
	{
		if (insertStatement == null)
			insertStatement = db.compileStatement("INSERT INTO Subscription (identifier, title, description, price, length, config, parentIdentifier) VALUES (?,?,?,?,?,?,?)");
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
	{
		if (updateStatement == null)
			updateStatement = db.compileStatement("UPDATE Subscription SET identifier=?, title=?, description=?, price=?, length=?, config=?, parentIdentifier=? WHERE _id=?");
		return updateStatement;
	}

	/**
	 * Fetch all available subscriptions.
	 * @param configId config the subscriptions belong to, or null for those without a config
	 *
	 * @return the available subscriptions, empty if none
	 */
	public static List<Subscription> getAvailableSubscriptions(Long configId)
	{
		final List<Subscription> result = new ArrayList<Subscription>();

		// With in-app purchase disabled this always returns an empty list.
		if (!Constants.ENABLE_IN_APP_PURCHASE)
		{
			return result;
		}

		// 1000 * 60 * 5 = 300000 ms, so this asks whether a subscription is still active five
		// minutes from now. If it is, nothing is offered.
		final Date startWindow = new Date(System.currentTimeMillis() + (1000 * 60 * 5)); // add a 5 minute window
		if (MarketHistory.isUnderSubscription(startWindow, configId))
		{
			return result;
		}

		Cursor cursor = null;
		try
		{
			final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

			// If the configId is null, we should only match records that don't have
			// an associated configId. This in conjunction with the first part of this
			// method means that if a market has an active subscription, and the user
			// switches applications, only the subscription associated with the active
			// application will be fetched.
			if (configId == null)
			{
				final String query = "SELECT * FROM Subscription WHERE config IS NULL";
				cursor = db.rawQuery(query, null);
			}
			else
			{
				final String query = "SELECT * FROM Subscription WHERE config=?";
				cursor = db.rawQuery(query, new String[] { configId.toString() });
			}

			while (cursor.moveToNext())
			{
				Subscription subscription = new Subscription();
				subscription.populateFromCursor(db, cursor);
				result.add(subscription);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "An error occurred finding subscriptions", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	/**
	 * Static finder that looks for a subscription matching this identifier
	 * @param identifier identifier for the subscription we are looking for
	 * @param checkParentId whether to also match on the parent identifier
	 * @return null or a Subscription object
	 */
	public static Subscription subscriptionForIdentifier(String identifier, boolean checkParentId)
	{
		Subscription result = null;
		final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Cursor cursor = null;
		try
		{
			if (checkParentId)
			{
				// A row matches when either column equals the identifier. LIMIT 1 keeps one row
				// with no ORDER BY, so which one is returned when several match is not fixed.
				final String query = "SELECT * FROM Subscription WHERE identifier=? OR parentIdentifier=? LIMIT 1";
				cursor = db.rawQuery(query, new String[] {identifier, identifier});
			}
			else
			{
				final String query = "SELECT * FROM Subscription WHERE identifier=? LIMIT 1";
				cursor = db.rawQuery(query, new String[] {identifier});
			}

			if (cursor.moveToNext())
			{
				Subscription subscription = new Subscription();
				subscription.populateFromCursor(db, cursor);
				result = subscription;
			}
		}
		catch (Throwable t)
		{
			Log.w(TAG, "Failed to get subscription.", t);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	public void notifyUpdated(Context context) {
		final Intent updatedIssueIntent = new Intent(ACTION_UPDATE_SUBSCRIPTION);
		// The broadcast carries only the identifier, not the other fields.
		updatedIssueIntent.putExtra(EXTRA_KEY_SUBSCRIPTION_IDENTIFIER, identifier);
		context.sendBroadcast(updatedIssueIntent);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);

		//need to add a length column for version 17
		if (oldVersion < 17) {
			final String stmt =" ALTER TABLE Subscription ADD COLUMN length Integer";
			db.execSQL(stmt);
		}

		//need to add the config column for version 23 (filled in unless this is multipub)
		if (oldVersion < 23) {
			final String stmt = "ALTER TABLE Subscription ADD COLUMN config Integer";
			db.execSQL(stmt);
			Long id = ApplicationConfig.getDefaultRecordIdIfNotMultiPub(db);
			if (id != null) {
				// if we have only one app, we have already built one record
				// we can't use active record since we can't guarantee the table
				// structure matches our objects... this next update statement
				// relies on having one appropriate record created by the system
				final String stmt2 = "UPDATE Subscription SET config="+id;
				db.execSQL(stmt2);
			}
		}

		// need a parent identifier for 24
		if (oldVersion < 24) {
			final String stmt2 = "ALTER TABLE Subscription ADD COLUMN parentIdentifier String";
			db.execSQL(stmt2);
		}
	}

	/**
	 * Does this subscription cover the content for the supplied config ID?
	 * @param configId
	 *
	 * @return True if it covers the content
	 */
	public boolean coversContentForConfigId(final Long configId)
	{
		boolean noConfig = config == null;

		// A subscription without a config covers content for every config
		return noConfig ? noConfig : config._id.equals(configId);
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality compares identifiers only; every other field is ignored.
		Subscription subsObj = (Subscription) obj;
		return subsObj.identifier.equals(identifier);
	}
}
