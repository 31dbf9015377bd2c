package com.bririlin.appstudio.db;

import android.content.Context;

import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.util.Constants;

/**
 * The store's purchase history lives in a database of its own, so that it
 * survives when the content database of a config is dropped or renamed.
 */
public class AppStudioMarketHistoryDatabaseHelper extends SelveVioDatabaseHelper {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = Constants.DATABASE_NAME + ".market";

	public AppStudioMarketHistoryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION, MarketHistory.class);
	}
}
