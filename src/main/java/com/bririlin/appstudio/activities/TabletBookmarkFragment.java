/*
 * Grid of the bookmarks under one tag, or of untagged bookmarks when the tag is null, with an
 * empty-state message that names the category. updateView reloads from the database and swaps in a
 * new adapter, and refreshView adds the base class's empty check before reloading.
 */
package com.bririlin.appstudio.activities;

import android.widget.ArrayAdapter;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.view.TabletBookmarkGridViewAdapter;

import java.util.List;

public class TabletBookmarkFragment extends TabletItemBaseFragment {

	private TabletBookmarkGridViewAdapter bookmarkAdapter;

	@Override
	protected ArrayAdapter getAdapter() {
		return bookmarkAdapter;
	}

	@Override
	protected void setEmptyTextView(UserTag tag) {
		String categoryName = null;
		if (tag == null){
			categoryName = getString(R.string.no_category_text);
		}else{
			categoryName = tag.name;
		}
		emptyTextView.setText(String.format(getString(R.string.empty_bookmark_message),
				categoryName));
	}

    @Override
	public void refreshView(UserTag userTag) {
		super.refreshView(userTag);
		// Only a non-null tag is reloaded; a null tag just closes the current adapter's action
		// mode.
		if(userTag != null){
		    updateView(userTag);
		}else if (bookmarkAdapter != null){
			bookmarkAdapter.closeActionMode();
		}
	}

	/**
	 * Gives 3 columns in landscape and 2 in portrait.
	 */
	public int getNumColumns() {
		int numColumn = 3;
		if (isPortrait()) {
			numColumn = 2;
		}
		return numColumn;
	}

	public void updateView(UserTag userTag) {
		// Closes the old adapter's action mode before that adapter is replaced or hidden.
		if (bookmarkAdapter != null) {
			bookmarkAdapter.closeActionMode();
		}
		mainGridView.setNumColumns(getNumColumns());
		List<UserBookmark> currentUserBookmarks = null;
		if (userTag == null){
			currentUserBookmarks = UserBookmark.getNoCategoryBookmark(db);
		}else{
			currentUserBookmarks = userTag.getCurrentBookmarks(db);
		}
		// An empty list hides the grid but keeps the previous adapter attached, since the adapter
		// is replaced only for a non-empty list.
		this.showEmptyView(currentUserBookmarks.size() <= 0, userTag);

		if (currentUserBookmarks.size() > 0) {
			bookmarkAdapter = new TabletBookmarkGridViewAdapter(
					getActivity(),
					R.layout.tablet_bookmark_item,
					currentUserBookmarks,
					userTag, 
					isPortrait());
			bookmarkAdapter.setRefreshViewListener(refreshViewListener);
			bookmarkAdapter.setMainView(mainGridView);
			// The issue id comes from the hosting activity's intent; getStringExtra yields null if
			// the intent lacks it.
			bookmarkAdapter.setCurrentIssueIdentifier(getActivity().getIntent()
					.getStringExtra("page_view_activity_extra_issue"));
			mainGridView.setAdapter(bookmarkAdapter);
		}
	}
}
