/*
 * Shows user bookmarks as rows with a name and a checkbox, and tracks which ones are ticked.
 * getView tags each checkbox with its row position. The shared checkedChangeListener uses that tag
 * to write the new state into the bookmark's isSelected flag and then calls the registered
 * OnBookmarkCheckedChangeListener, so that listener is expected before any checkbox changes.
 * getSelectedBookmarks and getSelectedBookmarkListSize read the flags back from the same list the
 * adapter was given.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;

import java.util.ArrayList;
import java.util.List;

public class PhoneUserBookmarkListAdapter extends ArrayAdapter<UserBookmark> {
    /**
     * Same list reference as the superclass holds, so flags written here are what the rows
     * display.
     */
    private List<UserBookmark> mBookmarks;
    private OnBookmarkCheckedChangeListener mCheckedChangeListener;

    public PhoneUserBookmarkListAdapter(Context context, int textViewResourceId, List<UserBookmark> objects) {
        super(context, textViewResourceId, objects);
        mBookmarks = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.phone_user_bookmark_list_row, parent, false);
            viewHolder.bookmarkCheckBox = (CheckBox) convertView.findViewById(R.id.bookmark_checkbox);
            viewHolder.bookmarkText = (TextView) convertView.findViewById(R.id.bookmark_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        UserBookmark bookmark = mBookmarks.get(position);
        viewHolder.bookmarkText.setText(bookmark.name);
        // The tag is set before setChecked because a recycled row's listener can fire during
        // setChecked; with the new position already tagged it only rewrites the current bookmark's
        // own flag.
        viewHolder.bookmarkCheckBox.setTag(position);
        viewHolder.bookmarkCheckBox.setChecked(bookmark.isSelected);
        viewHolder.bookmarkCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        return convertView;
    }

    protected CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Ignores buttons without an Integer position tag.
			if (button.getTag() != null && button.getTag() instanceof Integer) {
				int position = (Integer) button.getTag();
				UserBookmark bookmark = PhoneUserBookmarkListAdapter.this.mBookmarks .get(position);
				bookmark.isSelected = isChecked;
				// Also fires when setChecked changes state while a row is being bound.
				mCheckedChangeListener.notifyBookmarkCheckedChange();
			}
		}
	};

    public void setOnBookmarkCheckedChangeListener(OnBookmarkCheckedChangeListener checkedChangeListener) {
        mCheckedChangeListener = checkedChangeListener;
    }

    /**
     * Returns a fresh list in display order; empty when nothing is selected.
     */
    public List<UserBookmark> getSelectedBookmarks() {
    	List<UserBookmark> selectedBookmark = new ArrayList<UserBookmark>();

        for (UserBookmark userBookmark : mBookmarks) {
            if (userBookmark.isSelected) {
                selectedBookmark.add(userBookmark);
            }
        }
        return selectedBookmark;
    }

    /**
     * Recounts by rebuilding the selection on each call.
     */
    public int getSelectedBookmarkListSize() {
        return getSelectedBookmarks().size();
    }

    /**
     * Interface for bookmark row checked change listener
     */
    public interface OnBookmarkCheckedChangeListener {
        void notifyBookmarkCheckedChange();
    }

    public class ViewHolder {
        CheckBox bookmarkCheckBox;
        TextView bookmarkText;
    }
}
