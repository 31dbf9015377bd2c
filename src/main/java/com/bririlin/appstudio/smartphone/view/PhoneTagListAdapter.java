/*
 * Builds one row per user tag and reuses recycled rows through a holder kept in the row's view
 * tag. Each bind shows the tag name and a count read from the app database at that moment. Rows
 * whose count is zero show only the title.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

/**
 * Rows of the phone's tag lists: each user tag with the number of bookmarks
 * or notes filed under it. The row layout holds the TextViews tag_title and
 * tag_number.
 */
public class PhoneTagListAdapter extends ArrayAdapter<UserTag> {

	/**
	 * Layout inflated for each new row; the constructor also passes it on to the superclass.
	 */
	private int resourceId;

	public PhoneTagListAdapter(Context context, int textViewResourceId, List<UserTag> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder, so findViewById runs only once per inflated
		// row.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
			holder = new ViewHolder();
			holder.tagTitle = (TextView) convertView.findViewById(R.id.tag_title);
			holder.tagNumber = (TextView) convertView.findViewById(R.id.tag_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserTag tag = getItem(position);
		holder.tagTitle.setText(tag.name);

		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		// Note tags count notes and every other property counts bookmarks; the query runs on each
		// bind, on the calling thread.
		int number = UserTag.NOTE_TAG.equals(tag.property) ? tag.getNoteNumberUnderSameTag(db)
				: tag.getBookmarkNumberUnderSameTag(db);
		// VISIBLE must be set again here because a recycled row may have been hidden by an earlier
		// zero count.
		if (number > 0) {
			holder.tagNumber.setText(String.valueOf(number));
			holder.tagNumber.setVisibility(View.VISIBLE);
		} else {
			holder.tagNumber.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tagTitle;
		TextView tagNumber;
	}
}
