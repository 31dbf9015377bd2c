/*
 * Persists store purchase events as rows of the MarketHistory table and answers entitlement
 * queries from them. One-time purchases share one row per product with no subscription start date,
 * while each subscription period gets its own row keyed by product and start date. The
 * handle*Event methods look up the matching row and merge in the incoming order id, state, payload
 * and purchase time. They then save it through the upsert in save and report the outcome to the
 * analytics tracker. isPurchased and isUnderSubscription read the stored states back.
 */
package com.bririlin.appstudio.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.DbHelper;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;

import java.util.Date;
import java.util.List;

public class MarketHistory extends ActiveRecord{
	private static final String TAG = "MarketHistory";
	@DbColumn public Integer state;			// PurchaseState.ordinal value
	@DbColumn public String orderId;
	@DbColumn public String productId;
	@DbColumn public Date purchaseTime;
	@DbColumn public Date subscriptionStartDate;
	@DbColumn public Date subscriptionEndDate;
	@DbColumn public String developerPayload;
    
    public MarketHistory(){}
    
	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public Date getPurchaseTime() {
		return purchaseTime;
	}

	public void setPurchaseTime(Date purchaseTime) {
		this.purchaseTime = purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		// A new record with no id adopts the id of an existing row for the same product that has
		// no start date. Repeated saves of a one-time purchase then update that single row instead
		// of adding duplicates.
		if (_id == null) setIdFromExistingHistory(db);
		SQLiteStatement stmt = (_id == null) ? MarketHistory.getInsertStatement(db) : MarketHistory.getUpdateStatement(db);
		stmt.clearBindings();
		// Positions 1 to 7 follow the column order of both compiled statements; the update adds
		// position 8 for its WHERE _id.
		DbHelper.bindInteger(stmt, 1, state);
		DbHelper.bindString(stmt, 2, orderId);
		DbHelper.bindString(stmt, 3, productId);
		DbHelper.bindDate(stmt, 4, purchaseTime);
		DbHelper.bindDate(stmt, 5, subscriptionStartDate);
		DbHelper.bindDate(stmt, 6, subscriptionEndDate);
		DbHelper.bindString(stmt, 7, developerPayload);
		if (_id != null) {
            DbHelper.bindLong(stmt, 8, _id);
			stmt.execute();
		} else {
			// executeInsert returns the new row id, which is kept so later saves of this object
			// take the update path.
			_id = stmt.executeInsert();
		}
		return _id;
	}

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor)
			throws DatabaseException {
		_id = DbHelper.longFromCursor(cursor, "_id");
		state = DbHelper.integerFromCursor(cursor, "state");
		orderId = DbHelper.stringFromCursor(cursor, "orderId");
		productId = DbHelper.stringFromCursor(cursor, "productId");
		purchaseTime = DbHelper.dateFromCursor(cursor, "purchaseTime");
		subscriptionStartDate = DbHelper.dateFromCursor(cursor, "subscriptionStartDate");
		subscriptionEndDate = DbHelper.dateFromCursor(cursor, "subscriptionEndDate");
		developerPayload = DbHelper.stringFromCursor(cursor, "developerPayload");
	}
	
	/**
	 * Compiled on the first database passed in and then reused by every later save, shared across
	 * all instances.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			insertStatement = db.compileStatement("INSERT INTO MarketHistory (state, orderId, productId, purchaseTime, subscriptionStartDate, subscriptionEndDate, developerPayload) VALUES (?,?,?,?,?,?,?)");
		}
		return insertStatement;
	}
	
	public static SQLiteStatement updateStatement;
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			updateStatement = db.compileStatement("UPDATE MarketHistory SET state=?, orderId=?, productId=?, purchaseTime=?, subscriptionStartDate=?, subscriptionEndDate=?, developerPayload=? WHERE _id=?");
		}
		return updateStatement;
	}
	
	private void setIdFromExistingHistory(SQLiteDatabase db) throws DatabaseException {
		// The IS NULL filter leaves out subscription-period rows, which carry a start date; only
		// the first match is used.
		String query = "SELECT _id FROM MarketHistory WHERE productId=? AND subscriptionStartDate IS NULL";
		Cursor cursor = db.rawQuery(query, new String[]{productId});
		if (cursor.moveToFirst()) {
			MarketHistory m = new MarketHistory();
			m.populateFromCursor(db, cursor);
			_id = m._id;
		}
		cursor.close();
	}
	
	public static MarketHistory handlePurchaseEvent(
			String orderId,
			String productId,
			PurchaseState state,
			Long purchaseTime,
			String developerPayload) throws DatabaseException {
		Boolean isNewPurchase = false;
		
		// The lookup matches on product alone, so the first row for the product is reused; a miss
		// starts a new record.
		MarketHistory mh = MarketHistory.marketHistoryForProductId(productId);
		if (mh == null) {
			mh = new MarketHistory();
		}
		
		mh.setDeveloperPayload(developerPayload);
		
			
			// A null order id keeps whatever order id is already stored.
			if ((orderId != null)&&(!orderId.equals(mh.orderId))) {
				mh.setOrderId(orderId);
			}
            mh.setProductId(productId);
		mh.setState(state.ordinal());
		
		// The purchase time is recorded only the first time a purchased state arrives, and that is
		// what marks the event as new. A repeated PURCHASED leaves both the time and isNewPurchase
		// untouched, and any other state clears the time.
		if (state == PurchaseState.PURCHASED || state == PurchaseState.ALREADY_PURCHASED) {
			if ((purchaseTime != null) && (mh.purchaseTime == null)) {
				isNewPurchase = true;
				mh.purchaseTime = new Date(purchaseTime);
			}
		} else {
				mh.purchaseTime = null;
		}
		
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
		mh.save(db);
		
		// GA
		String issueId = MarketHistory.getIssueIdentifier(productId);
		// Analytics are sent only for products linked to an Issue. A new PURCHASED sends the
		// purchase event and FAILED sends the cancellation event; other states, including
		// ALREADY_PURCHASED, send nothing.
		if (issueId != null) {
			if ((state == PurchaseState.PURCHASED) && isNewPurchase) {
				AppStudioCore.getInstance().getGATracker().trackGooglePurchasedEvent(issueId);
			} else if (state == PurchaseState.FAILED) {
				AppStudioCore.getInstance().getGATracker().trackGooglePurchaseCancelledEvent(issueId);
			}
		}
		return mh;
	}
	
	public static MarketHistory handleSubscriptionEvent(
			String orderId,
			String productId,
			PurchaseState state,
			Long purchaseTime,
			Date subscriptionStartDate,
			Date subscriptionEndDate,
			String developerPayload) throws DatabaseException {
		Boolean isNewPurchase = false;
		// A new row takes the product and start date that key it, while an existing row keeps them
		// unchanged.
		MarketHistory mh = MarketHistory.marketHistoryForSubscription(productId, subscriptionStartDate);
		if (mh == null) {
			mh = new MarketHistory();
			mh.subscriptionStartDate = subscriptionStartDate;
			mh.productId = productId;
		}
		mh.subscriptionEndDate = subscriptionEndDate; // always reset end date
		if ((orderId!=null) && !orderId.equals(mh.orderId)) {
			mh.setOrderId(orderId);
		}
		mh.setDeveloperPayload(developerPayload);
        mh.setState(state.ordinal());

		// Same first-time rule as one-time purchases: the time is set once while purchased and
		// cleared by any other state.
		if (state == PurchaseState.PURCHASED || state == PurchaseState.ALREADY_PURCHASED) {
			if ((purchaseTime != null) && (mh.purchaseTime == null)) {
				mh.purchaseTime = new Date(purchaseTime);
				isNewPurchase = true;
			}
		} else {
			mh.purchaseTime = null;
		}
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
		mh.save(db);
		
		// GA
		if ((state == PurchaseState.PURCHASED) && isNewPurchase) {
			AppStudioCore.getInstance().getGATracker().trackSubscriptionPurchasedEvent(productId);
		} else if (state == PurchaseState.FAILED) { 
			AppStudioCore.getInstance().getGATracker().trackSubscriptionPurchaseFailedEvent(productId);
		}
		
		return mh;
	}
	
	public static void revokeProduct(String productId) {
		MarketHistory mh = MarketHistory.marketHistoryForProductId(productId);
		if (mh != null) {
			try {
				SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
				// Revocation keeps the row but sets it to FAILED, so isUnderSubscription no longer
				// counts it; a database error is only logged.
				mh.state = PurchaseState.FAILED.ordinal();
				mh.save(db);
			} catch (Exception e) {
				Log.w(TAG, "Failed to revoke a product", e);
			}
		}
	}
	
	public static MarketHistory marketHistoryForProductId(String productId) {
		String query = "SELECT * FROM MarketHistory WHERE productId=?";
		MarketHistory mh = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
			cursor = db.rawQuery(query, new String[] { productId });
			// Only the first row is read, since the loop breaks after one pass. Errors are logged
			// and return null, the same as no match.
			while (cursor.moveToNext()) {
				mh = new MarketHistory();
				mh.populateFromCursor(db, cursor);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to get market history data.", e);
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}
		return mh;
	}
	
	public static MarketHistory marketHistoryForSubscription(String productId, Date subscriptionStartDate) {
		String query = "SELECT * FROM MarketHistory WHERE productId=? AND subscriptionStartDate=?";
		MarketHistory mh = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
			// The start date is matched by its millisecond count written as decimal text. A null
			// start date throws inside the try, is logged, and yields null.
			String ts = "" + subscriptionStartDate.getTime();
			cursor = db.rawQuery(query, new String[] { productId, ts });
			while (cursor.moveToNext()) {
				mh = new MarketHistory();
				mh.populateFromCursor(db, cursor);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to get market history data.", e);
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}
		return mh;
	}

	/**
	 * Returns the identifier of the first Issue whose purchaseId equals the product id, or null
	 * when none matches or the query fails.
	 */
	public static String getIssueIdentifier(String productId) {
		String identifier = null;
		Issue selecter = new Issue();
		selecter.setPurchaseId(productId);
		// fetch issue identifier
		Cursor cursor = null;

		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			String query = "SELECT * FROM Issue WHERE purchaseId=?";
			cursor = db.rawQuery(query, new String[] { productId });
			while (cursor.moveToNext()) {
				Issue issue = new Issue();
				issue.populateFromCursor(db, cursor);
				identifier = issue.getIdentifier();
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "fail to get issue identifier " + e);
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}
		
		return identifier;
	}
	
	public static boolean isPurchased(String productId) {
		boolean isPurchased = false;
		try {
			MarketHistory mhSelector = new MarketHistory();
			mhSelector.setProductId(productId);
			// Selects rows matching both the product id and state ordinal 0; any such row counts
			// as purchased, and a database error yields false.
			mhSelector.setState(0);
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableMarketDatabase();
			List<MarketHistory> mhList = mhSelector.selectAllOnColumns(db, "productId", "state");
			if (mhList.size() > 0) {
				isPurchased = true;
			} else {
				isPurchased = false;
			}
		} catch (DatabaseException de) {
			Log.w(TAG, "Failed to establish purchase status for product id: " + productId, de);
		}
		return isPurchased;
	}
	
	/**
	 * Returns true when some row covers the given date for the config. The row must have started
	 * on or before the date, be PURCHASED or ALREADY_PURCHASED, and have no end date or an end on
	 * or after the date. A null date returns false.
	 */
	public static boolean isUnderSubscription(Date date, Long configId) {
		if (date == null) return false;
		boolean underSubscription = false;
		long ts = date.getTime();
		String sDate = "" + ts;
		String query = "SELECT * FROM MarketHistory WHERE subscriptionStartDate IS NOT NULL AND subscriptionStartDate <= ?";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableMarketDatabase();
			cursor = db.rawQuery(query, new String[] { sDate });
			// The loop stops at the first covering row. For example, for a date at 1000 ms, a
			// purchased row starting at 500 covers it with an end of 2000 or no end, but not with
			// an end of 900.
			while (cursor.moveToNext() && !underSubscription) {
				MarketHistory mh = new MarketHistory();
				mh.populateFromCursor(db, cursor);
				// The stored state is an ordinal, turned back into the enum by index.
				PurchaseState state = PurchaseState.values()[mh.state];
				if ((state == PurchaseState.PURCHASED || state == PurchaseState.ALREADY_PURCHASED)
						&& (mh.subscriptionEndDate == null || (mh.subscriptionEndDate.getTime() >= ts))) {
					// With multiple publications, the row's product must resolve to a Subscription
					// that covers configId; a product with no Subscription does not count.
					if (AppStudioCore.getInstance().enabledMultiPub()) {
						Subscription sub = Subscription.subscriptionForIdentifier(mh.productId, true);
						if (sub != null) underSubscription = sub.coversContentForConfigId(configId);
					} else {
						// single pub
						underSubscription = true;
					}
				}
				Log.i(TAG, "MarketHistory: state:" + state + "startDate: " + mh.subscriptionStartDate + "endDate: " + mh.subscriptionEndDate + "time: " + ts);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to check subscriptions", e);
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}

		return underSubscription;
	}

	public static boolean isSubscriptionHistoryUpdated() {
		boolean result = false;
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableMarketDatabase();
		// Deletes every subscription row while leaving one-time purchases, and reports true when
		// at least one row was removed.
		int records = db.delete("MarketHistory", "subscriptionStartDate IS NOT NULL", null);
		if (records > 0) result = true;
		return result;
	}
}
