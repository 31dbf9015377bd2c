/*
 * Tablet bookmark screen that pairs a tag list fragment with a bookmark grid fragment, both taken
 * from the layout, and keeps the selected tag in sync between them. Selecting a tag updates only
 * the grid, while a refresh request reloads both fragments. The selected tag's id is saved across
 * recreation and used to reselect the row and refill the grid.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

public class TabletBookmarkActivity extends AppStudioFragmentActivity implements TabletTagsFragment.OnTagSelectedListener,
TabletItemBaseFragment.OnRefreshViewListener {
	
	private TabletBookmarkFragment bookmarkDetailFragment;
	
	private TabletBookmarkTagsFragment tagListFragment;
	
	private UserTag currentUserTag;

	public static final String BUNDLE_KEY = "TabletBookmarkActivity.currentTagId";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);    
		// The theme is applied before setContentView so the inflated fragments use it.
		setActivityTheme();
		setContentView(R.layout.tablet_bookmark_page);

		bookmarkDetailFragment = (TabletBookmarkFragment)getSupportFragmentManager().findFragmentById(R.id.bookmark);
		tagListFragment = (TabletBookmarkTagsFragment)getSupportFragmentManager().findFragmentById(R.id.list); 
		// On restore the tag is looked up by the saved id; if none was saved, getLong returns 0
		// and that id is looked up instead.
		if (savedInstanceState != null){
			currentUserTag = UserTag.getTagById(savedInstanceState.getLong(BUNDLE_KEY));
			tagListFragment.refreshView();
			tagListFragment.notifySelectedRowIndexChanged(currentUserTag);
		}else{
			// A fresh start passes the fixed row index -2 and leaves currentUserTag null.
			tagListFragment.notifySelectedRowIndexChanged(-2);
		}
		// Runs on both paths; on a fresh start the tag is still null, so the grid shows
		// uncategorised bookmarks.
		bookmarkDetailFragment.updateView(currentUserTag);
	}
	
	public void setActivityTheme()
	{
		setTheme(R.style.Theme_Light);
	}
	
	@Override
	public void notifyTagSelected(UserTag userTag) {
		currentUserTag = userTag;
		bookmarkDetailFragment.updateView(userTag);
	}
	
	@Override
	public void notifyRefreshView(UserTag userTag) {
		currentUserTag = userTag;
		tagListFragment.refreshView();
		bookmarkDetailFragment.refreshView(userTag);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null (uncategorised) tag writes nothing, so restore falls back to the getLong default.
		if (currentUserTag != null){
			outState.putLong(BUNDLE_KEY, currentUserTag.getId());
		}
		super.onSaveInstanceState(outState);
	}
}
