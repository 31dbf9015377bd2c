/*
 * Shows the form for writing a note on the current page and saving it with its tags.
 * reInitializeView fills the form: a note passed in puts the view in edit mode with its title,
 * date, text and tags checked, while null starts a blank note titled after currentPage. save
 * refuses a blank message. Otherwise it updates or creates the note through the writable database
 * and the checked tags, reports the result through OnNoteSwitchViewListener and hides the soft
 * keyboard.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.util.UserItemTitleProvider;
import com.bririlin.appstudio.view.BookmarkNoteBaseView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhoneAddNoteView extends BookmarkNoteBaseView {

	protected TextView mNoteTitle, mNoteDate;
	/**
	 * Formats dates as a two-digit day, an abbreviated month name and a four-digit year in the
	 * default locale.
	 */
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy");
	protected EditText mNoteMessageText;
	protected OnNoteSwitchViewListener mOnSwitchViewListener;
	/**
	 * Set by reInitializeView: true when a note was passed in, which makes save call updateNote
	 * rather than saveNewNote.
	 */
	protected boolean mEditMode = false;
	protected UserNote mCurrentUserNote = null;
	/**
	 * Tags the note had when it was loaded; updateNote compares the user's selection against this
	 * list to decide which tags to add and which to remove.
	 */
	protected List<UserTag> mCurrentUserTagList;

	public PhoneAddNoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhoneAddNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneAddNoteView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mNoteMessageText = (EditText) findViewById(R.id.note_message);
		mNoteTitle = (TextView) findViewById(R.id.note_title);
		mNoteDate = (TextView) findViewById(R.id.note_date);
		initializeView();
		
	}
	

	@Override
	public void initializeView() {
		super.initializeView();
		// Labels the shared tag panel for notes and marks tags created from it with the note
		// property.
		tagCreatedView.setTitleText(getContext().getResources().getString(
				R.string.tag_note_uppercase));
		tagCreatedView.setTagProperty("note");
	}

	@Override
	public void initializeTagList() {
		allTagList = UserTag.getAllNoteTags();
	}

	/**
	 * Clears all checked tags first so choices from a previous note do not carry over. Each stored
	 * tag is then checked at its index in allTagList, found by equals.
	 */
	public void reInitializeView(UserNote userNote) {
		mCurrentUserNote = userNote;
		tagListView.clearChoices();
		if (userNote != null) {
			mEditMode = true;
			mNoteTitle.setText(userNote.name);
			mNoteDate.setText(mDateFormat.format(userNote.updatedDate));
			mNoteMessageText.setText(userNote.noteText);

			mCurrentUserTagList = userNote.getUserTags(AppStudioCore
					.getInstance().getReadableDatabase());
			for (UserTag userTag : mCurrentUserTagList) {
				int position = allTagList.indexOf(userTag);
				tagListView.setItemChecked(position, true);
			}
		} else {
			mEditMode = false;
			mNoteMessageText.setText("");
			mNoteTitle.setText(AppStudioCore.getInstance()
					.getUserItemTitleProvider().getUserItemTitle(currentPage));
			mNoteDate.setText(mDateFormat.format(new Date()));

		}

		// Puts the cursor after the last character so typing continues the existing text.
		mNoteMessageText.setSelection(mNoteMessageText.getText().toString()
				.length());
	}

	public void setOnSwitchViewListener(OnNoteSwitchViewListener listener) {
		mOnSwitchViewListener = listener;
	}

	@Override
	public void save() {
		// A message of only whitespace counts as empty: a toast is shown, nothing is written and
		// the keyboard stays up.
		if (mNoteMessageText.getText().toString().trim().length() == 0) {
			Toast.makeText(getContext(), R.string.note_message_empty,
					Toast.LENGTH_SHORT).show();
		} else {
			if (mEditMode) {
				updateNote();
			} else {
				saveNewNote();
			}
			hideKeyBroad();
		}
	}

	/**
	 * Writes the edited text with a fresh updated date, then syncs tags as a difference: stored
	 * {A, B} and selected {B, C} adds C, removes A and leaves B alone. If saving the note throws,
	 * the error is printed and the method returns before any tag change and without notifying the
	 * listener.
	 */
	public void updateNote() {
		SQLiteDatabase db = AppStudioCore.getInstance()
				.getWritableDatabase();
		if (mCurrentUserNote != null) {

			mCurrentUserNote.noteText = mNoteMessageText.getText().toString();
			mCurrentUserNote.updatedDate = new Date();
			try {
				mCurrentUserNote.save(db);
			} catch (DatabaseException e) {
				e.printStackTrace();
				return;
			}

			List<UserTag> selectedList = getSelectedItems();
			for (UserTag userTag : selectedList) {
				boolean flag = false;
				if (!mCurrentUserTagList.contains(userTag)) {
					flag = true;
				}
				if (flag) {
					mCurrentUserNote.addTag(db, userTag);
				}
			}
			for (UserTag userTag : mCurrentUserTagList) {
				boolean flag = false;
				if (!selectedList.contains(userTag)) {
					flag = true;
				}
				if (flag) {
					mCurrentUserNote.removeTag(db, userTag);
				}
			}
		}
		// Also reached when no note is loaded, in which case nothing was written.
		mOnSwitchViewListener.notifySwitchView(true, mCurrentUserNote, true);
	}

	/**
	 * Creates the note for currentPage with the provider's title and the typed text, then attaches
	 * every checked tag to it.
	 */
	public void saveNewNote() {
		SQLiteDatabase db = AppStudioCore.getInstance()
				.getWritableDatabase();
		UserItemTitleProvider provider = AppStudioCore.getInstance()
				.getUserItemTitleProvider();
		UserNote userNote = null;
		userNote = UserNote.addUserNote(db, currentPage,
				provider.getUserItemTitle(currentPage), mNoteMessageText
						.getText().toString());

		List<UserTag> selectedTags = getSelectedItems();
		for (UserTag userTag : selectedTags) {
			userNote.addTag(db, userTag);
		}

		mOnSwitchViewListener.notifySwitchView(true, userNote, false);
	}

	/**
	 * Leaves without saving, telling the listener with no note.
	 */
	@Override
	public void cancel() {

		mOnSwitchViewListener.notifySwitchView(false, null, false);
		hideKeyBroad();
	}

	/**
	 * Asks the input method service to hide the keyboard tied to the message field's window.
	 */
	public void hideKeyBroad() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNoteMessageText.getWindowToken(), 0);
	}

	public UserNote getCurrentUserNote() {
		return mCurrentUserNote;
	}
}
