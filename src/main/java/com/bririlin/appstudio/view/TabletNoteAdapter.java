/*
 * Binds a list of user notes into rows showing date, title, text, the note's other tags, a
 * checkbox and a go-to-article button. Ticking a checkbox sets the note's isSelected flag and
 * starts or retitles a contextual action mode whose menu emails, retags or deletes the selected
 * notes; ending that mode clears every flag. Tapping a row asks the switch-fragment listener to
 * show a one-note fragment built by reflection from a class name in a string resource, while the
 * article button opens the note's issue page or offers a download. The main view, both listeners
 * and the current issue identifier are set from outside and read later by these handlers.
 * Selection state lives on the UserNote objects themselves.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioV4Fragment;
import com.bririlin.appstudio.activities.TabletItemBaseFragment;
import com.bririlin.appstudio.activities.TabletOneNoteFragment;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.NoteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TabletNoteAdapter extends ArrayAdapter<UserNote> {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private SQLiteDatabase db;
    private int resourceId;
    private ActionMode mActionMode;
    /**
     * Same list handed to the ArrayAdapter superclass; row positions index into it.
     */
    private List<UserNote> noteList;
    public View mainView;
    /**
     * Tag whose notes are listed: it is left out of each row's other-tags and its id goes to the
     * one-note fragment, with -1 used when it is null.
     */
    private UserTag currentTag;
    /**
     * Identifier of the issue already being viewed; null means none is open, so the article button
     * launches the page view activity instead of returning a page result.
     */
    private String mCurrentIssueIdentifier;
    private TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;
    private TabletItemBaseFragment.OnSwitchFragmentListener switchFragmentListener;
    public static final String TAG = "TabletNoteAdapter";

    public TabletNoteAdapter(Context context, int textViewResourceId,
                             List<UserNote> objects, UserTag currentTag) {
        super(context, textViewResourceId, objects);
        // Readable database used to load tags, refresh lazy issues and delete notes.
        db = AppStudioCore.getInstance().getReadableDatabase();
        resourceId = textViewResourceId;
        this.noteList = objects;
        this.currentTag = currentTag;
    }

    public void setMainView(View v) {
        mainView = v;
    }

    public void setCurrentIssueIdentifier(String currentIssueIdentifier) {
        this.mCurrentIssueIdentifier = currentIssueIdentifier;
    }

    public void setRefreshViewListener(TabletItemBaseFragment.OnRefreshViewListener listener) {
        this.refreshViewListener = listener;
    }

    public void setSwitchFragmentListener(TabletItemBaseFragment.OnSwitchFragmentListener listener) {
        this.switchFragmentListener = listener;
    }

    /**
     * Child views looked up once per inflated row and kept as the row's tag, so recycled rows skip
     * the findViewById calls.
     */
    public class ViewHolder {
        CheckBox noteCheckBox;
        TextView noteDate;
        TextView noteTitle;
        TextView noteMessage;
        Button goArticleButton;
        ImageView tagMoreImage;
        TextView tagMoreText;
        TabletMoreTagView moreTagView;
        TextView tagText;
        LinearLayout noteContainer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resourceId, parent, false);
            holder.noteCheckBox = (CheckBox) convertView.findViewById(R.id.note_item_checkbox);
            holder.noteDate = (TextView) convertView.findViewById(R.id.tag_date);
            holder.noteTitle = (TextView) convertView.findViewById(R.id.tag_title);
            holder.noteMessage = (TextView) convertView.findViewById(R.id.tag_message);
            holder.tagMoreImage = (ImageView) convertView.findViewById(R.id.tag_more);
            holder.tagMoreText = (TextView) convertView.findViewById(R.id.also_tag);
            holder.tagText = (TextView) convertView.findViewById(R.id.tag_text);
            holder.moreTagView = (TabletMoreTagView) convertView.findViewById(R.id.tag_more_container);
            holder.goArticleButton = (Button) convertView.findViewById(R.id.go_to_article);
            holder.noteContainer = (LinearLayout) convertView.findViewById(R.id.note_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // set the data for ViewHolder
        UserNote userNote = noteList.get(position);
        // detach the recycled listener so it does not update the previous row's note
        holder.noteCheckBox.setOnCheckedChangeListener(null);
        holder.noteCheckBox.setChecked(userNote.isSelected);
        holder.noteDate.setText(dateFormat.format(userNote.updatedDate));
        holder.noteTitle.setText(userNote.name);
        holder.noteMessage.setText(userNote.noteText);
        // Tags are read from the database on every bind; removing the current tag (matched by
        // equals) leaves only the note's other tags for the more-tags view.
        List<UserTag> tagList = userNote.getUserTags(db);
        tagList.remove(currentTag);
        holder.moreTagView.initializeView(holder, tagList);
        // The position is stored as an Integer so checkedChangeListener can find the note again;
        // the button and container carry the note itself.
        holder.noteCheckBox.setTag(position);
        holder.noteCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        holder.goArticleButton.setTag(userNote);
        holder.goArticleButton.setOnClickListener(articleClickListener);
        holder.noteContainer.setTag(userNote);
        holder.noteContainer.setOnClickListener(readNoteListener);
        return convertView;
    }

    /**
     * Builds a fresh list in list order on each call; it is empty when nothing is ticked, and its
     * size is the count shown in the action mode title.
     */
    public List<UserNote> getSelectedNotes() {
        List<UserNote> selectedNoteList = new ArrayList<UserNote>();
        for (UserNote note : noteList) {
            if (note.isSelected) {
                selectedNoteList.add(note);
            }
        }
        return selectedNoteList;
    }

    /**
     * Loads the class named in the string resource, creates it with its no-argument constructor,
     * casts it to TabletOneNoteFragment and passes the note and tag ids; any failure along the way
     * yields null, which readNoteListener still hands to the listener.
     */
    protected AppStudioV4Fragment getOneNoteFragment(long currentNoteId, long currentTagId) {
        AppStudioV4Fragment fragment = null;
        Class<?> tabletOneNoteFragmentClass = null;
        String className = getContext().getString(R.string.tablet_one_note_fragment);
        try {
            tabletOneNoteFragmentClass = Class.forName(className);
            fragment = (TabletOneNoteFragment) tabletOneNoteFragmentClass.newInstance();
            ((TabletOneNoteFragment)fragment).initializeFragment(currentNoteId, currentTagId);
        } catch (Throwable t) {
            fragment = null;
        }
        return fragment;
    }

    protected View.OnClickListener readNoteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            UserNote userNote = (UserNote) v.getTag();
            // -1 stands for no current tag.
            long currentTagId = -1;
            if (currentTag != null) {
                currentTagId = currentTag.getId();
            }
            switchFragmentListener.notifySwitchFragment(getOneNoteFragment(userNote.getId(), currentTagId));
        }
    };

    protected View.OnClickListener articleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Finishing the action mode first clears all selections before leaving the list.
            closeActionMode();
            UserNote userNote = (UserNote) v.getTag();
            final Issue issue = userNote.issue;
            try {
                // Loads the issue's lazily fetched fields so its state can be read.
                issue.refreshIfLazy(db);
                // An issue that is not installed only gets the download prompt; nothing is opened.
                if (issue.getIssueState() != Issue.STATE_INSTALLED) {
                    NoteHelper.showDownloadConfirmDialog(getContext(), issue);
                } else {
                    if (mCurrentIssueIdentifier == null) {
                        // open issue viewer
                        NoteHelper.setNoteResultToIssueView(getContext());
                        NoteHelper.saveNoteAsLastViewedPageId(issue, userNote.pageIdentifier);
                        NoteHelper.openPageViewActivity((Activity) getContext(), issue.getIdentifier());
                    } else {
                        // A confirmation is asked only when the constant is on and the note
                        // belongs to another issue; otherwise the page is saved as last viewed and
                        // returned as the result.
                        if (Constants.NOTE_CONFIRM_CHANGE_ISSUE && !mCurrentIssueIdentifier.equals(issue.getIdentifier())) {
                            showChangeIssueConfirmDialog(userNote.pageIdentifier, issue.getIdentifier());
                        } else {
                            NoteHelper.saveNoteAsLastViewedPageId(issue, userNote.pageIdentifier);
                            NoteHelper.setNoteResultToPageView(getContext(), userNote.pageIdentifier, issue.getIdentifier());
                        }
                    }
                }
            } catch (DatabaseException e) {
                // A database failure is logged and the click has no further effect.
                Log.e(TAG, "articleClickListener error " + e);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores checkboxes without an Integer position tag.
            if (buttonView.getTag() == null || !(buttonView.getTag() instanceof Integer)) {
                return;
            }
            int position = (Integer) buttonView.getTag();
            UserNote userNote = noteList.get(position);
            userNote.isSelected = isChecked;
            updateNote(userNote);
            // The first tick starts the action mode, whose onPrepareActionMode sets the title;
            // later ticks retitle it with the count, e.g. two ticked notes give "2 " plus the
            // selected string.
            if (isChecked) {
                if (mActionMode != null) {
                    mActionMode.setTitle(getSelectedNotes().size() + " "
                            + getContext().getString(R.string.selected));
                } else {
                    mActionMode = ((Activity) getContext())
                            .startActionMode(mActionModeCallback);
                }
            } else {
                // Unticking only updates the count; the action mode stays open even at zero.
                if (mActionMode != null) {
                    mActionMode.setTitle(getSelectedNotes().size() + " "
                            + getContext().getString(R.string.selected));
                }
            }
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.tablet_note_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getSelectedNotes().size() + " "
                    + getContext().getString(R.string.selected));
            // False tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_note_email) {
                NoteHelper.emailNotes(getSelectedNotes(), getContext());
            } else if (id == R.id.menu_note_edit) {
                showEditDialog();
            } else if (id == R.id.menu_note_delete) {
                showDeleteConfirmDialog();
            }
            // Every click is reported as handled, including ids not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every selection and redraws the rows so their checkboxes untick; nulling
            // mActionMode lets the next tick start a new mode.
            for (UserNote note : noteList) {
                if (note.isSelected) {
                    note.isSelected = false;
                }
            }
            notifyDataSetChanged();
            mActionMode = null;
        }
    };

    /**
     * finish() leads to onDestroyActionMode, which clears the selections.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }


    /**
     * Shows a toast when nothing is selected; otherwise the positive button deletes the selected
     * notes and the negative one ends the action mode, dropping the selection.
     */
    public void showDeleteConfirmDialog() {
        if (getSelectedNotes().size() == 0) {
            Toast.makeText(getContext(), R.string.no_checked_item_warning,
                    Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder alertBuilder = NoteHelper.getDeleteConfirmDialog(getContext());
            alertBuilder.setPositiveButton(R.string.delete,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            deleteSelectedNote();
                        }
                    });
            alertBuilder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            closeActionMode();
                        }
                    });
            alertBuilder.show();
        }
    }

    /**
     * Shows nothing when the helper returns no builder; only the positive button returns the page
     * result, and this path does not save a last viewed page.
     */
    public void showChangeIssueConfirmDialog(final String pageIdentifier, final String issueIdentifier) {
        AlertDialog.Builder alterBuilder = NoteHelper.getChangeIssueConfirmDialog(getContext());
        if (alterBuilder != null) {
            alterBuilder.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NoteHelper.setNoteResultToPageView(getContext(), pageIdentifier, issueIdentifier);
                }
            });
            alterBuilder.show();
        }
    }

    /**
     * Each selected note is removed from the adapter and deleted from the database, then the
     * refresh listener is told with a null tag and the action mode is ended.
     */
    public void deleteSelectedNote() {
        List<UserNote> deleteList = getSelectedNotes();
        for (UserNote userNote : deleteList) {
            this.remove(userNote);
            userNote.deleteUserNote(db);
        }
        notifyDataSetChanged();
        refreshViewListener.notifyRefreshView(null);
        closeActionMode();
    }

    /**
     * Finds the note by equals and writes it back in place only for an index above zero; returns
     * the index, or -1 when the note is absent.
     */
    public int updateNote(UserNote userNote) {
        final int index = noteList.indexOf(userNote);
        if (index > 0) {
            noteList.set(index, userNote);
        }
        return index;
    }

    /**
     * Opens a 350 by 500 dp tag editor for the selected notes, offset 65 and 80 dp from the top
     * right of mainView, which must have been set; the background drawable plus outside-touchable
     * let a touch outside dismiss it.
     */
    public void showEditDialog() {
        if (getSelectedNotes().size() == 0) {
            Toast.makeText(getContext(), R.string.no_checked_item_warning,
                    Toast.LENGTH_SHORT).show();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final TabletEditUserTagView popupView = (TabletEditUserTagView) inflater.inflate(R.layout.tablet_edit_tag_view, null);
            popupView.initializeView(UserTag.getAllNoteTags());
            final PopupWindow popupWindow = new PopupWindow(popupView, AppStudioCore.getInstance().convertDipToPixels(350),
                    AppStudioCore.getInstance().convertDipToPixels(500), true);
            popupView.setSelectedNoteList(getSelectedNotes());
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAtLocation(mainView, Gravity.RIGHT | Gravity.TOP, AppStudioCore.getInstance().convertDipToPixels(65), AppStudioCore.getInstance().convertDipToPixels(80));
            popupView.setCloseViewListener(new CloseViewListener() {

                @Override
                public void notifyViewClose() {
                    popupWindow.dismiss();
                }
            });

            popupView.setOnFinishEditTagListener(new TabletEditUserTagView.OnFinishEditTagListener() {

                @Override
                public void notifyEditTagFinished() {
                    // After retagging, the list is refreshed for the current tag and the selection
                    // is dropped.
                    refreshViewListener.notifyRefreshView(currentTag);
                    closeActionMode();
                }
            });
        }
    }

}
