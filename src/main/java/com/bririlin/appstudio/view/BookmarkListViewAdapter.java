package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

/**
 * The UI for a table view cell which displays individual clickable bookmars of a 
 * current page
 */

public class BookmarkListViewAdapter extends BookmarkManagerViewAdapter
{
	
	/**
	 * mCurrentTag is an inherited field, set after the superclass constructor runs.
	 */
	public BookmarkListViewAdapter(Context context, int textViewResourceId,
			List<UserBookmark> objects, UserTag currentTag) {
		super(context, textViewResourceId, objects);
		mCurrentTag =currentTag;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
    	// The cast requires the row layout's root to be a TabletBookmarkListView, both for
    	// recycled and new rows.
    	TabletBookmarkListView rowView = (TabletBookmarkListView) convertView;

		if (null == rowView) {
			// Get a new instance of the row layout view
			viewHolder = new ViewHolder();

			LayoutInflater inflater = null;
			
			inflater = LayoutInflater.from(getContext());
			
			rowView = (TabletBookmarkListView) inflater.inflate(R.layout.bookmark_list_item_row, parent, false);
			

			// Hold on to the checkbox so we don't need to look it up again
			viewHolder.bookmarkCheckBox = (CheckBox) rowView.findViewById(R.id.bookmark_item_checkbox);
			viewHolder.bookmarkText = (TextView) rowView.findViewById(R.id.bookmark_text);
			
			// Cache the view holder in the rowView
			rowView.setTag(viewHolder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView and the
			// CheckBox
			viewHolder = (ViewHolder) rowView.getTag();
		}
       
		UserBookmark bookmark = mBookmarkList.get(position);


		// Populate to a TextView
		viewHolder.bookmarkText.setText(bookmark.name);
		
		// Set the checkbox checked state based on the "selected" flag of
		// the bookmark
		viewHolder.bookmarkCheckBox.setOnCheckedChangeListener(null);
		// The listener is detached just before this, so restoring a recycled row's state does not
		// fire for the wrong bookmark.
		viewHolder.bookmarkCheckBox.setChecked(bookmark.isSelected);
		
		// Set the tag of the checkbox to be the position in the list view
		viewHolder.bookmarkCheckBox.setTag(position);

		// Set the checked change listener for the checkbox
		viewHolder.bookmarkCheckBox.setOnCheckedChangeListener(checkedChangeListener);

	
		// Rows are recycled, so the click target and issue identifier must be rebound on every
		// call.
		rowView.setBookmarkItemClickListener(bookmark);
		rowView.setCurrentIssueIdentifier(mCurrentIssueIdentifier);
		return rowView;
	}


	public class ViewHolder {
		CheckBox bookmarkCheckBox;
		TextView bookmarkText;
	}


}
