/*
 * Adapts a list of bookmark items to phone_bookmark_row rows, showing each item's label. Rows are
 * recycled through a ViewHolder stored in each row's tag, so the name and checkbox lookups happen
 * only when a row is first inflated.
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

import com.bririlin.appstudio.activities.BookmarkItemInterface;
import com.bririlin.appstudio.core.R;

import java.util.List;

public class PhoneBookmarkAdapter extends ArrayAdapter<BookmarkItemInterface> {

	/**
	 * The same list passed to the superclass; getView reads items from it by position.
	 */
	private List<BookmarkItemInterface> bookmarkItemList;
	
	/**
	 * Copies a checkbox's state onto the bookmark item kept in that checkbox's tag.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			BookmarkItemInterface item = (BookmarkItemInterface) buttonView.getTag();
			item.setSelected(isChecked);
		}
	};
	
	private class ViewHolder {
		TextView textView;
		CheckBox checkBox;
	}

	public PhoneBookmarkAdapter(Context context, int textViewResourceId, List<BookmarkItemInterface> objects) {
		super(context, textViewResourceId, objects);
		bookmarkItemList = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		
		if(convertView == null) {
			//inflate a new view and setup the view holder
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// attachToRoot is false because the list view adds the row itself.
			convertView = inflater.inflate(R.layout.phone_bookmark_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView.findViewById(R.id.bookmark_name);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.bookmark_checkbox);

			convertView.setTag(viewHolder);
			
		} else {
			//view already defined, retrieve view holder
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The label is set on every call because a recycled row still shows the text of the item
		// it held before.
		BookmarkItemInterface item = bookmarkItemList.get(position);
		viewHolder.textView.setText(item.getLabel());
		
		return convertView;
	}
}
