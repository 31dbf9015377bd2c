/*
 * Sets up the app's main SQLite database on top of the SelveVio ActiveRecord helper by fixing its
 * name, its schema version and the record classes whose tables it holds. On upgrade the base class
 * runs first, then each table added after the stored version is created. On close, the cached
 * insert and update statements held in static fields of the record classes are closed and cleared
 * before the database itself is closed.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.download.DownloadJob;

public class AppStudioDatabaseHelper extends SelveVioDatabaseHelper {

	/**
	 * Schema version handed to the base helper; onUpgrade receives the stored version as
	 * oldVersion, so a table added in a later version needs a matching oldVersion check there for
	 * existing installs to get it.
	 */
	public static final int DATABASE_VERSION = 24;
	public static final String DATABASE_NAME = Constants.DATABASE_NAME;

	/**
	 * The single-context and per-product constructors pass this whole list to the base helper,
	 * while the varargs constructor uses the caller's own list instead.
	 */
	public static final Class<? extends ActiveRecord>[] dbClasses = new Class[] {
			ApplicationConfig.class,
			Content.class,
			Tag.class,
			ContentTags.class,
			Issue.class,
			Page.class,
			PageContent.class,
			Section.class,
			BookMarks.class,
			ContentsInfo.class,
			DownloadJob.class,
			Subscription.class,
			MarketingTags.class,
			UserBookmark.class,
			UserNote.class,
			UserItemTags.class,
			UserTag.class,
			ProductDetail.class,
			DeleteIssueJob.class,
			PageProperties.class,
			GlobalConfig.class,
			IssueTask.class
	};

	/**
	 * Takes the caller's database name and classes in place of DATABASE_NAME and dbClasses, but
	 * keeps DATABASE_VERSION.
	 */
	public AppStudioDatabaseHelper(Context context, String dbName,
			Class<? extends ActiveRecord>... clazzs) {
		super(context, dbName, DATABASE_VERSION, clazzs);
	}
	
	public AppStudioDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION, dbClasses);
	}
	
	public AppStudioDatabaseHelper(Context context, String productId) {
		// Gives each product its own database file; for product id "p1" the name is DATABASE_NAME
		// followed by "_p1".
		super(context, DATABASE_NAME + '_' + productId, DATABASE_VERSION, dbClasses);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks below are separate ifs rather than else-ifs, so they add up; an install
		// stored at version 10 creates MarketingTags, the four user tables, ProductDetail,
		// DeleteIssueJob, PageProperties, GlobalConfig and IssueTask.
		super.onUpgrade(db, oldVersion, newVersion);
		if (oldVersion < 4) {
			DownloadJob download = new DownloadJob();
			download.onCreate(db);
		}
		if (oldVersion < 7) {
			Subscription subscription = new Subscription();
			subscription.onCreate(db);
		}
		
		if (oldVersion < 11) {
			MarketingTags marketingTags = new MarketingTags();
			marketingTags.onCreate(db);
		}
		
		if (oldVersion < 12) {
			UserBookmark mUserBookmark = new UserBookmark();
            mUserBookmark.onCreate(db);
            UserNote mUserNote = new UserNote();
            mUserNote.onCreate(db);
            UserTag mUserTag = new UserTag();
            mUserTag.onCreate(db);
            UserItemTags mUserItemTags = new UserItemTags();
            mUserItemTags.onCreate(db);
		}
		
		if (oldVersion < 19) {
			ProductDetail mProductDetail = new ProductDetail();
			mProductDetail.onCreate(db);
		}
		
		if (oldVersion < 20) {
			DeleteIssueJob mDeleteIssueJob = new DeleteIssueJob();
			mDeleteIssueJob.onCreate(db);
		}
		
		if(oldVersion < 21) {
			PageProperties pageProperties = new PageProperties();
			pageProperties.onCreate(db);
		}

		if(oldVersion < 22) {
			GlobalConfig globalConfig = new GlobalConfig();
			globalConfig.onCreate(db);
			IssueTask task = new IssueTask();
			task.onCreate(db);
		}
	}

	@Override
	public void close() {

		// The statements live in static fields that every helper instance shares, so closing one
		// helper clears them for all. Setting each field to null after closing it means a repeated
		// close() skips that statement, and any code that tests the field for null sees it as
		// gone.
		if(Content.insertStatement != null) {
			Content.insertStatement.close();
			Content.insertStatement = null;
		}
		
		if(Content.updateStatement != null) {
			Content.updateStatement.close();
			Content.updateStatement = null;
		}
		
		if(Issue.insertStatement != null) {
			Issue.insertStatement.close();
			Issue.insertStatement = null;
		}
		
		if(Issue.updateStatement != null) {
			Issue.updateStatement.close();
			Issue.updateStatement = null;
		}
		
		if(Page.insertStatement != null) {
			Page.insertStatement.close();
			Page.insertStatement = null;
		}
		
		if(Page.updateStatement != null) {
			Page.updateStatement.close();
			Page.updateStatement = null;
		}
		
		if(PageContent.insertStatement != null) {
			PageContent.insertStatement.close();
			PageContent.insertStatement = null;
		}
		
		if(PageContent.updateStatement != null) {
			PageContent.updateStatement.close();
			PageContent.updateStatement = null;
		}
		
		if(Section.insertStatement != null) {
			Section.insertStatement.close();
			Section.insertStatement = null;
		}
		
		if(Section.updateStatement != null) {
			Section.updateStatement.close();
			Section.updateStatement = null;
		}

		if (ContentsInfo.insertStatement != null) {
			ContentsInfo.insertStatement.close();
			ContentsInfo.insertStatement = null;
		}
		
		if (ContentsInfo.updateStatement != null) {
			ContentsInfo.updateStatement.close();
			ContentsInfo.updateStatement = null;
		}
		
		if (Subscription.insertStatement != null) {
			Subscription.insertStatement.close();
			Subscription.insertStatement = null;
		}
		
		if (Subscription.updateStatement != null) {
			Subscription.updateStatement.close();
			Subscription.updateStatement = null;
		}
		
		if (MarketHistory.insertStatement != null) {
			MarketHistory.insertStatement.close();
			MarketHistory.insertStatement = null;
		}
		
		if (MarketHistory.updateStatement != null) {
			MarketHistory.updateStatement.close();
			MarketHistory.updateStatement = null;
		}
		
		if (MarketingTags.insertStatement != null) {
			MarketingTags.insertStatement.close();
			MarketingTags.insertStatement = null;
		}
		
		if (MarketingTags.updateStatement != null) {
			MarketingTags.updateStatement.close();
			MarketingTags.updateStatement = null;
		}
		
		if (UserBookmark.insertStatement != null) {
			UserBookmark.insertStatement.close();
			UserBookmark.insertStatement = null;
		}
		
		if (UserBookmark.updateStatement != null) {
			UserBookmark.updateStatement.close();
			UserBookmark.updateStatement = null;
		}
		
		if (UserTag.insertStatement != null) {
			UserTag.insertStatement.close();
			UserTag.insertStatement = null;
		}
		
		if (UserTag.updateStatement != null) {
			UserTag.updateStatement.close();
			UserTag.updateStatement = null;
		}
		
		if (UserNote.insertStatement != null) {
			UserNote.insertStatement.close();
			UserNote.insertStatement = null;
		}
		
		if (UserNote.updateStatement != null) {
			UserNote.updateStatement.close();
			UserNote.updateStatement = null;
		}

		if (UserItemTags.insertStatement != null) {
			UserItemTags.insertStatement.close();
			UserItemTags.insertStatement = null;
		}

		if (UserItemTags.updateStatement != null) {
			UserItemTags.updateStatement.close();
			UserItemTags.updateStatement = null;
		}
		
		if (ProductDetail.insertStatement != null) {
			ProductDetail.insertStatement.close();
			ProductDetail.insertStatement = null;
		}
		
		if (ProductDetail.updateStatement != null) {
			ProductDetail.updateStatement.close();
			ProductDetail.updateStatement = null;
		}
		
		if (DeleteIssueJob.insertStatement != null) {
			DeleteIssueJob.insertStatement.close();
			DeleteIssueJob.insertStatement = null;
		}
		
		if (DeleteIssueJob.updateStatement != null) {
			DeleteIssueJob.updateStatement.close();
			DeleteIssueJob.updateStatement = null;
		}
		
		// The cached statements are released before super.close(), so none is left open against
		// the database once it closes.
		super.close();
	}
}
