package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

/**
 * Grid adapter for bookmarks. Every row inflated from resourceId must have a
 * TabletBookmarkGridView root containing the child ids looked up below.
 */
public class TabletBookmarkGridViewAdapter extends BookmarkManagerViewAdapter {

	public static final String TAG = "TabletBookmarkGridViewAdapter";
	private int resourceId;
	private boolean mIsPortrait;

	public TabletBookmarkGridViewAdapter(Context context, final int textViewResourceId, List<UserBookmark> tags, UserTag currentSelectedTag, final boolean isPortrait) {
		super(context, textViewResourceId, tags);
		resourceId = textViewResourceId;
		mCurrentTag = currentSelectedTag;
		mIsPortrait = isPortrait;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		TabletBookmarkGridView bookmarkView = (TabletBookmarkGridView) convertView;
		ViewHolder holder;
		UserBookmark userBookmark;
		// When view is not null, we can reuse it directly, there is no need to re-inflate it.
		// We only inflate a new View when the view supplied by ListView is null.
		if (bookmarkView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// The cast requires the row layout's root to be a TabletBookmarkGridView.
			bookmarkView = (TabletBookmarkGridView) inflater.inflate(resourceId, parent, false);
			holder.bookmarkCheckBox = (CheckBox) bookmarkView.findViewById(R.id.bookmark_item_checkbox);
			holder.bookmarkImage = (ImageView) bookmarkView.findViewById(R.id.bookmark_image);
			holder.issueTitle = (TextView) bookmarkView.findViewById(R.id.issue_title);
			holder.bookmarkName = (TextView) bookmarkView.findViewById(R.id.bookmark_name);
			holder.tagText = (TextView) bookmarkView.findViewById(R.id.tag_text);
			holder.tagMoreImage = (ImageView) bookmarkView.findViewById(R.id.tag_more);
			holder.tagMoreText = (TextView) bookmarkView.findViewById(R.id.also_tag);
			holder.moreTagView = (TabletMoreTagView) bookmarkView.findViewById(R.id.tag_more_container);
			bookmarkView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView and the ImageView.
			holder = (ViewHolder) bookmarkView.getTag();
		}

		userBookmark = mBookmarkList.get(position);
		bookmarkView.initializeView(userBookmark, holder, mIsPortrait, mCurrentTag);
		bookmarkView.setCurrentIssueIdentifier(mCurrentIssueIdentifier);
		// This overwrites the checkbox tag that initializeView set to the bookmark.
		// checkedChangeListener therefore receives the position, so this must run after binding.
		holder.bookmarkCheckBox.setTag(position);
		holder.bookmarkCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		return bookmarkView;
	}

	public class ViewHolder {
		CheckBox bookmarkCheckBox;
		ImageView bookmarkImage;
		TextView issueTitle;
		TextView bookmarkName;
		TextView tagText;
		ImageView tagMoreImage;
		TextView tagMoreText;
		TabletMoreTagView moreTagView;
	}

}
