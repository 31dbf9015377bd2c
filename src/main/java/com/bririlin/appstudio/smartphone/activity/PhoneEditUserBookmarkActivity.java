/*
 * Shows an edit view for the user bookmark on one page. onCreate runs doOnCreate, which loads the
 * layout and the bookmark, then sets up the title bar. The bookmark is looked up by the page
 * identifier from the intent, that page's issue and the current orientation. When a bookmark is
 * found, its tags and name fill the view, and closing the view finishes the activity.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.view.CloseViewListener;
import com.bririlin.appstudio.view.TabletEditBookmarkView;

public class PhoneEditUserBookmarkActivity extends AppStudioActivity {

	/**
	 * The field initializer runs before onCreate, so the database is ready when setContentView
	 * queries it.
	 */
	protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreate(savedInstanceState);		
	}	
	
	/**
	 * The content view must be set first because setActionBar looks up header views inside that
	 * layout.
	 */
	public void doOnCreate(Bundle savedInstanceState) {
		setContentView();
		setActionBar();
	}

    public void setActionBar() {
        RelativeLayout header = (RelativeLayout)findViewById(R.id.header_layout);
        // API 11 and later use the window's action bar, so the in-layout header is hidden; older
        // versions show the header with the same title.
        if (Build.VERSION.SDK_INT >= 11) {
            header.setVisibility(View.GONE);
            customActionBar();
        } else {
            header.setVisibility(View.VISIBLE);
            TextView title = (TextView)findViewById(R.id.header_title);
            title.setText(R.string.edit_bookmark_text);
        }
    }

	/**
	 * The lint check is suppressed because getActionBar needs API 11 and is called only from the
	 * branch above; the result can still be null when the theme has no action bar.
	 */
	@SuppressLint("NewApi") public void customActionBar() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
            actionBar.setTitle(R.string.edit_bookmark_text);
        }
    }

	/**
	 * This is an overload with no arguments, not an override; it also loads the page and bookmark
	 * data.
	 */
	public void setContentView() {
		setContentView (R.layout.phone_edit_bookmark_page);

		String pageIdentifier = getIntent().getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID");
		Page page = Page.pageForIdentifier(db, pageIdentifier);
		TabletEditBookmarkView editBookmarkView = (TabletEditBookmarkView)findViewById(R.id.edit_bookmark_view);
		UserBookmark bookmark = UserBookmark.getBookmark(db, pageIdentifier, page.getIssue(), isLandscape());
		// When no bookmark matches, the view stays empty and gets no close listener.
		if (bookmark != null) {
			editBookmarkView.setSelectedTags(bookmark);
			editBookmarkView.setBookmarkEditText(bookmark.name);
			editBookmarkView.setCloseViewListener(new CloseViewListener() {
				@Override
				public void notifyViewClose() {
					finish();
				}
			});
		}
	}
}
