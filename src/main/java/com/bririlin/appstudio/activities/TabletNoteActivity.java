/*
 * Tablet notes screen with a tag list fragment from the layout and a notes fragment placed in a
 * container by fragment transactions. The selected tag is shared: selecting one updates the notes
 * fragment in place while it holds the container, or else swaps in a new one for that tag. A
 * refresh reloads the tag list and, when visible, the notes. Other fragments can take the
 * container through notifySwitchFragment, and the tag id is saved across recreation.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

public class TabletNoteActivity extends AppStudioFragmentActivity implements TabletTagsFragment.OnTagSelectedListener,
TabletItemBaseFragment.OnRefreshViewListener, TabletItemBaseFragment.OnSwitchFragmentListener{
	
	protected TabletNotesFragment notesFragment;
	
	protected TabletNoteTagsFragment tagsFragment;
	
	protected UserTag currentSelectedTag;

	public static final String BUNDLE_KEY = "TabletNoteActivity.currentTagId";

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);    

		doOnCreate(savedInstanceState);
	}
	
	public void setActivityTheme()
	{
		setTheme(R.style.Theme_Light);
	}
		
	/**
	 * Theme and layout are set here before the tag fragment is looked up, since that fragment
	 * comes from the layout.
	 */
	public void doOnCreate(Bundle savedInstanceState)
    {
		setActivityTheme();
		setContentView(R.layout.tablet_note_page);
		tagsFragment = (TabletNoteTagsFragment)getSupportFragmentManager().findFragmentById(R.id.list);
		// Restore reselects the saved tag, and with no saved key getLong gives 0; a fresh start
		// passes row index -2 and leaves the tag null.
		if (savedInstanceState != null){
			currentSelectedTag = UserTag.getTagById(savedInstanceState.getLong(BUNDLE_KEY));
			tagsFragment.refreshView();
			tagsFragment.notifySelectedRowIndexChanged(currentSelectedTag);
		}else{
			tagsFragment.notifySelectedRowIndexChanged(-2);
		}
		// Creates a new notes fragment for the current tag and swaps it into the container.
		notesFragment = TabletNotesFragment.newInstance(currentSelectedTag);
		switchToNotesFragment();
    }
	
	@Override
	public void notifyRefreshView(UserTag userTag) {
		currentSelectedTag = userTag;
		tagsFragment.refreshView();
		// The notes fragment may be null or displaced by another fragment, so it is refreshed only
		// when visible.
		if(notesFragment != null && notesFragment.isVisible())
	           notesFragment.refreshView(userTag);
	}

    @Override
	public void notifyTagSelected(UserTag userTag) {
		currentSelectedTag = userTag;
		// Compares by identity with the fragment now in the container; if another fragment has
		// taken the slot, a new notes fragment is built instead.
		if(getSupportFragmentManager().findFragmentById(R.id.note_container) == notesFragment )
		{
            notesFragment.updateView(userTag);
		}
		else{
			notesFragment = TabletNotesFragment.newInstance(currentSelectedTag);
			switchToNotesFragment();
		}
	}
	
	public void switchToNotesFragment(){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.note_container, notesFragment);
		transaction.commit();
	}

	@Override
	public void notifySwitchFragment(AppStudioV4Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (fragment != null){
			transaction.replace(R.id.note_container, fragment);
			transaction.commit();
		}else{
			notesFragment = TabletNotesFragment.newInstance(currentSelectedTag);
			transaction.replace(R.id.note_container, notesFragment);
			transaction.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the id only for a non-null tag.
		if (currentSelectedTag != null){
			outState.putLong(BUNDLE_KEY, currentSelectedTag.getId());
		}
		super.onSaveInstanceState(outState);
	}

}
