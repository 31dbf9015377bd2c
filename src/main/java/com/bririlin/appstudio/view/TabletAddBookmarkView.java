/*
 * Lets the user name a bookmark for the current page and attach bookmark-scoped tags before saving
 * both to the app's writable database. After inflation it finds the title field and sets up the
 * base class's tag-creation view for the "bookmark" property. save checks the title, then writes
 * the bookmark and its tags and notifies the close and saved listeners.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

public class TabletAddBookmarkView extends BookmarkNoteBaseView {
	protected EditText bookmarkEditText;
	private BookmarkSavedListener savedListener;
	public TabletAddBookmarkView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletAddBookmarkView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

	}

	public TabletAddBookmarkView(final Context ctx) {
		super(ctx);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bookmarkEditText = (EditText) findViewById(R.id.add_bookmark);
		initializeView();
	}
	
	@Override
	public void initializeView() {
		super.initializeView();
		tagCreatedView.setTitleText(getContext().getResources().getString(R.string.tag_bookmark_uppercase));
		// Tags created from this form are stored under the "bookmark" property, matching the list
		// that initializeTagList loads.
		tagCreatedView.setTagProperty("bookmark");
	}

	@Override
	public void initializeTagList() {
      allTagList = UserTag.getAllBookmarkTags();
	}

	@Override
	public void save() {
		// Whitespace-only titles are rejected, but a valid title is stored untrimmed.
		if (bookmarkEditText.getText().toString().trim().length() == 0) {
			Toast.makeText(getContext(), R.string.empty_bookmark_title, Toast.LENGTH_SHORT).show();
		} else {
			// The close notice goes out before any database write.
			closeViewListener.notifyViewClose();
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			UserBookmark currentBookmark = UserBookmark.addBookmark(db, currentPage, bookmarkEditText.getText().toString());
			List<UserTag> selectedTags = this.getSelectedItems();
			// Each selected tag is linked one by one; an empty selection leaves the bookmark
			// untagged.
			for (UserTag userTag : selectedTags) {
				currentBookmark.addTag(db, userTag);
			}
			((Activity) getContext()).invalidateOptionsMenu();
			Toast.makeText(getContext(), R.string.added_to_bookmarks, Toast.LENGTH_SHORT).show();
			// The saved listener is optional.
			if (savedListener != null) {
				savedListener.notifyBookmarkSaved();
			}
		}
	}

	
  public void setBookmarkEditText(final String bookmarkText) {
	  bookmarkEditText.setText(bookmarkText);
	  // Puts the cursor after the last character so further typing appends.
	  bookmarkEditText.setSelection(bookmarkEditText.getText().toString().length());
  }
	
  public void setBookmarkSavedListener(final BookmarkSavedListener listener) {
	  this.savedListener = listener;
  }
  
  public interface BookmarkSavedListener {
	  void notifyBookmarkSaved();
  }

	
}
