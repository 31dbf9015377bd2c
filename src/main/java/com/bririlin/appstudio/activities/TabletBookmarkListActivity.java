/*
 * List-style variant of the tablet bookmark screen, in which a tag list fragment and a bookmark
 * list fragment share the selected tag. Selecting a tag updates only the bookmark list, while a
 * refresh reloads both. The selected tag's id is saved across recreation and restored in
 * doOnCreate.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

public class TabletBookmarkListActivity extends AppStudioFragmentActivity implements TabletTagsFragment.OnTagSelectedListener,
TabletItemBaseFragment.OnRefreshViewListener {
	
	protected TabletBookmarkListFragment mBookmarkListFragment;
	
	protected TabletBookmarkTagsFragment tagListFragment;
	
	protected UserTag currentUserTag;

	public static final String BUNDLE_KEY = "TabletBookmarkListActivity.currentTagId";
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);    
		setActivityTheme();
		setContentView(R.layout.tablet_bookmark_list_page);
		// Fragment lookup happens in doOnCreate, after setContentView, because both fragments are
		// found by id in that layout.
		doOnCreate(savedInstanceState);
	}
	
	/**
	 * Restores the tag from the bundle when present, reselects its row and fills the list; a fresh
	 * start passes row index -2 and lists the uncategorised bookmarks.
	 */
	public void doOnCreate(Bundle savedInstanceState)
	{
		mBookmarkListFragment = (TabletBookmarkListFragment)getSupportFragmentManager().findFragmentById(R.id.bookmark_list);
		tagListFragment = (TabletBookmarkTagsFragment)getSupportFragmentManager().findFragmentById(R.id.list); 
		if (savedInstanceState != null){
			currentUserTag = UserTag.getTagById(savedInstanceState.getLong(BUNDLE_KEY));
			tagListFragment.refreshView();
			tagListFragment.notifySelectedRowIndexChanged(currentUserTag);
		}else{
			tagListFragment.notifySelectedRowIndexChanged(-2);
		}
		mBookmarkListFragment.updateView(currentUserTag);
	}
	
	public void setActivityTheme()
	{
		setTheme(R.style.Theme_Light);
	}
	
	@Override
	public void notifyTagSelected(UserTag userTag) {
		currentUserTag = userTag;
		mBookmarkListFragment.updateView(userTag);
	}
	
	@Override
	public void notifyRefreshView(UserTag userTag) {
		currentUserTag = userTag;
		tagListFragment.refreshView();
		mBookmarkListFragment.refreshView(userTag);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a real tag is saved; the null no-category selection leaves the key absent, so
		// restore reads getLong's default of 0.
		if (currentUserTag != null){
			outState.putLong(BUNDLE_KEY, currentUserTag.getId());
		}
		super.onSaveInstanceState(outState);
	}
}
