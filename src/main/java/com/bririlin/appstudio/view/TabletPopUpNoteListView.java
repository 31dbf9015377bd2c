/*
 * Shows the notes of one page as a selectable list inside a tablet pop-up, with actions to add,
 * open, delete or email notes. initializeView loads the page's notes into NoteListAdapter, whose
 * rows bind each UserNote to a tap handler and a checkbox. The checkbox writes the note's
 * isSelected flag, which getSelectedNotes later reads to drive the delete and email actions and
 * the selection count. Add and open requests go to the OnNoteSwitchViewListener, which must be set
 * before initializeView because an empty page triggers it at once. refreshListView brings the list
 * up to date after a note is saved elsewhere.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.smartphone.view.CustomGallery;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TabletPopUpNoteListView extends LinearLayout {

    /**
     * Formats each note's updatedDate as a two-digit day, abbreviated month name and four-digit
     * year, both in the rows and in the email body.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * When true, rows look up and fill the tag label and tag gallery. It must not change to true
     * after rows exist, because holders built while it was false never looked up those tag views.
     */
    protected boolean mShowRelatedTags = true;
    private Button addNoteLayout;
    private ListView noteListView;
    private NoteListAdapter adapter;
    private TextView emptyTextView;
    private ImageView deleteImage, emailImage;
    private TextView selectedText;
    /**
     * Host callback that receives add and open requests; initializeView and the click handlers
     * call it directly, so it has to be set before either runs.
     */
    private OnNoteSwitchViewListener onSwitchViewListener;

    public TabletPopUpNoteListView(Context context) {
        super(context);
    }

    public TabletPopUpNoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletPopUpNoteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only looks up child views here; listeners are attached in initializeView, so these views
        // do nothing until it runs.
        addNoteLayout = (Button) findViewById(R.id.add_note_container);
        noteListView = (ListView) findViewById(R.id.note_list_view);
        emptyTextView = (TextView) findViewById(R.id.empty_text);
        deleteImage = (ImageView) findViewById(R.id.delete_notes);
        selectedText = (TextView) findViewById(R.id.item_selected_text);
        emailImage = (ImageView) findViewById(R.id.email_notes);
    }

    public void initializeView(Page currentPage) {
        addNoteLayout.setOnClickListener(addNoteClickListener);
        // The same list object becomes the adapter's backing list, so adapter add and remove calls
        // and updateNote all change it.
        List<UserNote> noteList = UserNote.getCurrentPageNote(currentPage);
        showEmptyView(noteList.size() <= 0);
        adapter = new NoteListAdapter(getContext(), R.layout.tablet_note_row_in_list_view,
                noteList);
        noteListView.setAdapter(adapter);
        deleteImage.setOnClickListener(deleteClickListener);
        emailImage.setOnClickListener(emailClickListener);
        // With no notes the host is asked straight away to switch to the add view, so an empty
        // page opens on the add form.
        if (noteList.size() <= 0) {
            onSwitchViewListener.notifySwitchView(false, null, false);
        }
    }

    public boolean isNoteListEmpty() {
        // Counts through the adapter, so it reflects adds and deletes made after loading; it must
        // follow initializeView, which creates the adapter.
        return adapter.getCount() <= 0;
    }

    /**
     * Exactly one of the empty text and the list is visible at a time.
     */
    public void showEmptyView(boolean showEmptyView) {
        if (showEmptyView) {
            emptyTextView.setVisibility(View.VISIBLE);
            noteListView.setVisibility(View.GONE);
        } else {
            noteListView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public void showDeleteView(boolean showDeleteView) {
        // The delete icon, email icon and selection count text appear and disappear together as
        // one action bar.
        int visibility = showDeleteView ? View.VISIBLE : View.GONE;
        deleteImage.setVisibility(visibility);
        selectedText.setVisibility(visibility);
        emailImage.setVisibility(visibility);
    }

    /**
     * Called after a note is saved. A new note is appended and the scroll index is the new count,
     * e.g. 4 after adding to three notes. An edited note replaces the equal entry and that
     * position is used, or -1 if none matched. Does nothing before initializeView has created the
     * adapter.
     */
    public void refreshListView(UserNote userNote, boolean isEditMode) {
        if (adapter != null) {
            // Shows the list first so the empty-state text is replaced when the first note
            // arrives.
            showEmptyView(false);
            int index;
            if (!isEditMode) {
                adapter.add(userNote);
                index = adapter.getCount();
            } else {
                index = adapter.updateNote(userNote);
            }
            adapter.notifyDataSetChanged();
            noteListView.smoothScrollToPosition(index);
        }
    }

    private transient View.OnClickListener addNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes no note, so the host opens the form for a new note.
            onSwitchViewListener.notifySwitchView(false, null, false);
        }
    };

    private transient View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            // getSelectedNotes returns a fresh list, so removing each note from the adapter inside
            // the loop does not disturb the iteration; each note leaves the list and is deleted
            // from the database one at a time.
            List<UserNote> selectedNotes = adapter.getSelectedNotes();
            for (UserNote userNote : selectedNotes) {
                adapter.remove(userNote);
                userNote.deleteUserNote(db);
            }

            adapter.notifyDataSetChanged();
            showDeleteView(false);
            // After deleting, the action bar is hidden and the empty text comes back if nothing is
            // left.
            showEmptyView(adapter.getCount() <= 0);
        }
    };

    private transient View.OnClickListener emailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            emailSelectedNotes(adapter.getSelectedNotes());
            // Only the action bar is hidden; the notes' isSelected flags are not cleared here.
            showDeleteView(false);
        }
    };

    private transient View.OnClickListener noteItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The row container carries its note as tag; true marks the request as editing that
            // note.
            onSwitchViewListener.notifySwitchView(false, (UserNote) v.getTag(), true);
        }
    };

    private transient CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getView sets this tag to the row's current note before calling setChecked,
                    // so a recycled row that fires this listener during binding writes that note's
                    // own selection value back.
                    UserNote userNote = (UserNote) buttonView.getTag();
                    userNote.isSelected = isChecked;
                    notifyCheckedChanged(userNote);
                }
            };

    public void setOnSwitchViewListener(OnNoteSwitchViewListener listener) {
        onSwitchViewListener = listener;
    }

    public void emailSelectedNotes(List<UserNote> noteList) {
        // Builds one HTML body: each note starts with two line breaks, then its date, title and
        // text each end with a break. With an empty list the body is empty but the intent is still
        // started.
        StringBuilder builder = new StringBuilder();
        for (UserNote userNote : noteList) {
            builder.append("<br/><br/>");
            builder.append(dateFormat.format(userNote.updatedDate) + "<br/>");
            builder.append(userNote.name + "<br/>");
            builder.append(userNote.noteText + "<br/>");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type points the chooser at apps that handle email messages;
        // Html.fromHtml turns the body into styled text for EXTRA_TEXT.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));
        intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_tags));
        getContext().startActivity(intent);
    }

    public void notifyCheckedChanged(UserNote userNote) {
        // Writes the note back into its slot, then recounts selections from the flags; the label
        // reads the count, a space and the localized word, e.g. 2 followed by the selected string.
        adapter.updateNote(userNote);
        List<UserNote> noteList = adapter.getSelectedNotes();
        showDeleteView(noteList.size() > 0);
        selectedText.setText(noteList.size() + " " + getContext().getString(R.string.selected));
    }

    /**
     * Array adapter over the page's notes that keeps its own reference to the backing list for
     * positional reads, replacement and selection scans.
     */
    public class NoteListAdapter extends ArrayAdapter<UserNote> {

        private int resourceId;
        private List<UserNote> noteList;

        public NoteListAdapter(Context context, int textViewResourceId,
                List<UserNote> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
            this.noteList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder stored as the
            // row's tag; recycled rows reuse those lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(resourceId, parent, false);
                holder.noteDate = (TextView) convertView.findViewById(R.id.tag_date);
                holder.noteTitle = (TextView) convertView.findViewById(R.id.tag_title);
                holder.noteMessage = (TextView) convertView.findViewById(R.id.tag_message);
                holder.noteContainer = (LinearLayout) convertView.findViewById(R.id.note_container);
                holder.noteCheckBox = (CheckBox) convertView.findViewById(R.id.note_item_checkbox);
                if (mShowRelatedTags) {
                    holder.taggedWith = (TextView) convertView.findViewById(R.id.tag_with);
                    holder.tagGallery = (CustomGallery) convertView.findViewById(R.id.tag_gallery);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserNote userNote = noteList.get(position);
            holder.noteDate.setText(dateFormat.format(userNote.updatedDate));
            holder.noteTitle.setText(userNote.name);
            holder.noteMessage.setText(userNote.noteText);
            if (mShowRelatedTags) {
                // Tags are read from the database each time a row is bound. With none, the label
                // is made invisible rather than gone, so it keeps its space in the layout.
                List<UserTag> tagList = userNote.getUserTags(AppStudioCore.getInstance().getWritableDatabase());
                int visibility = tagList.size() > 0 ? View.VISIBLE : View.INVISIBLE;
                holder.taggedWith.setVisibility(visibility);
                // A new gallery adapter is built per bind, because a recycled row may now show a
                // different note.
                holder.tagGallery.setAdapter(new TagGalleryAdapter(getContext(),
                        R.layout.tablet_more_tag_row, tagList));
                // The params object is edited in place, keeping its top, right and bottom margins;
                // only the left margin becomes negative.
                MarginLayoutParams mlp = (MarginLayoutParams) holder.tagGallery.getLayoutParams();
                holder.tagGallery.clearFocus();
                // Shift the gallery left by the width difference between the list and add-note views
                mlp.setMargins(-(AppStudioCore.getInstance().convertDipToPixels(320) -
                        AppStudioCore.getInstance().convertDipToPixels(160)),
                        mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
            }

            holder.noteContainer.setTag(userNote);
            holder.noteContainer.setOnClickListener(noteItemClickListener);

            holder.noteCheckBox.setTag(userNote);
            holder.noteCheckBox.setChecked(userNote.isSelected);
            // The listener is attached after setChecked, so on a freshly inflated row the initial
            // check does not fire it.
            holder.noteCheckBox.setOnCheckedChangeListener(checkedChangeListener);

            return convertView;
        }

        /**
         * Finds the note with indexOf, so by equals, and puts the given object in that slot;
         * returns the slot, or -1 with the list unchanged when nothing matches.
         */
        public int updateNote(UserNote note) {
            int indexOfEditNote = noteList.indexOf(note);
            if (indexOfEditNote >= 0) {
                noteList.set(indexOfEditNote, note);
            }
            return indexOfEditNote;
        }

        /**
         * Scans all notes in list order and copies the selected ones into a new list, so callers
         * may change the adapter while walking the result.
         */
        public List<UserNote> getSelectedNotes() {
            List<UserNote> selectedNoteList = new ArrayList<UserNote>();
            for (UserNote userNote : noteList) {
                if (userNote.isSelected) {
                    selectedNoteList.add(userNote);
                }
            }

            return selectedNoteList;
        }

        private class ViewHolder {
            TextView noteDate, noteTitle, noteMessage, taggedWith;
            LinearLayout noteContainer;
            CheckBox noteCheckBox;
            CustomGallery tagGallery;
        }

        /**
         * Renders each UserTag of a note as one gallery cell showing its name.
         */
        private class TagGalleryAdapter extends ArrayAdapter<UserTag> {

            private List<UserTag> tagList;
            private int resourceId;


            public TagGalleryAdapter(final Context context, final int textViewResourceId,
                    final List<UserTag> objects) {
                super(context, textViewResourceId, objects);
                resourceId = textViewResourceId;
                tagList = objects;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(resourceId, parent, false);
                }
                // Every cell, recycled or new, gets a fully transparent background on each bind.
                convertView.setBackgroundColor(0X00000000);
                UserTag userTag = tagList.get(position);
                TextView tagNameText = (TextView) convertView.findViewById(R.id.tag_name);
                tagNameText.setText(userTag.name);

                return convertView;
            }
        }
    }
}
