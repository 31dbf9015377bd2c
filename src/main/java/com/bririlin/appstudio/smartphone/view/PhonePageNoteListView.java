/*
 * Layout listing the notes attached to one page, with an add-note row, a list and an empty-state
 * text. onFinishInflate finds the child views, and initializeView, which depends on them, loads
 * the page's notes into the inner NoteListAdapter and wires clicks. Tapping the add row or a note
 * forwards to the OnNoteSwitchViewListener, so that listener must be set before the user can tap.
 * After a note is saved, refreshListView either appends it or replaces the equal entry, then
 * scrolls toward it. showEmptyView swaps the list for the empty text.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;

import java.text.SimpleDateFormat;
import java.util.List;

public class PhonePageNoteListView extends LinearLayout {
	
	protected RelativeLayout mAddNoteLayout;
	protected ListView mNoteListView;
	protected TextView mEmptyTextView;
	protected NoteListAdapter mAdapter;
	/**
	 * Shared with the inner adapter's rows, which format each note's update date with it.
	 */
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy");
	protected OnNoteSwitchViewListener mOnSwitchViewListener;

	public PhonePageNoteListView(Context context) {
		super(context);
	}
	
	public PhonePageNoteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PhonePageNoteListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These IDs must exist in the inflated layout, since initializeView and showEmptyView use
		// the fields without checks.
		mAddNoteLayout = (RelativeLayout) findViewById(R.id.add_note_container);
		mNoteListView = (ListView) findViewById(R.id.note_list_view);
		mEmptyTextView = (TextView) findViewById(R.id.empty_text);
	}
	
	public void initializeView(Page currentPage) {
		mAddNoteLayout.setOnClickListener(addNoteClickListener);

		List<UserNote> noteList = UserNote.getCurrentPageNote(currentPage);
		// Zero notes shows the empty text instead of the list.
		showEmptyView(noteList.size() <= 0);

		mAdapter = new NoteListAdapter(getContext(),
				R.layout.phone_page_note_list_row, noteList);
		mNoteListView.setAdapter(mAdapter);

		mNoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserNote userNote = (UserNote) parent
						.getItemAtPosition(position);
				// An existing note is passed with true as the third argument; the add row passes
				// null and false.
				mOnSwitchViewListener.notifySwitchView(false, userNote, true);
			}
		});
	}

	public void showEmptyView(boolean showEmptyView) {
		if (showEmptyView) {
			mEmptyTextView.setVisibility(View.VISIBLE);
			mNoteListView.setVisibility(View.GONE);
		} else {
			mNoteListView.setVisibility(View.VISIBLE);
			mEmptyTextView.setVisibility(View.GONE);
		}
	}

	public void refreshListView(UserNote userNote, boolean isEditMode) {
		// Does nothing until initializeView has created mAdapter.
		int index = 0;
		
		if (mAdapter != null) {
			showEmptyView(false);
			if (!isEditMode) {
				// Appends at the end; the scroll target is the count after adding, for example 4
				// when a fourth note joins three.
				mAdapter.add(userNote);
				index = mAdapter.getCount();
			} else {
				// Returns -1 when no equal note is in the list, and that value goes on to the
				// scroll call.
				index = mAdapter.updateNote(userNote);
			}
			
			// Needed because updateNote changes the list with set(), which the adapter is not told
			// about.
			mAdapter.notifyDataSetChanged();
			mNoteListView.smoothScrollToPosition(index);
		}
	}

	protected OnClickListener addNoteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mOnSwitchViewListener.notifySwitchView(false, null, false);
		}
	};

	/**
	 * Read-only rows with no checkbox, bound to the list loaded in initializeView.
	 */
	public class NoteListAdapter extends ArrayAdapter<UserNote> {
		private List<UserNote> noteList;

		public NoteListAdapter(Context context, int textViewResourceId,
				List<UserNote> objects) {
			super(context, textViewResourceId, objects);
			noteList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.phone_page_note_list_row, parent, false);
				viewHolder.noteDate = (TextView) convertView
						.findViewById(R.id.tag_date);
				viewHolder.noteTitle = (TextView) convertView
						.findViewById(R.id.tag_title);
				viewHolder.noteMessage = (TextView) convertView
						.findViewById(R.id.tag_message);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			UserNote userNote = noteList.get(position);
			viewHolder.noteDate.setText(mDateFormat.format(userNote.updatedDate));
			viewHolder.noteTitle.setText(userNote.name);
			viewHolder.noteMessage.setText(userNote.noteText);

			return convertView;
		}

		private class ViewHolder {
			TextView noteDate;
			TextView noteTitle;
			TextView noteMessage;
		}
		
		/**
		 * Replaces the note equal to the argument and returns its index, or -1 with no change when
		 * absent.
		 */
		public int updateNote(UserNote userNote) {
			int index = noteList.indexOf(userNote);
			if (index >= 0) {
				noteList.set(index, userNote);
			}
			return index;
		}
	}

	public void setOnSwitchViewListener(OnNoteSwitchViewListener switchViewListener){
		mOnSwitchViewListener = switchViewListener;
	}
}
