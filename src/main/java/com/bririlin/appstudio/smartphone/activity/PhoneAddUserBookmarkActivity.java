/*
 * Screen for adding a bookmark to one page, which the launching intent passes by identifier.
 * onCreate inflates the layout and gives the page and a default title to the
 * TabletAddBookmarkView. It finishes the activity when that view reports it has closed, and it
 * sets the title bar last.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.ActionBar;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.view.CloseViewListener;
import com.bririlin.appstudio.view.TabletAddBookmarkView;

public class PhoneAddUserBookmarkActivity extends AppStudioActivity{
	
	/**
	 * Fetched when the instance is constructed, before onCreate; setContentView and getPageTitle
	 * both use it.
	 */
	protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreate(savedInstanceState);
	}
	
	public void doOnCreate( Bundle savedInstanceState ){
		// Must run before setActionBar, which looks up header_layout in the inflated layout and
		// calls setVisibility on it without a null check.
		setContentView();
		setActionBar();	
	}
	public void setActionBar(){
		
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.header_layout);
		// Same version split as PhoneActionBarBaseActivity, but with a fixed title, and
		// header_layout must exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			titlebar.setVisibility(View.GONE);
			customActionBar();
		}else{
			titlebar.setVisibility(View.VISIBLE);
			TextView headerText = (TextView) findViewById(R.id.header_title);
			headerText.setText(R.string.add_bookmark);
		}
	}
	
	public void customActionBar(){
		
		ActionBar actionBar = getActionBar();
		if( actionBar != null ) 
		{
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
			actionBar.setTitle(R.string.add_bookmark);
		}
	}
	
	public void setContentView(){
		setContentView(R.layout.phone_add_bookmark_page);
		String pageIdentifier = getIntent().getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID");

		Page page = Page.pageForIdentifier(db, pageIdentifier);
		
		TabletAddBookmarkView addBookmarkView = (TabletAddBookmarkView) findViewById(R.id.add_bookmark_view);
		addBookmarkView.setCurrentPage(page);
		// The default bookmark text comes from the app's user item title provider for this page.
		addBookmarkView.setBookmarkEditText( AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(page) );

		// However the view reports closing, this activity ends.
		addBookmarkView.setCloseViewListener( new CloseViewListener( ){

			@Override
			public void notifyViewClose() {
				finish();
			}
		});
	}
	
	/**
	 * Returns the page's first content title, or null for a null page.
	 */
	public String getPageTitle( Page newPage ){
		Page page = newPage;
		String title = null;
		if( page != null ) {
			title =  page.getFirstContentTitle(db);
		}
		return title;
	}

}
