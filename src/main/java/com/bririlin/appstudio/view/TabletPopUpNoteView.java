/*
 * Holds the note list and the add-note form as two children and shows one at a time, wiring each
 * child's switch callback to the other. Opening or adding from the list shows the form. Returning
 * from the form either hides the whole pop-up, when the page had no notes and nothing was saved,
 * or shows the list and refreshes it after a save. mNoNotes tracks whether the list is empty and
 * decides between the two.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;

public class TabletPopUpNoteView extends LinearLayout {

    private boolean mNoNotes;
    private TabletPopUpNoteListView noteListView;
    private TabletPopUpAddNoteView addNoteView;

    public TabletPopUpNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletPopUpNoteView(Context context) {
        super(context);
    }

    public TabletPopUpNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        noteListView = (TabletPopUpNoteListView) findViewById(R.id.notes_view);
        addNoteView = (TabletPopUpAddNoteView) findViewById(R.id.add_note_view);


        // Listeners are set at inflation, before setCurrentPage, because initializeView may call
        // the list's listener at once for an empty page.
        noteListView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {

            @Override
            public void notifySwitchView(boolean refreshView, UserNote noteToBeEdited,
                    boolean switchToEditMode) {
                // The flags are ignored; the note, null for a new one, is handed to the form.
                addNoteView.setVisibility(View.VISIBLE);
                noteListView.setVisibility(View.GONE);
                addNoteView.reInitializeView(noteToBeEdited);
            }
        });

        addNoteView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {

            @Override
            public void notifySwitchView(boolean refreshView, UserNote userNote, boolean isEditMode) {
                // E.g. a page with no notes opens straight on the form; leaving it without saving
                // hides this pop-up, as there is no list to go back to.
                if (mNoNotes && !refreshView) {
                    setVisibility(View.GONE);
                } else {
                    addNoteView.setVisibility(View.GONE);
                    noteListView.setVisibility(View.VISIBLE);
                    if (refreshView) {
                        noteListView.refreshListView(userNote, isEditMode);
                        mNoNotes = noteListView.isNoteListEmpty();
                    }
                }
            }
        });
    }

    public void setCurrentPage(Page currentPage) {
        // The form gets the page before the list initializes, since an empty list switches to the
        // form during initializeView.
        addNoteView.setCurrentPage(currentPage);
        noteListView.initializeView(currentPage);
        mNoNotes = noteListView.isNoteListEmpty();
    }
}
