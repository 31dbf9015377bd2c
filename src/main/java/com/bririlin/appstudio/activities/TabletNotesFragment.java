/*
 * Shows notes in a grid, either the notes of one tag or, when there is no usable tag, the notes
 * that have no category. `newInstance` stores the tag id in the arguments, and `onCreateView`
 * reads it back into `currentSelectedUserTag` before the first `updateView`. `updateView(UserTag)`
 * loads the list, toggles the empty text against the grid, then rebuilds the adapter. Each new
 * adapter receives the base class's refresh listener and the activity's switch listener.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.view.TabletNoteAdapter;

import java.util.List;

public class TabletNotesFragment extends TabletItemBaseFragment{
  
  /**
   * `newInstance` stores the tag id under this key only for a non-null tag, so a fragment made
   * without a tag has no arguments and shows the no-category notes.
   */
  public static final String BUNDLE_KEY = "TabletNotesFragment.currentTagId";
  
  /**
   * Replaced each time `updateView` receives a non-empty list. For an empty list the previous
   * adapter, or null, is kept.
   */
  private TabletNoteAdapter noteAdapter;
  
  private OnSwitchFragmentListener switchFragmentListener;
  
  private UserTag currentSelectedUserTag;
  
  public static TabletNotesFragment newInstance(UserTag tag){
    TabletNotesFragment fragment = new TabletNotesFragment();
    if (tag != null){
      Bundle bundle = new Bundle();
      bundle.putLong(BUNDLE_KEY, tag.getId());
      fragment.setArguments(bundle);
    }
    return fragment;
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement `OnSwitchFragmentListener`, or attaching throws
    // `ClassCastException`. The listener is passed to every adapter built later.
    switchFragmentListener = (OnSwitchFragmentListener)activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =  super.onCreateView(inflater, container, savedInstanceState);
    if (getArguments() != null){
      currentSelectedUserTag = UserTag.getTagById(getArguments().getLong(BUNDLE_KEY));
    }
    updateView(currentSelectedUserTag);
    return view;
  }

  @Override
  protected ArrayAdapter getAdapter() {
    return noteAdapter;
  }
  
  @Override
  protected void setEmptyTextView(UserTag userTag) {
    String name = null;
    // A null tag shows the no-category label in the empty message instead of a tag name.
    if (userTag == null){
      name = getString(R.string.no_category_text);
    }else{
      name = userTag.name;
    }
    emptyTextView.setText(String.format(getString(R.string.empty_note_message), name));
  }
  
  public void showEmptyView(boolean showEmptyView, String category){
    if (showEmptyView){
      emptyTextView.setVisibility(View.VISIBLE);
      mainGridView.setVisibility(View.GONE);
    }else{
      emptyTextView.setVisibility(View.GONE);
      mainGridView.setVisibility(View.VISIBLE);
    }
    // The text is set whether or not the empty view is shown.
    emptyTextView.setText(category);
  }
  
  public void refreshView(UserTag tag){
    super.refreshView(tag);
    // A null tag does not reload the grid; it only ends any action mode open on the current
    // adapter.
    if (tag != null){
      updateView(tag);
    }else if (noteAdapter != null){
      noteAdapter.closeActionMode();
    }
  }

  public int getNumColumns() {
    // One column in portrait and two otherwise.
    int portraitColumns = 1;
    if (isPortrait()) {
      return portraitColumns;
    }else {
      return portraitColumns * 2;
    }
  }

  public void updateView(UserTag tag) {
    List<UserNote> noteList = null;
    // A tag whose name is null is treated like no tag, so uncategorised notes are shown.
    if (tag != null && tag.name != null){
      noteList = tag.getCurrentNotes(db);
    }else{
      noteList = UserNote.getNoCategoryNotes(db);
    }
    showEmptyView(noteList.size() <= 0, tag);
    updateView(noteList, tag);
  }

  public void updateView(List<UserNote> noteList, UserTag tag) {
    // Any action mode of the adapter being replaced is closed first, so it is not left attached to
    // stale rows.
    if (noteAdapter != null){
      noteAdapter.closeActionMode();
    }
    mainGridView.setNumColumns(getNumColumns());
    // An empty list builds no adapter, so the grid keeps its old one. `updateView(UserTag)` has
    // already hidden the grid in that case.
    if (noteList.size() > 0){
      noteAdapter = new TabletNoteAdapter(getActivity(), 
          R.layout.tablet_note_row_in_table, noteList, tag);
      noteAdapter.setRefreshViewListener(refreshViewListener);
      noteAdapter.setMainView(mainGridView);
      // Read from the host activity's intent. It is null when the extra is absent.
      String currentIssueName = getActivity().getIntent().
          getStringExtra("page_view_activity_extra_issue");
      noteAdapter.setCurrentIssueIdentifier(currentIssueName);
      mainGridView.setAdapter(noteAdapter);
      noteAdapter.setSwitchFragmentListener(switchFragmentListener);
    }
  }
}
