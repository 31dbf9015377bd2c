/*
 * Edits one existing bookmark inside the inherited add-bookmark form. setSelectedTags stores the
 * bookmark, reads its current tags once into currentUserTagList and checks those rows in the list.
 * save later writes the edited name and applies the difference between that stored list and the
 * rows now checked. The delete icon removes the stored bookmark, so setSelectedTags has to run
 * before either action.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

public class TabletEditBookmarkView extends TabletAddBookmarkView {

    /**
     * Set only by setSelectedTags; save skips every database write while it is null.
     */
    private UserBookmark currentUserBookmark;
    private List<UserTag> currentUserTagList;

    public TabletEditBookmarkView(Context context) {
        super(context);
    }

    public TabletEditBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletEditBookmarkView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView deleteBookmarkImage = (ImageView) findViewById(R.id.delete_bookmark);
        // The delete icon is optional in the layout; without it no delete action is wired.
        if (deleteBookmarkImage != null) {
            deleteBookmarkImage.setOnClickListener(deleteBookmarkListener);
        }
    }
    
    protected View.OnClickListener deleteBookmarkListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View arg0) {

            // A failed delete is only printed; the view still closes and the removal toast still
            // shows.
            try {
        	currentUserBookmark.delete(AppStudioCore.getInstance().getWritableDatabase());
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
            closeViewListener.notifyViewClose();
            Toast.makeText(getContext(), R.string.removed_from_bookmarks, Toast.LENGTH_SHORT).show();
	}
    };
    
    @Override
    public void save() {
        // The view is closed before any write, and the edited toast shows even when nothing was
        // saved.
        closeViewListener.notifyViewClose();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (currentUserBookmark != null) {
            //Update user bookmark name
            currentUserBookmark.name = bookmarkEditText.getText().toString();            
            try {
                currentUserBookmark.save(db);
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
            // Tags are diffed against the list read in setSelectedTags, using UserTag equality:
            // stored {A, B} and checked {B, C} add C, then remove A.
            List<UserTag> selectedList = getSelectedItems();
            //Update user bookmark tags
            for (UserTag userTag : selectedList) {
                if (!currentUserTagList.contains(userTag)) {
                    currentUserBookmark.addTag(db, userTag);
                }
            }
            for (UserTag userTag : currentUserTagList) {
                if (!selectedList.contains(userTag)) {
                    currentUserBookmark.removeTag(db, userTag);
                }
            }
        }
        Toast.makeText(getContext(), R.string.bookmark_is_edited, Toast.LENGTH_SHORT).show();
    }

    public void setSelectedTags(UserBookmark userBookmark) {
        currentUserBookmark = userBookmark;
        currentUserTagList = currentUserBookmark.getUserTags(AppStudioCore.getInstance().getWritableDatabase());
        for (UserTag userTag : currentUserTagList) {
            // The position in allTagList is taken as the row position, so the same UserTag must be
            // found there by equality.
            int position = allTagList.indexOf(userTag);
            tagListView.setItemChecked(position, true);
        }
    }
}
