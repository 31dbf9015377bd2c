/*
 * Phone variant of the tag editor that, besides the inherited list setup, hooks its embedded
 * create-tag view. A newly created tag is appended to the inherited tag adapter, scrolled to and
 * checked. initializeView relies on mCreateTagView, which onFinishInflate finds, so it must be
 * called after inflation.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.view.TabletCreateTagView;
import com.bririlin.appstudio.view.TabletEditUserTagView;

import java.util.List;

public class PhoneUserItemEditTagView extends TabletEditUserTagView {
	private TabletCreateTagView mCreateTagView;

	public PhoneUserItemEditTagView(Context context) {
		super(context);
	}

	public PhoneUserItemEditTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneUserItemEditTagView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mCreateTagView = (TabletCreateTagView) findViewById(R.id.tag_created_view);
	}

	public void initializeView(List<UserTag> tagList, String tagProperty) {
		super.initializeView(tagList);

		mCreateTagView
				.setTagCreatedListener(new TabletCreateTagView.TagCreatedListener() {

					@Override
					public void notifyTagCreated(UserTag newTag) {
						tagListAdapter.add(newTag);
						// The adapter is refreshed before looking up the position so the new row
						// exists when scrolling; getPosition matches by equals.
						tagListAdapter.notifyDataSetChanged();
						int position = tagListAdapter.getPosition(newTag);
						tagListView.smoothScrollToPosition(position);
						tagListView.setItemChecked(position, true);
					}
				});

		// Passed to the create view so tags created there get this property.
		mCreateTagView.setTagProperty(tagProperty);
	}

}
