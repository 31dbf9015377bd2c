/*
 * Keeps the application's global configuration in one GlobalConfig row. getRecord returns the
 * first stored row or, when the table is empty, inserts one whose URL comes from a string
 * resource. Either way the URL is passed to Log.setString.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class GlobalConfig extends ConfigJsonResourceRecord {
	private static final String TAG = "GlobalConfig";
	
	@DbColumn public String lastViewedIssueIdentifier;
	
	/**
	 * Synchronized, so two concurrent getRecord calls cannot both find the table empty and each
	 * insert a seed row.
	 */
	public static synchronized GlobalConfig getRecord(Context context, SQLiteDatabase db) throws DatabaseException {
		GlobalConfig instance = new GlobalConfig();
		List<GlobalConfig> existing = instance.selectAll(db);
		if (existing.size() > 0) {
			instance = existing.get(0);
			Log.setString(TAG, instance.getUrl());
		} else {
			instance = seedInitialRecord(context, db);
		}
		return instance;
	}
	private static GlobalConfig seedInitialRecord(Context context, SQLiteDatabase db) throws DatabaseException {
		
		String strUrl = getDefaultConfigUrl(context);
		
		return seedInitialRecord(db, strUrl); 
		
	}

	public static String getDefaultConfigUrl(Context context) {
		
		
		int strResId = R.string.tablet_global_config_url;
		// Smartphones use their own resource; every other device gets the tablet URL.
		if(AppStudioCore.getInstance().isSmartPhone()){
			strResId = R.string.smartphone_global_config_url;
		}

		Resources resources = context.getResources();
		String strUrl = resources.getString(strResId);
		return strUrl;
	}

	public static GlobalConfig seedInitialRecord(SQLiteDatabase db, String strUrl) throws DatabaseException {

		GlobalConfig instance = new GlobalConfig();
		instance.setUrl(strUrl);
		// The row is written before the URL is logged, so a failed save throws and nothing is
		// logged.
		instance.save(db);
		
		Log.setString(TAG, instance.getUrl());
		
		return instance;
	}
	
	public String getLastViewedIssueIdentifier() {
		return this.lastViewedIssueIdentifier;
	}
	
	public void setLastViewedIssueIdentifier(String issueIdentifier) {
		this.lastViewedIssueIdentifier = issueIdentifier;
	}
}
