/*
 * Shows user notes as checkable rows with date, title and text, and records which notes the user
 * has ticked. getView fills each row and tags its checkbox with the row position. The shared
 * checkedChangeListener reads that tag, writes the new state into the note's isSelected flag and
 * then calls the registered OnNoteCheckedChangeListener. getSelectedNotes and
 * getSelectedNoteListSize read those flags back from the list the adapter was built with. That
 * callback is called with no null check, so setOnNoteCheckedChangeListener is expected before any
 * checkbox can change.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PhoneNoteListAdapter extends ArrayAdapter<UserNote> {
	/**
	 * Same list reference handed to the superclass, so set() in updateNote changes the list the
	 * adapter displays.
	 */
	private List<UserNote> mNoteList;
	/**
	 * Row dates render as day, short month name and four-digit year.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy");
	private OnNoteCheckedChangeListener mNoteCheckedChangeListener;

	public PhoneNoteListAdapter(Context context, int textViewResourceId,
			List<UserNote> objects) {
		super(context, textViewResourceId, objects);
		mNoteList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(
					R.layout.phone_note_manager_list_row, parent, false);
			viewHolder.noteCheckBox = (CheckBox) convertView
					.findViewById(R.id.note_checkbox);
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

		UserNote userNote = mNoteList.get(position);
		
		// The tag must be set before setChecked: on a recycled row the old listener is still
		// attached, so setChecked can fire it, and with the new position already in the tag it
		// only rewrites the current note's own flag instead of the previous row's note.
		viewHolder.noteCheckBox.setTag(position);
		viewHolder.noteCheckBox.setChecked(userNote.isSelected);
		viewHolder.noteCheckBox
				.setOnCheckedChangeListener(checkedChangeListener);
		viewHolder.noteDate.setText(mDateFormat.format(userNote.updatedDate));
		viewHolder.noteTitle.setText(userNote.name);
		viewHolder.noteMessage.setText(userNote.noteText);
		 
		return convertView;
	}

	protected CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Acts only on buttons carrying the Integer position set in getView.
			if (buttonView.getTag() != null
					&& buttonView.getTag() instanceof Integer) {
				int position = (Integer) buttonView.getTag();
				UserNote userNote = PhoneNoteListAdapter.this.mNoteList .get(position);
				userNote.isSelected = isChecked;
				// Fires on every change, including ones caused by setChecked while binding a row.
				mNoteCheckedChangeListener.notifyNoteCheckedChange();
			}
		}
	};

	public void setOnNoteCheckedChangeListener(
			OnNoteCheckedChangeListener noteCheckedChangeListener) {
		mNoteCheckedChangeListener = noteCheckedChangeListener;
	}

	/**
	 * Builds a new list each call, in list order; returns an empty list when nothing is ticked.
	 */
	public List<UserNote> getSelectedNotes() {
		List<UserNote> selectedNotes = new ArrayList<UserNote>();

		for (UserNote userNote : mNoteList) {
			if (userNote.isSelected) {
				selectedNotes.add(userNote);
			}
		}
		return selectedNotes;
	}

	public void updateNote(UserNote userNote) {
		// indexOf matches by equals, so the stored note equal to the argument is replaced; when
		// none matches, the list is left as is but the views still refresh.
		int index = mNoteList.indexOf(userNote);
		if (index >= 0) {
			mNoteList.set(index, userNote);
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts by rebuilding the whole selection, so cost grows with the list size.
	 */
	public int getSelectedNoteListSize() {
		return getSelectedNotes().size();
	}

	private class ViewHolder {
		CheckBox noteCheckBox;
		TextView noteDate;
		TextView noteTitle;
		TextView noteMessage;
	}

	/**
	 * Interface for note checked change listener
	 */
	public interface OnNoteCheckedChangeListener {
		void notifyNoteCheckedChange();
	}
}
