/*
 * Popup form for adding or editing a note on currentPage, built on BookmarkNoteBaseView's tag
 * list. reInitializeView must run before each showing: a note switches to edit mode and pre-checks
 * its tags, while null prepares a new note titled from the page. save rejects blank text, then
 * either updates the note and syncs its tags by difference, or creates a note carrying the checked
 * tags. Both paths and cancel report to the switch-view listener, which must be set beforehand.
 * The email icon sends today's date, the page title and the typed text through ACTION_SEND.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.util.UserItemTitleProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TabletPopUpAddNoteView extends BookmarkNoteBaseView {

    protected EditText noteMessageText;
    private TextView viewTitle;
    private ImageView emailImage;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * True only after reInitializeView received a note; selects updateNote over saveNewNote.
     */
    private boolean editMode = false;
    private OnNoteSwitchViewListener onSwitchViewListener;
    private UserNote currentUserNote = null;
    /**
     * Tags the note had when opened; updateNote compares the new checks against it.
     */
    private List<UserTag> currentUserTagList;
    protected TextView mNoteDate;
    protected TextView mNoteTitle;

    public TabletPopUpAddNoteView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public TabletPopUpAddNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletPopUpAddNoteView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        noteMessageText = (EditText) findViewById(R.id.note_message);
        viewTitle = (TextView) findViewById(R.id.view_title);
        emailImage = (ImageView) findViewById(R.id.email_note);
        mNoteTitle = (TextView) findViewById(R.id.note_title);
        mNoteDate = (TextView) findViewById(R.id.note_date);
        // Runs the base setup only once the child views above have been found.
        initializeView();
    }

    @Override
    public void initializeView() {
        super.initializeView();
        tagCreatedView.setTitleText(getContext().getResources().getString(R.string.tag_note_uppercase));
        tagCreatedView.setTagProperty("note");
        emailImage.setOnClickListener(emailClickListener);
    }

    @Override
    public void initializeTagList() {
        // Limits the tag list to note tags; positions in allTagList match list view rows.
        allTagList = UserTag.getAllNoteTags();
    }

    public void reInitializeView(UserNote note) {
        currentUserNote = note;
        // Drops checks left over from the previous showing.
        tagListView.clearChoices();
        if (note != null) {
            editMode = true;
            viewTitle.setText(R.string.edit_note);
            mNoteTitle.setText(note.name);
            noteMessageText.setText(note.noteText);
            currentUserTagList = note
                    .getUserTags(AppStudioCore.getInstance()
                            .getReadableDatabase());
            for (UserTag tag : currentUserTagList) {
                int index = allTagList.indexOf(tag);
                tagListView.setItemChecked(index, true);
            }
        } else {
            editMode = false;
            viewTitle.setText(R.string.add_note);
            noteMessageText.setText("");
            mNoteTitle.setText(AppStudioCore.getInstance()
                    .getUserItemTitleProvider().getUserItemTitle(currentPage));
        }
        // Shows today's date, not the note's stored update date.
        mNoteDate.setText(dateFormat.format(new Date()));
        // Puts the cursor after the last character of the text.
        noteMessageText.setSelection(noteMessageText.getText().toString().length());
    }

    public void setOnSwitchViewListener(OnNoteSwitchViewListener listener) {
        this.onSwitchViewListener = listener;
    }

    private transient View.OnClickListener emailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            emailNote();
        }
    };

    public void emailNote() {
        // Builds an HTML body of two blank lines, then date, page title and message, each ending
        // in a line break, converted with Html.fromHtml.
        String dateText = dateFormat.format(new Date());
        dateText = dateText + "<br/>";
        String title = AppStudioCore.getInstance().getUserItemTitleProvider()
                .getUserItemTitle(currentPage)
                + "<br/>";
        String message = noteMessageText.getText().toString() + "<br/>";
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml("<br/><br/>" + dateText + title + message));
        i.putExtra(Intent.EXTRA_SUBJECT,
                getContext().getString(R.string.share_tags));
        getContext().startActivity(i);
    }

    @Override
    public void save() {
        // Text made only of whitespace counts as empty.
        if (noteMessageText.getText().toString().trim().length() == 0) {
            Toast.makeText(getContext(), R.string.note_message_empty,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (editMode) {
                updateNote();
            } else {
                saveNewNote();
            }
        }
    }

    /**
     * Saves text and current time first; on a save failure it returns without touching tags or
     * notifying. Then tags are synced by difference, e.g. old A,B and checked B,C adds C and
     * removes A.
     */
    public void updateNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (currentUserNote != null) {
            currentUserNote.noteText = noteMessageText.getText().toString();
            currentUserNote.updatedDate = new Date();
            try {
                currentUserNote.save(db);
            } catch (DatabaseException e) {
                e.printStackTrace();
                return;
            }
            List<UserTag> selectedList = getSelectedItems();
            for (UserTag tag : selectedList) {
                if (!currentUserTagList.contains(tag)) {
                    currentUserNote.addTag(db, tag);
                }
            }

            for (UserTag tag : currentUserTagList) {
                if (!selectedList.contains(tag)) {
                    currentUserNote.removeTag(db, tag);
                }
            }
        }
        // Called even when there is no current note; the last argument marks an edit.
        onSwitchViewListener.notifySwitchView(true, currentUserNote, true);
    }

    public void saveNewNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        UserItemTitleProvider titleProvider = AppStudioCore.getInstance()
                .getUserItemTitleProvider();
        UserNote note = UserNote
                .addUserNote(db, currentPage,
                        titleProvider.getUserItemTitle(currentPage),
                        noteMessageText.getText().toString());
        List<UserTag> selectedList = getSelectedItems();
        for (UserTag tag : selectedList) {
            note.addTag(db, tag);
        }
        // False marks a newly created note.
        onSwitchViewListener.notifySwitchView(true, note, false);
    }

    @Override
    public void cancel() {
        // False with a null note signals that nothing was saved.
        onSwitchViewListener.notifySwitchView(false, null, false);
    }
}
