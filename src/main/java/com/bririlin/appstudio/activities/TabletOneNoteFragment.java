/*
 * Edits one note on a tablet: it shows the note's date, title and text, and lets the user save the
 * edited text, cancel, email, re-tag or delete it. `initializeFragment` must supply the note and
 * tag ids as arguments before `onCreateView`, which loads both by id and fills the views. The host
 * activity must implement both the switch and refresh listeners. Save, cancel and delete each end
 * by calling `notifySwitchFragment(null)`. Delete and tag edits also call `notifyRefreshView` with
 * the tag loaded from the arguments.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.NoteHelper;
import com.bririlin.appstudio.view.CloseViewListener;
import com.bririlin.appstudio.view.TabletEditUserTagView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabletOneNoteFragment extends AppStudioV4Fragment {

  public static final String TAG = "TabletOneNoteFragment";

  /**
   * Argument key for the id of the note being edited.
   */
  public static final String BUNDLE_KEY = "TabletOneNoteFragment.currentNoteId";

  /**
   * Argument key for the id of the tag passed to the refresh listener after a delete or a tag
   * edit.
   */
  public static final String BUNDLE_TAG_KEY = "TabletOneNoteFragment.tagId";

  /**
   * Null when no note matches the id. In that case the views stay empty and neither button gets a
   * click listener.
   */
  protected UserNote currentNote;

  /**
   * Passed to `notifyRefreshView` after a delete or a tag edit, so the list on screen can be
   * reloaded.
   */
  protected UserTag mCurrentTag;

  /**
   * Produces day, abbreviated month and four-digit year, using the default locale for the month
   * name.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

  private TabletItemBaseFragment.OnSwitchFragmentListener switchFragmentListener;

  private TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;

  private TextView tagDate;

  private TextView tagTitle;

  private EditText tagMessage;

  private Button cancelButton;

  private Button saveButton;

  /**
   * The readable database, used for deleting. Saving uses the writable one instead.
   */
  protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

  /**
   * Must run before the fragment is shown, because `onCreateView` calls `getArguments()` without a
   * null check.
   */
  public void initializeFragment(long noteId, long tagId) {
    Bundle args = new Bundle();
    args.putLong(BUNDLE_KEY, noteId);
    args.putLong(BUNDLE_TAG_KEY, tagId);
    setArguments(args);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The activity must implement both listener interfaces, or attaching throws
    // `ClassCastException`.
    switchFragmentListener = (TabletItemBaseFragment.OnSwitchFragmentListener) activity;
    refreshViewListener = (TabletItemBaseFragment.OnRefreshViewListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call the framework never invokes `onCreateOptionsMenu` for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.tablet_note_edit_page, container, false);
    tagDate = (TextView) mainView.findViewById(R.id.tag_date_edit);
    tagTitle = (TextView) mainView.findViewById(R.id.tag_title_edit);
    tagMessage = (EditText) mainView.findViewById(R.id.tag_message_edit);
    cancelButton = (Button) mainView.findViewById(R.id.cancel_action);
    saveButton = (Button) mainView.findViewById(R.id.save_action);
    // A missing key reads as 0.
    long currentNoteId = getArguments().getLong(BUNDLE_KEY);
    currentNote = UserNote.getNoteById(currentNoteId);
    long currentTagId = getArguments().getLong(BUNDLE_TAG_KEY);
    mCurrentTag = UserTag.getTagById(currentTagId);
    if (currentNote != null) {
      initializeView(currentNote);
    }
    return mainView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.tablet_note_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.menu_note_email) {
      NoteHelper.emailNote(currentNote, getActivity());
    } else if (id == R.id.menu_note_edit) {
      showEditDialog();
    } else if (id == R.id.menu_note_delete) {
      showDeleteConfirmDialog();
    }
    // Every item is reported as handled, including ids that match none of the branches.
    return true;
  }

  private View.OnClickListener cancelClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      switchFragmentListener.notifySwitchFragment(null);
    }
  };

  private View.OnClickListener saveClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Only the text and the updated date change; the title is left as it was.
      currentNote.noteText = tagMessage.getText().toString();
      currentNote.updatedDate = new Date();
      try {
        currentNote.save(AppStudioCore.getInstance().getWritableDatabase());
      } catch (DatabaseException e) {
        Log.e(TAG, "fail to save note " + e);
      }
      switchFragmentListener.notifySwitchFragment(null);
    }
  };

  public void showDeleteConfirmDialog() {
    new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete_note)
        .setMessage(R.string.delete_note_confirm_text)
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int whichButton) {
            deleteNote();
          }
        }).setNegativeButton(R.string.cancel, null).show();
  }

  public void deleteNote() {
    // The note is deleted before the refresh, so the reloaded list no longer contains it. The
    // switch then leaves this page.
    currentNote.deleteUserNote(db);
    refreshViewListener.notifyRefreshView(mCurrentTag);
    switchFragmentListener.notifySwitchFragment(null);
  }

  public void showEditDialog() {
    // Inflated with a null root, because the view becomes the content of a `PopupWindow` rather
    // than a child of this layout.
    TabletEditUserTagView tagView = (TabletEditUserTagView) LayoutInflater.from(getActivity())
        .inflate(R.layout.tablet_edit_tag_view, null);
    List<UserTag> allTags = UserTag.getAllNoteTags();
    tagView.initializeView(allTags);
    // The popup is 350 by 500 dip and focusable, so it takes key input while it is open.
    PopupWindow popupWindow = new PopupWindow(tagView,
        AppStudioCore.getInstance().convertDipToPixels(350),
        AppStudioCore.getInstance().convertDipToPixels(500), true);
    // The tag editor works on a list of notes; here that list holds only the current note.
    List<UserNote> selectedNotes = new ArrayList<UserNote>();
    selectedNotes.add(currentNote);
    tagView.setSelectedNoteList(selectedNotes);
    // `PopupWindow` needs a background before touches outside it dismiss it. The empty
    // `BitmapDrawable` gives it one.
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setOutsideTouchable(true);
    // Placed at the top-right of this fragment's window, offset by 65 dip horizontally and 80 dip
    // vertically.
    popupWindow.showAtLocation(getView(), Gravity.RIGHT | Gravity.TOP,
        AppStudioCore.getInstance().convertDipToPixels(65),
        AppStudioCore.getInstance().convertDipToPixels(80));
    tagView.setCloseViewListener(new CloseViewListener() {

      @Override
      public void notifyViewClose() {
        popupWindow.dismiss();
      }
    });
    tagView.setOnFinishEditTagListener(new TabletEditUserTagView.OnFinishEditTagListener() {

      @Override
      public void notifyEditTagFinished() {
        // The list behind the popup is refreshed, but the popup stays open until its close
        // listener dismisses it.
        refreshViewListener.notifyRefreshView(mCurrentTag);
      }
    });
  }

  public void initializeView(UserNote note) {
    tagDate.setText(dateFormat.format(note.updatedDate));
    tagTitle.setText(note.name);
    tagMessage.setText(note.noteText);
    // Places the cursor at the end of the loaded text, so typing continues after it.
    tagMessage.setSelection(tagMessage.getText().length());
    cancelButton.setOnClickListener(cancelClickListener);
    saveButton.setOnClickListener(saveClickListener);
  }
}
