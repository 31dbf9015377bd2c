/*
 * Routes a tap on a bookmark according to its issue's install state and whether a page view
 * already has an issue open. An issue that is not installed leads to a download offer. With no
 * current issue the hosting activity finishes with an empty result, the bookmark page is stored as
 * the issue's last viewed page and the page view is started. With a current issue the page and
 * issue are returned as the activity result, after saving the last viewed page, unless
 * confirmation is enabled and the issues differ, in which case the user is asked first. The
 * context must be an Activity.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

public class BookmarkView extends RelativeLayout {
	public static final String TAG = "TabletBookmarkGridView";
	
	protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
	
	/**
	 * Null means no page view is open, so a tap starts a new one instead of returning a result.
	 */
	protected String mCurrentIssueIdentifier;
	
	public BookmarkView(Context context) {
		super(context);
	}
	
	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setCurrentIssueIdentifier(String currentIssueIdentifier){
		mCurrentIssueIdentifier = currentIssueIdentifier;
	}
	
	public void setBookmarkResultToPageView(String pageId, String issueIdentifier){
		Intent data = new Intent();
		// The result carries the page and issue identifiers under these two keys, and finishing
		// returns it to the caller.
		data.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageId);
		data.putExtra("page_view_activity_extra_issue", issueIdentifier);
		((Activity) getContext()).setResult(Activity.RESULT_OK, data);
		((Activity) getContext()).finish();
	}
	
	public void setBookmarkResultToIssueView(){
		Intent data = new Intent();
		((Activity) getContext()).setResult(Activity.RESULT_OK, data);
		((Activity) getContext()).finish();
	}
	
	public void openPageViewActivity(String issueIdentifier){
		AppStudioCore.getInstance().startPageViewActivity((Activity)getContext(), issueIdentifier);
	}
	
	public void showDownloadConfirmDialog(final Issue issue){
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.issue_grid_download)
			.setMessage(R.string.download_issue_confirm_message)
			.setPositiveButton(R.string.issue_grid_download, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only requests the install; the toast confirms the request, not completion.
					AppStudioCore.getInstance().requestInstall(issue.getIdentifier());
					Toast.makeText(getContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}
	
	public void showChangeIssueConfirmDialog(final String pageIdentifier, final String issueIdentifier){
		// Skips the dialog while the activity is finishing, so none is attached to a window being
		// torn down.
		if(!((Activity) getContext()).isFinishing()){
			new AlertDialog.Builder(getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.change_issue)
					.setMessage(R.string.change_issue_message)
					.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Unlike the direct branch, this path does not store the last viewed
							// page before returning.
							setBookmarkResultToPageView(pageIdentifier, issueIdentifier);
						}
					}).setNegativeButton(R.string.no_thanks, null).show();
		}
	}
	
	public void saveBookmarkAsLastViewedPageId(Issue issue, String bookmarkPageIdentifier){
		issue.setLastViewedPageId(bookmarkPageIdentifier);
		try{
			issue.save(db);
		}catch(DatabaseException e){
			Log.e(TAG, "saveBookmarkAsLastViewedPageId " + e);
		}
		
	}
	
	public void handleBookmarkItemClick(UserBookmark bookmark){
		Issue issue = bookmark.issue;
		try {
			// Loads the full issue record if it was lazily created, so its state and identifier
			// are current.
			issue.refreshIfLazy(db);
			// state 2: issue is installed
			if(issue.getIssueState() != Issue.STATE_INSTALLED){
				showDownloadConfirmDialog(issue);
			}else {
				if(mCurrentIssueIdentifier == null){
					// finish does not stop this method, so the page is still saved and the page
					// view started afterwards.
					setBookmarkResultToIssueView();
					saveBookmarkAsLastViewedPageId(issue, bookmark.pageIdentifier);
					openPageViewActivity(issue.getIdentifier());
				}else{
					// Asks only when the flag is on and the issues differ: with issue A open, a
					// bookmark in B prompts, while one in A opens directly.
					if(Constants.BOOKMARK_CONFIRM_CHANGE_ISSUE && !mCurrentIssueIdentifier.equals(issue.getIdentifier())){
						showChangeIssueConfirmDialog(bookmark.pageIdentifier, issue.getIdentifier());
					}else{
						saveBookmarkAsLastViewedPageId(issue, bookmark.pageIdentifier);
						setBookmarkResultToPageView(bookmark.pageIdentifier, issue.getIdentifier());
					}
				}
			}
		} catch (DatabaseException e) {
			Log.e(TAG, "image view click error " + e);
		}
	}
}
