/*
 * Shows the notes of one page and swaps between a note list and an add or edit note view held in
 * the same layout. Each view reports through an OnNoteSwitchViewListener, and the listener hides
 * that view, slides the other one in and resets the title. The page comes from the PAGE_ID extra
 * and is handed to both views once, in onCreate.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.smartphone.view.PhoneAddNoteView;
import com.bririlin.appstudio.smartphone.view.PhonePageNoteListView;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;

public class PhonePageNotesActivity extends PhoneActionBarBaseActivity{

    protected PhonePageNoteListView mPageNoteListView;
    protected PhoneAddNoteView mAddNoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_page_notes_page);
        setActionBar(PhonePageNotesActivity.this.getString(R.string.note_title));
        initializeView();
    }

    public void initializeView() {
        mPageNoteListView = (PhonePageNoteListView) findViewById(R.id.notes_view);
        mAddNoteView = (PhoneAddNoteView) findViewById(R.id.add_note_view);
        mPageNoteListView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {
            public void notifySwitchView(boolean isNoteEnabled, UserNote selectedNote, boolean isEditNote) {
                // Switching to the editor slides it in from the right, hides the list and reloads
                // the editor with the selected note before the title is picked from isEditNote.
                mAddNoteView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in));
                mAddNoteView.setVisibility(View.VISIBLE);
                mPageNoteListView.setVisibility(View.GONE);
                mAddNoteView.reInitializeView(selectedNote);
                String title = isEditNote ? getString(R.string.edit_note) : getString(R.string.add_note);
                updateTitle(title);
            }
        });

        mAddNoteView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {
            public void notifySwitchView(boolean fromEditNote, UserNote note, boolean isEditNote) {
                mAddNoteView.setVisibility(View.GONE);
                mPageNoteListView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_in));
                mPageNoteListView.setVisibility(View.VISIBLE);
                // The list is reloaded with the returned note only when the first flag is true;
                // otherwise it is shown again as it was.
                if (fromEditNote) {
                    mPageNoteListView.refreshListView(note, isEditNote);
                }
                updateTitle(getString(R.string.note_title));
            }
        });
        String pageIdentifier = getIntent().getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID");
        // The page is read once from the readable database, and both views share this same object.
        Page currentPage = Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), pageIdentifier);
        setCurrentPage(currentPage);
    }

    /*
    * Initialize all views for current page
    * */
    public void setCurrentPage(Page page) {
        // The add view gets the page before the list view is initialized, so both refer to the
        // same page before the list starts loading.
        mAddNoteView.setCurrentPage(page);
        mPageNoteListView.initializeView(page);
    }

    public void updateTitle(String title){
        // getActionBar exists only from API 11, so older platforms skip it and rely on
        // mHeaderText; either title target may be absent, hence both null checks.
        if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
            getActionBar().setTitle(title);
        }
        if(mHeaderText != null){
            mHeaderText.setText(title);
        }
    }
}
