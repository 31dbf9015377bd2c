/*
 * Lists the user's bookmarks for one tag, or the untagged ones when no tag id is passed, and lets
 * the user open a bookmark or select several to delete or retag. Check changes reported by the
 * adapter drive a bottom action bar and a title showing the number of selected bookmarks. Exits
 * through back or item clicks use setActivityResult, which returns a finish flag plus issue and
 * page identifiers and finishes. PhoneNoteTagListActivity reads those same keys. One database
 * handle, taken in the constructor, serves the queries and deletions.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.smartphone.view.PhoneUserBookmarkListAdapter;
import com.bririlin.appstudio.smartphone.view.PhoneUserItemEditTagView;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.UserBookmarkHelper;
import com.bririlin.appstudio.view.CloseViewListener;
import com.bririlin.appstudio.view.TabletEditUserTagView;

import java.util.List;

public class PhoneUserBookmarkListActivity extends PhoneActionBarBaseActivity {

    /**
     * Fetched in the constructor, before onCreate, and shared by bookmark queries, issue refresh
     * and bookmark removal.
     */
    protected SQLiteDatabase db;
    protected ListView mBookmarkListView;
    protected PhoneUserBookmarkListAdapter mBookmarkAdapter;
    protected RelativeLayout mBottomActionBar;

    protected PhoneUserItemEditTagView mEditBookmarkTagView;
    /**
     * Null stands for the no-category list; the title, the query and the empty message all branch
     * on it.
     */
    protected UserTag mUserTag;
    protected String mCurrentIssueIdentifier;
    protected String mTitleText;
    /**
     * Its value is a decimal tag id string, read with Long.parseLong, which throws on non-numeric
     * text.
     */
    public static final String EXTRA_KEY_TAG_ID = "PhoneUserBookmarkListActivity.tagId";

    public PhoneUserBookmarkListActivity() {
        super();
        db = AppStudioCore.getInstance().getReadableDatabase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_user_bookmark_list_page);
        initializeView();
    }

    @Override
    public void onBackPressed() {
        // The caller receives flag "false" with null identifiers, so it stays open.
        setActivityResult(false, null, null);
        super.onBackPressed();
    }

    public void initializeView() {
        String tagId = getIntent().getStringExtra(PhoneUserBookmarkListActivity.EXTRA_KEY_TAG_ID);
        // Null means no issue is open, which changes what a bookmark click does in
        // handleBookmarkItemClick.
        mCurrentIssueIdentifier = getIntent().getStringExtra("page_view_activity_extra_issue");

        if (tagId != null) { // null is for no-category tag
            mUserTag = UserTag.getTagById(Long.parseLong(tagId));
        }

        // The title depends on mUserTag, so it is set only after the tag lookup above.
        setUpTitle();

        mBookmarkListView = (ListView) findViewById(R.id.user_bookmark_list_view);
        mBottomActionBar = (RelativeLayout) findViewById(R.id.bottom_action_bar);
        mEditBookmarkTagView = (PhoneUserItemEditTagView) findViewById(R.id.edit_bookmark_tag);

        // Needs mBookmarkListView and mBottomActionBar found first, since the list and its
        // listeners use them.
        refreshBookmarkListView();
    }

    public void setUpTitle(){
        mTitleText = this.getString(R.string.no_category_text);
        if (mUserTag != null) {
            mTitleText = mUserTag.name;
        }
        setActionBar(mTitleText);
    }

    public void refreshBookmarkListView() {
        // A fresh adapter is created on each refresh, so any previous selection is dropped along
        // with the old one.
        mBookmarkAdapter = new PhoneUserBookmarkListAdapter(this, R.layout.phone_user_bookmark_list_row, getUserBookmarks(mUserTag));
        mBookmarkListView.setAdapter(mBookmarkAdapter);
        showEmptyMessage(mBookmarkAdapter.getCount() == 0, getEmptyText(mUserTag));
        mBookmarkAdapter.setOnBookmarkCheckedChangeListener(new PhoneUserBookmarkListAdapter.OnBookmarkCheckedChangeListener() {
            public void notifyBookmarkCheckedChange() {
                handleBookmarkCheckedChange();
            }
        });

        mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleBookmarkItemClick((UserBookmark) parent.getItemAtPosition(position));
            }
        });
    }

    public List<UserBookmark> getUserBookmarks(UserTag userTag) {
        List<UserBookmark> bookmarkList;
        if (userTag != null) {
            bookmarkList = userTag.getCurrentBookmarks(db);
        } else {
            bookmarkList = UserBookmark.getNoCategoryBookmark(db);
        }
        return bookmarkList;
    }

    public void handleBookmarkItemClick(UserBookmark userBookmark) {
        Issue bookmarkIssue = userBookmark.issue;
        try {
            // Issue fields are loaded before the state check; a DatabaseException lands in the
            // catch below, which only logs, so the click then does nothing.
            bookmarkIssue.refreshIfLazy(db);
            // Four cases in order: an issue that is not installed prompts a download; with no open
            // issue the page view is opened and the caller finishes; a different issue asks for
            // confirmation when BOOKMARK_CONFIRM_CHANGE_ISSUE is on; otherwise the identifiers are
            // returned.
            if (bookmarkIssue.getIssueState() != Issue.STATE_INSTALLED) {
                // Prompt user for download confirm
                UserBookmarkHelper.showDownloadConfirmDialog(this, bookmarkIssue);
            } else if (mCurrentIssueIdentifier == null) {
                // Open PageViewActivity
                UserBookmarkHelper.saveBookmarkAsLastViewedPageId(bookmarkIssue, userBookmark.pageIdentifier);
                UserBookmarkHelper.openPageViewActivity(this, bookmarkIssue.getIdentifier());
                // The identifiers stay null here because the page view was already opened
                // directly.
                setActivityResult(true, null, null);
            } else if (Constants.BOOKMARK_CONFIRM_CHANGE_ISSUE && !mCurrentIssueIdentifier.equals(bookmarkIssue.getIdentifier())) {
                // Show Change Issue confirmation dialog
                showChangeIssueConfirmDialog(userBookmark.pageIdentifier, bookmarkIssue.getIdentifier());
            } else {
                // Navigate page
                UserBookmarkHelper.saveBookmarkAsLastViewedPageId(bookmarkIssue, userBookmark.pageIdentifier);
                setActivityResult(true, bookmarkIssue.getIdentifier(), userBookmark.pageIdentifier);
            }
        } catch (DatabaseException e) {
            Log.w("PhoneUserBookmarkListActivity", "handleBookmarkItemClick " + e);
        }
    }

    public void handleBookmarkCheckedChange() {
        // Called even when the count has dropped to zero; the bar is already visible then, so this
        // does nothing and the fade out below follows.
        showBottomActionBar();
        int bookmarkSize = mBookmarkAdapter.getSelectedBookmarkListSize();
        // Built before the zero check but used only when at least one is selected; with 3 selected
        // the plural form for 3 becomes the title.
        String bookmarkSelected = getResources().getQuantityString(R.plurals.numberOfBookmarksSelected, bookmarkSize, bookmarkSize);
        if (bookmarkSize == 0) {
            dismissBottomActionBar();
        } else {
            updateTitle(bookmarkSelected);
        }
    }

    public void showChangeIssueConfirmDialog(final String pageIdentifier, final String issueIdentifier) {
        // The helper can return null, in which case no dialog appears and the click has no effect;
        // only the positive button is added here.
        AlertDialog.Builder alterBuilder = UserBookmarkHelper.getChangeIssueConfirmDialog(this);
        if (alterBuilder != null) {
            alterBuilder.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setActivityResult(true, issueIdentifier, pageIdentifier);
                }
            });

            alterBuilder.show();
        }
    }

    public void updateTitle(String title){
        if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
            getActionBar().setTitle(title);
        }
        if(mHeaderText != null){
            mHeaderText.setText(title);
        }
    }

    public void showEmptyMessage(boolean bShow, String msg) {
        TextView emptyText = ((TextView) findViewById(R.id.empty_text));
        if (bShow) {
            emptyText.setVisibility(View.VISIBLE);
            mBookmarkListView.setVisibility(View.GONE);
            emptyText.setText(msg);
        } else {
            emptyText.setVisibility(View.GONE);
            mBookmarkListView.setVisibility(View.VISIBLE);
        }
    }

    public String getEmptyText(UserTag userTag) {
        // A null tag shows the no-category text in the message, so both list kinds get a readable
        // empty message.
        String tagName = (userTag == null) ? getString(R.string.no_category_text) : userTag.name;
        return String.format(getString(R.string.empty_bookmark_message), tagName);
    }

    public void dismissBottomActionBar() {
        mBottomActionBar.startAnimation(AnimationUtils.loadAnimation(PhoneUserBookmarkListActivity.this,
                R.anim.fade_out));
        mBottomActionBar.setVisibility(View.GONE);
        // Drops the bottom padding that showBottomActionBar reserved.
        mBookmarkListView.setPadding(0, 0, 0, 0);
        updateTitle(mTitleText);
    }

    public void showBottomActionBar() {
        // The visibility check keeps repeated check changes from replaying the fade-in and
        // resetting the padding.
        if (mBottomActionBar.getVisibility() != View.VISIBLE) {
            mBottomActionBar.startAnimation(AnimationUtils.loadAnimation(PhoneUserBookmarkListActivity.this,
                    R.anim.fade_in));
            mBottomActionBar.setVisibility(View.VISIBLE);
            // 50 dp of bottom padding keeps the last rows from being hidden behind the bar.
            mBookmarkListView.setPadding(0, 0, 0, AppStudioCore.getInstance().convertDipToPixels(50));
        }
    }

    public void showDeleteConfirmDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.remove_bookmark_text)
                .setMessage(R.string.remove_bookmark_confirm_text)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The selection is read when Delete is pressed, not when the dialog opens.
                        deleteBookmarks(mBookmarkAdapter.getSelectedBookmarks());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void deleteBookmarks(List<UserBookmark> userBookmarkList) {
        for (UserBookmark userBookmark : userBookmarkList) {
            // Each bookmark is removed from the adapter and the database one at a time; the list
            // is redrawn once after the loop.
            mBookmarkAdapter.remove(userBookmark);
            UserBookmark.removeBookmark(db, userBookmark.pageIdentifier, userBookmark.issue);
        }

        mBookmarkAdapter.notifyDataSetChanged();
        updateTitle(mTitleText);
    }

    public void showEditUserBookmarkView() {
        updateTitle(getString(R.string.tags));
        mEditBookmarkTagView.setVisibility(View.VISIBLE);
        // The tag view is loaded with all bookmark tags and the "bookmark" type before it is given
        // the current selection.
        mEditBookmarkTagView.initializeView(UserTag.getAllBookmarkTags(), "bookmark");
        mEditBookmarkTagView.setSelectedBookmarkList(mBookmarkAdapter.getSelectedBookmarks());
        mEditBookmarkTagView.setCloseViewListener(new CloseViewListener() {
            public void notifyViewClose() {
                mEditBookmarkTagView.setVisibility(View.GONE);
                updateTitle(mTitleText);
            }
        });
        // To refresh the List View
        mEditBookmarkTagView.setOnFinishEditTagListener(new TabletEditUserTagView.OnFinishEditTagListener() {
            public void notifyEditTagFinished() {
                // Retagging can move bookmarks out of this tag, so the list is reloaded, which
                // also clears the selection, and the bar and title are reset to match.
                refreshBookmarkListView();
                dismissBottomActionBar();
                updateTitle(mTitleText);
            }
        });
    }

    public void setActivityResult(boolean finishActivity, String issueIdentifier, String pageIdentifier) {
        Intent intent = new Intent();
        // The flag is written as the string "true" or "false" because readers fetch it with
        // getStringExtra and parseBoolean; either identifier may be null.
        intent.putExtra("PhoneUserBookmarkTagListActivity.finish.activity", finishActivity + "");
        intent.putExtra("page_view_activity_extra_issue", issueIdentifier);
        intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageIdentifier);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The View parameter gives it the signature Android needs for a layout onClick handler;
     * deleteUserBookmarks below works the same way.
     */
    public void editUserBookmarks(View view) {
        showEditUserBookmarkView();
    }

    public void deleteUserBookmarks(View view) {
        showDeleteConfirmDialog();
    }
}
