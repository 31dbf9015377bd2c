/*
 * Backs a list of bookmarks whose checkboxes drive a contextual action mode with edit-tags and
 * delete actions. The checkbox listener reads the row position from the button's tag, sets the
 * bookmark's isSelected flag and mirrors it in selectedBookmarkList, starting the action mode on
 * the first check and retitling it with the count afterwards. The menu opens either a tag-edit
 * popup anchored on mainView or a delete confirmation, and both need at least one selection.
 * Ending the action mode clears every flag and the selection list, so refreshViewListener and
 * mainView must be set before any action runs.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.TabletItemBaseFragment;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookmarkManagerViewAdapter extends ArrayAdapter<UserBookmark> {
	/**
	 * Same list instance handed to the ArrayAdapter, so removing from it through the iterator also
	 * changes what the adapter shows.
	 */
	protected List<UserBookmark> mBookmarkList;
	protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
	/**
	 * Non-null only between startActionMode and onDestroyActionMode; a check either starts a new
	 * mode or only retitles this one.
	 */
	protected ActionMode mActionMode;
	protected TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;
	/**
	 * Tag passed to the refresh listener once tag editing finishes.
	 */
	protected UserTag mCurrentTag;
	protected String mCurrentIssueIdentifier;
	
	protected View mainView;
	
	/**
	 * Bookmarks checked during the current action mode, kept in step with each item's isSelected
	 * flag and emptied when the mode ends.
	 */
	private List<UserBookmark> selectedBookmarkList = new ArrayList<UserBookmark>();
	
	public BookmarkManagerViewAdapter(Context context, int textViewResourceId,
            List<UserBookmark> objects) {
        super(context, textViewResourceId, objects);
        mBookmarkList = objects;
    }
	
	public void setRefreshViewListener(TabletItemBaseFragment.OnRefreshViewListener listener){
		refreshViewListener = listener;
	}

	public void setMainView(View view){
		mainView = view;
	}
	
	public void setCurrentIssueIdentifier(String currentIssueIdentifier){
		mCurrentIssueIdentifier = currentIssueIdentifier;
	}
	
	public void closeActionMode(){
		if(mActionMode != null){
			// Finishing runs onDestroyActionMode, which resets all selections.
			mActionMode.finish();
		}
	}
	
	public void showDeleteConfirmDialog(){
		// With nothing checked, only a warning toast is shown.
		if(selectedBookmarkList.size() == 0){
			Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
			return;
		}
		
		new AlertDialog.Builder(getContext())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.remove_bookmark_text)
			.setMessage(R.string.remove_bookmark_confirm_text)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteSelectedBookmark();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			}).show();
	}
	
	/**
	 * Deletion follows each item's isSelected flag rather than selectedBookmarkList, removing it
	 * from the adapter list and its database row keyed by page identifier and issue;
	 * Iterator.remove keeps the loop valid while the list shrinks.
	 */
	public void deleteSelectedBookmark(){
		Iterator<UserBookmark> iterator = mBookmarkList.iterator();
		while(iterator.hasNext()){
			UserBookmark item = iterator.next();
			if(item.isSelected){
				iterator.remove();
				UserBookmark.removeBookmark(db, item.pageIdentifier, item.issue);
			}
		}
		notifyDataSetChanged();
		// A null tag is passed here, while the edit path passes mCurrentTag.
		refreshViewListener.notifyRefreshView(null);
		
		// Closing the mode last clears selectedBookmarkList, which still holds the deleted items
		// until this point.
		closeActionMode();
	}
	
	public void showEditDialog(){
		if(selectedBookmarkList.size() == 0){
			Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
			return;
		}
		
		TabletEditUserTagView popupView = 
    			(TabletEditUserTagView)LayoutInflater.from(getContext()).inflate(R.layout.tablet_edit_tag_view, null);
		popupView.initializeView(UserTag.getAllBookmarkTags());
		
		popupView.setSelectedBookmarkList(selectedBookmarkList);
		
		// 350 by 500 dp and focusable, so it takes key and touch input while open.
		final PopupWindow popupWindow = 
				new PopupWindow(popupView, 
						AppStudioCore.getInstance().convertDipToPixels(350), 
						AppStudioCore.getInstance().convertDipToPixels(500), true);
		// A background drawable is needed for touches outside the popup to dismiss it together
		// with setOutsideTouchable.
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
		popupWindow.setOutsideTouchable(true);
		// With Gravity.RIGHT the x offset counts from the right edge, so the popup sits 65 dp in
		// from the right and 80 dp down from the top of mainView's window.
		popupWindow.showAtLocation(mainView, Gravity.TOP|Gravity.RIGHT, AppStudioCore.getInstance().convertDipToPixels(65), AppStudioCore.getInstance().convertDipToPixels(80));
		
		popupView.setCloseViewListener(new CloseViewListener(){
			@Override
			public void notifyViewClose() {
				popupWindow.dismiss();
			}
		});
    	
		popupView.setOnFinishEditTagListener(new TabletEditUserTagView.OnFinishEditTagListener(){
			@Override
			public void notifyEditTagFinished() {
				// After tags are saved the view is refreshed for the current tag, then the mode is
				// ended, which clears selections.
				refreshViewListener.notifyRefreshView(mCurrentTag);
				
				closeActionMode();
			}
		});
	}

	public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The row position must be stored as an Integer tag on the checkbox; any other tag is
			// ignored.
			Object tagObj = buttonView.getTag();
			if(tagObj != null && tagObj instanceof Integer){
				int position = (Integer)tagObj;
				UserBookmark item = mBookmarkList.get(position);
				
				if(isChecked){
					item.isSelected = true;
					selectedBookmarkList.add(item);
					
					if(mActionMode != null){
						mActionMode.setTitle(selectedBookmarkList.size() + " " + getContext().getString(R.string.selected));
					}else{
						// The first check starts the mode, whose title is then set by
						// onPrepareActionMode; checking one box shows "1 selected".
						mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
					}
				}else{
					item.isSelected = false;
					// Unchecking the last item leaves the mode open as "0 selected", and edit or
					// delete then only show the warning toast.
					selectedBookmarkList.remove(item);
					
					if(mActionMode != null){
						mActionMode.setTitle(selectedBookmarkList.size() + " " + getContext().getString(R.string.selected));
					}
				}
			}
		}
	};
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
	    // Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.tablet_bookmark_menu, menu);
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	// Title is set here because the first check starts the mode instead of retitling it.
	    	mode.setTitle(selectedBookmarkList.size() + " " + getContext().getString(R.string.selected));
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        int itemId = item.getItemId();
	        if (itemId == R.id.menu_bookmark_edit) {
	            showEditDialog();
	        } else if (itemId == R.id.menu_bookmark_delete) {
	            showDeleteConfirmDialog();
	        }
	        // Reports the click as handled for both known ids and any other item.
	        return true;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Flags are reset on every item so rows redrawn by notifyDataSetChanged appear
	    	// unchecked.
	    	for(UserBookmark item : mBookmarkList){
	    		item.isSelected = false;
	    	}
	    	selectedBookmarkList.clear();
	    	notifyDataSetChanged();
	        // Cleared so the next check starts a fresh mode.
	        mActionMode = null;
	    }
	};
}
