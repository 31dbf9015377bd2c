/*
 * Tablet list row for a bookmark; the whole row opens the given bookmark through the base class's
 * click handling.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bririlin.appstudio.db.UserBookmark;

public class TabletBookmarkListView extends BookmarkView {
	
	public TabletBookmarkListView(Context context) {
		super(context);
	}

	public TabletBookmarkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletBookmarkListView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBookmarkItemClickListener(final UserBookmark bookmark) {
		// Replaces any earlier listener, so rebinding a recycled row to a new bookmark is enough
		// to retarget it.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBookmarkItemClick(bookmark);
		}});
	}
	
}
