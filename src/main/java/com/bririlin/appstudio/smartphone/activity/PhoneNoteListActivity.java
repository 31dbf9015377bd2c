/*
 * Lists the user's notes for one tag, or notes with no tag when no tag id is passed. Ticked notes
 * can be retagged, deleted or emailed from a bottom action bar. Tapping a note slides in an edit
 * view, from which the user can open the note's page. While a selection or sub-view is active, the
 * title shows a count or a label, and it returns to mTitleText afterwards. setActivityResult hands
 * a finish flag, an issue id and a page id back to the caller and finishes.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.Activity;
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
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.smartphone.view.PhoneAddNoteView;
import com.bririlin.appstudio.smartphone.view.PhoneNoteListAdapter;
import com.bririlin.appstudio.smartphone.view.PhoneUserItemEditTagView;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.NoteHelper;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.view.CloseViewListener;
import com.bririlin.appstudio.view.TabletEditUserTagView;

import java.util.List;

public class PhoneNoteListActivity extends PhoneActionBarBaseActivity  {

	/**
	 * The tag id is passed as a decimal string and parsed with Long.parseLong, so a non-numeric
	 * value throws NumberFormatException.
	 */
	public static final String EXTRA_KEY_TAG_ID = "PhoneNoteListActivity.tagId";
	
	protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
	
	protected PhoneNoteListAdapter mNoteAdapter;
	protected ListView mNoteListView;

	protected RelativeLayout mBottomActionBar;
	protected PhoneUserItemEditTagView mEditNoteTagView;
	protected PhoneAddNoteView mEditNoteView;
	
	protected String mCurrentIssueIdentifier;
	
	protected String mTitleText;
	protected UserTag mUserTag;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.phone_note_list_page);
	    initializeView();
	}    

	@Override
	public void onBackPressed() {
		// Back still returns RESULT_OK, with the finish flag "false" and null ids.
		setActivityResult(false, null, null);	
		super.onBackPressed();
	}
	
    public void initializeView() {
    	String tagId = getIntent().getStringExtra(EXTRA_KEY_TAG_ID);
    	// This holds the issue open in the caller; goToArticle handles a null value differently.
    	mCurrentIssueIdentifier = getIntent().getStringExtra("page_view_activity_extra_issue");
    	if (tagId != null) {
    		mUserTag = UserTag.getTagById(Long.parseLong(tagId));
    	}
    	// This must follow the tag lookup because the title comes from mUserTag.
    	setUpTitle();
    	mNoteListView = (ListView)findViewById(R.id.user_bookmark_list_view);
    	mBottomActionBar = (RelativeLayout)findViewById(R.id.bottom_action_bar);
    	mEditNoteTagView = (PhoneUserItemEditTagView)findViewById(R.id.edit_bookmark_tag);
    	mEditNoteView = (PhoneAddNoteView)findViewById(R.id.edit_note_view);
    	configureEditNoteView();
    	refreshNoteListView();
    }

    public void setUpTitle() {
    	mTitleText = this.getString(R.string.no_category_text);
    	if(mUserTag != null) {
    		mTitleText = mUserTag.name;
    	}
    	setActionBar(mTitleText);
    }
    
    public void refreshNoteListView() {
		// Each call builds a new adapter from the database, which drops any current selection, so
		// the checked-change listener is attached again.
		mNoteAdapter = new PhoneNoteListAdapter(this, R.layout.phone_note_manager_list_row, getNotes(mUserTag));
		mNoteListView.setAdapter(mNoteAdapter);
		showEmptyMessage(mNoteAdapter.getCount() == 0, getEmptyText(mUserTag));
		mNoteAdapter.setOnNoteCheckedChangeListener(new PhoneNoteListAdapter.OnNoteCheckedChangeListener() {
			@Override
			public void notifyNoteCheckedChange() {
				handleNoteCheckedChange();
			}
		});
		
		mNoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Rows hold UserNote objects, so the item at the clicked position is cast
				// directly.
				handleNoteItemClick((UserNote)adapter.getItemAtPosition(position));
			}
		});
	}
    
    public List<UserNote> getNotes(UserTag userTag) {
    	List<UserNote> noteList = null;
    	if (userTag != null) {
    		// A null tag means the "no category" notes.
    		noteList = userTag.getCurrentNotes(db);
    	} else {
    		noteList = UserNote.getNoCategoryNotes(db);
    	}
    	return noteList;
    }
    
    public void handleNoteItemClick(UserNote userNote) {
    	mEditNoteView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
    	mEditNoteView.setVisibility(View.VISIBLE);    		  
    	mEditNoteView.reInitializeView(userNote);
		// The title changes to the edit label until the edit view closes.
		updateTitle(getString(R.string.edit_note));
    }

    public void configureEditNoteView() {
    	mEditNoteView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {
			@Override
			public void notifySwitchView(boolean refreshView, UserNote userNote, boolean updateSearchText) {
				// On close the view slides out, a changed note replaces its old version in the
				// adapter, and handleNoteCheckedChange restores the bar and title for the current
				// selection.
				mEditNoteView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_out));
				mEditNoteView.setVisibility(View.GONE);
				if(refreshView) {
					mNoteAdapter.updateNote(userNote);
				}
				handleNoteCheckedChange();
			}
		});
    }
    
    public void handleNoteCheckedChange() {
		// The bar is shown first and hidden again when nothing is ticked. With 3 notes ticked, the
		// title becomes the plural string for 3; with 0, the bar fades out and the title returns
		// to mTitleText.
		showBottomActionBar();
		int count = mNoteAdapter.getSelectedNoteListSize();
		String noteSelected = getResources().getQuantityString(R.plurals.numberOfNotesSelected, 
    			count, count);
    	if (count == 0) {
    		dismissBottomActionBar();
		} else {
			updateTitle(noteSelected);
		}
    }

    public void showChangeIssueConfirmDialog(final String pageIdentifier, final String issueIdentifier){
    	AlertDialog.Builder alterBuilder = NoteHelper.getChangeIssueConfirmDialog(this);
    	// NoteHelper can return null, and then no dialog appears; confirming finishes with the
    	// chosen issue and page.
    	if (alterBuilder != null) {
	        alterBuilder.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
	                    @Override
	            public void onClick(DialogInterface dialog, int which) {
	        			setActivityResult(true, issueIdentifier, pageIdentifier);
	                }
	        });  
    	
    	alterBuilder.show();
    	}
    }
    
    public void updateTitle(String title) {
    	// On API 11 and later the action bar title is set, and mHeaderText is updated as well
    	// whenever it exists, so both can change.
    	if (Build.VERSION.SDK_INT >= 11) {
	    	if (this.getActionBar() != null) {
	    		this.getActionBar().setTitle(title);
	    	}
    	}

    	if (mHeaderText != null) {
    		mHeaderText.setText(title);
    	}
    }
    
    public void showEmptyMessage(boolean show, String emptyText) {
    	TextView view = (TextView)findViewById(R.id.empty_text);
    	if (show) {
    		view.setVisibility(View.VISIBLE);
    		mNoteListView.setVisibility(View.GONE);
    		view.setText(emptyText);
    	} else {
    		view.setVisibility(View.GONE);
    		mNoteListView.setVisibility(View.VISIBLE);
    	}
    }
    
    public String getEmptyText(UserTag currentTag) {
    	String currentTagName = getString(R.string.no_category_text);
    	if (currentTag != null) {
    		currentTagName = currentTag.name;
    	}
    	String text = String.format(getString(R.string.empty_note_message), currentTagName);
    	return text;
    }
    
    public void dismissBottomActionBar() {
    	mBottomActionBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    	mBottomActionBar.setVisibility(View.GONE);
    	// This removes the bottom padding that showBottomActionBar added.
    	mNoteListView.setPadding(0, 0, 0, 0);
    	
    	updateTitle(mTitleText);
    }
    
    public void showBottomActionBar() {
    	// The visibility check avoids replaying the fade-in and adding the padding again while the
    	// bar is already showing.
    	if(mBottomActionBar.getVisibility() != View.VISIBLE) {
	    	mBottomActionBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	    	mBottomActionBar.setVisibility(View.VISIBLE);
	    	
	    	mNoteListView.setPadding(0, 0, 0, AppStudioCore.getInstance().convertDipToPixels(50));
    	}
    }
    
    public void showDeleteConfirmDialog(){   	
            AlertDialog.Builder alertDialog = NoteHelper.getDeleteConfirmDialog(this);
            alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                public void onClick(DialogInterface dialog, int which) {
                	// The notes are read from the adapter when the user confirms, not when the
                	// dialog opens.
                	deleteNotes(mNoteAdapter.getSelectedNotes());
                }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    	}

    public void deleteNotes(List<UserNote> noteList) {
    	for(UserNote note: noteList) {
    		// Each note is removed from both the adapter and the database, and the list is redrawn
    		// once after the loop.
    		mNoteAdapter.remove(note);
    		note.deleteUserNote(db);    		
    	}
    	mNoteAdapter.notifyDataSetChanged();
    	updateTitle(mTitleText);     	
    }

    public void showEditNoteTagView() {
    	updateTitle(getString(R.string.tags));
    	
    	mEditNoteTagView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    	mEditNoteTagView.setVisibility(View.VISIBLE);    	
    	    		
    	// The tag editor lists every note tag and applies to the notes ticked at this moment.
    	mEditNoteTagView.initializeView(UserTag.getAllNoteTags(), "note");
    	mEditNoteTagView.setSelectedNoteList(mNoteAdapter.getSelectedNotes());
    	mEditNoteTagView.setCloseViewListener(new CloseViewListener() {
			@Override
			public void notifyViewClose() {
				mEditNoteTagView.setVisibility(View.GONE);
				
				updateTitle(mTitleText);
			}
		});
    	mEditNoteTagView.setOnFinishEditTagListener(new TabletEditUserTagView.OnFinishEditTagListener() {
			@Override
			public void notifyEditTagFinished() {
				// After editing, the list is reloaded from the database, since tag changes can
				// move notes out of this tag, and the selection bar is dismissed.
				refreshNoteListView();
				dismissBottomActionBar();
				
				updateTitle(mTitleText);
			} 
		});
    }
    
    public void setActivityResult(boolean finishActivity, String issueId, String userNoteId) {
    	Intent i = new Intent();
		// The flag goes in as the string "true" or "false", and the third argument is stored under
		// the page-id key; RESULT_OK is always set and the activity always finishes.
		i.putExtra("PhoneUserBookmarkTagListActivity.finish.activity", finishActivity + "");
		i.putExtra("page_view_activity_extra_issue", issueId);
	    i.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", userNoteId);
    	setResult(Activity.RESULT_OK, i);
		finish();
    }
    
    //Bottom Action Bar
    public void editNotes(View v) {
    	showEditNoteTagView();
    }

    public void deleteNotes(View v) {
    	showDeleteConfirmDialog();
    }
    
    public void emailNotes(View v) {
    	NoteHelper.emailNotes(mNoteAdapter.getSelectedNotes(), this);
    }
    
    //Edit Note View
    public void goToArticle(View v) {
    	UserNote note = mEditNoteView.getCurrentUserNote();

    	Issue issue = note.issue;
    	try {
			// The issue may be lazily loaded and must be refreshed from the database before its
			// state is read.
			issue.refreshIfLazy(db);
			// state 2: issue is available locally
			if (issue.getIssueState() != Issue.STATE_INSTALLED) {
				// An issue that is not installed gets a download prompt, and the screen stays
				// open.
				NoteHelper.showDownloadConfirmDialog(this, issue);					
			} else {
				// With no issue open in the caller, this screen starts the page view itself and
				// finishes with no ids.
				if (mCurrentIssueIdentifier == null) {
					NoteHelper.saveNoteAsLastViewedPageId(issue, note.pageIdentifier);
					NoteHelper.openPageViewActivity(this, issue.getIdentifier());
					setActivityResult(true, null, null);
				} else {
					// The prompt appears only when the constant enables it and the note belongs to
					// a different issue; otherwise the page is marked as last viewed and its ids
					// go back to the caller.
					if (Constants.NOTE_CONFIRM_CHANGE_ISSUE && 
							!mCurrentIssueIdentifier.equals(issue.getIdentifier())) {
						showChangeIssueConfirmDialog(note.pageIdentifier, issue.getIdentifier());
					} else {
						NoteHelper.saveNoteAsLastViewedPageId(issue, note.pageIdentifier);
						setActivityResult(true, issue.getIdentifier(), note.pageIdentifier);
					}
				}
			}
		} catch (DatabaseException e) {
			// A database failure is only logged, and the screen stays as it was.
			Log.w("PhoneNoteListActivity", "goToArticle " + e);
		}
    	
    }
}
