/*
 * Shows bookmarks in a list instead of the base class's grid. It inflates its own layout with a
 * ListView and overrides the empty-state and refresh methods to toggle that list, because the base
 * grid is never inflated here. updateView(UserTag) loads the bookmarks for a tag or the untagged
 * ones, passes a non-empty result to updateView(List) to build a new adapter, and then sets the
 * empty state.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.view.BookmarkListViewAdapter;

import java.util.List;

public class TabletBookmarkListFragment extends TabletItemBaseFragment {

	protected BookmarkListViewAdapter bookmarkAdapter;
	protected ListView mBookmarkListView;
	
	/**
	 * Does not call the base onCreateView, so mainGridView is never assigned; each view toggle in
	 * this class uses mBookmarkListView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.bookmark_list_page, container, false);
		mBookmarkListView = (ListView)contentView.findViewById(R.id.bookmark_list);
		emptyTextView = (TextView)contentView.findViewById(R.id.empty_text);
		return contentView;
	}
	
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
	public void showEmptyView(boolean isShow, UserTag userTag){
		if (isShow){
			emptyTextView.setVisibility(View.VISIBLE);
			mBookmarkListView.setVisibility(View.GONE);
		}else{
			emptyTextView.setVisibility(View.GONE);
			mBookmarkListView.setVisibility(View.VISIBLE);
		}
		setEmptyTextView(userTag);
	}

    /**
     * Hides the list when the current adapter has no rows, then reloads for a non-null tag; for a
     * null tag it only closes the action mode and leaves the rows as they are.
     */
    @Override
	public void refreshView(UserTag userTag) {
    	if (getAdapter().isEmpty()){
			emptyTextView.setVisibility(View.VISIBLE);
			mBookmarkListView.setVisibility(View.GONE);
		}
		if(userTag != null){
		    updateView(userTag);
		}else if (bookmarkAdapter != null){
			bookmarkAdapter.closeActionMode();
		}
	}

	/**
	 * Overload that shows the given text instead of the formatted category message.
	 */
	public void showEmptyView(boolean isShow, String text) {
		if (isShow) {
			emptyTextView.setVisibility(View.VISIBLE);
			mBookmarkListView.setVisibility(View.GONE);
		} else {
			emptyTextView.setVisibility(View.GONE);
			mBookmarkListView.setVisibility(View.VISIBLE);
		}
		emptyTextView.setText(text);
	}

	public void updateView(UserTag userTag) {
		List<UserBookmark> currentUserBookmarks = null;
		if (userTag == null) {
			currentUserBookmarks = UserBookmark.getNoCategoryBookmark(db);
		} else {
			currentUserBookmarks = userTag.getCurrentBookmarks(db);
		}

		// An empty result keeps the old adapter and only closes its action mode; showEmptyView
		// below then hides the list.
		if (currentUserBookmarks.size() > 0) {
			updateView(currentUserBookmarks);
		}else if (bookmarkAdapter != null){
			bookmarkAdapter.closeActionMode();
		}

		// Runs after any adapter swap so the message and visibility match the new count: 0
		// bookmarks show the message, 3 show the list.
		this.showEmptyView(currentUserBookmarks.size() == 0, userTag);
	}

	/**
	 * Always closes the old adapter's action mode, but builds and attaches a new adapter only for
	 * a non-empty list; the adapter is given a null tag here.
	 */
	public void updateView(List<UserBookmark> currentUserBookmarks) {
		if (bookmarkAdapter != null) {
			bookmarkAdapter.closeActionMode();
		}
		if (currentUserBookmarks.size() > 0) {
			bookmarkAdapter =
            new BookmarkListViewAdapter(
		            getActivity(),
                    R.layout.bookmark_list_item_row,
                    currentUserBookmarks,
                    null);
			bookmarkAdapter.setRefreshViewListener(refreshViewListener);
			bookmarkAdapter.setMainView(mBookmarkListView);
			// getStringExtra returns null when the hosting intent lacks this extra.
			String currentIssueIdentifier = getActivity().getIntent().
					getStringExtra("page_view_activity_extra_issue");
			bookmarkAdapter.setCurrentIssueIdentifier(currentIssueIdentifier);
			mBookmarkListView.setAdapter(bookmarkAdapter);
		}
	}
}
