/*
 * Provides one list screen with three modes, chosen by an integer action code read from the
 * launching intent: group bookmarks into a new folder, rename one bookmark and pick its folder, or
 * rename a folder and change its members. onCreate reads the action and the edit text, then
 * getBookmarkAdapter fills the shared bookmarkItemInterfaceList for the mode, and each row is
 * pre-checked from its item's selected flag. saveAction then sends the list view's checked rows,
 * resolved through the adapter, to saveNewFolder, updateBookmarks or updateFolder. deleteAction
 * asks for confirmation before removing through the bookmark manager.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BookmarkFolderItem;
import com.bririlin.appstudio.activities.BookmarkItemInterface;
import com.bririlin.appstudio.activities.BookmarkManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.smartphone.view.PhoneBookmarkAdapter;
import com.bririlin.appstudio.smartphone.view.PhoneBookmarkView;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookmarkActivity extends ListActivity {

    /**
     * Action codes are sent as decimal strings under EXTRA_KEY_ACTION, not as int extras, because
     * onCreate parses them from a string.
     */
    public static final int Add_NEW_FOLDER_ACTION = 1;
    public static final int EDIT_BOOKMARK_ACTION = 2;
    public static final int EDIT_FOLDER_ACTION = 3;

    public static final String EXTRA_KEY_ACTION = "com.bririlin.appstudio.activities.action.id";
    /**
     * For EDIT_BOOKMARK_ACTION this extra holds the bookmark title, and for EDIT_FOLDER_ACTION it
     * holds the folder name; lookups, renames and deletes all use it as the old value.
     */
    public static final String EXTRA_KEY_EDIT_TEXT = "com.bririlin.appstudio.activities.action.edit.text";

    private PhoneBookmarkAdapter adapter;
    private List<BookmarkItemInterface> bookmarkItemInterfaceList;
    private BookmarkManager bookmarkManager;

    private int action;
    private String editText;
    private PhoneBookmarkView bookmarkView;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.phone_add_bookmark_folder_page);

        AppStudioCore.getInstance().setActivityOrientation(this);

        // The extra must be a decimal string; Integer.parseInt throws NumberFormatException when
        // it is missing or not numeric.
        action = Integer.parseInt(getIntent().getStringExtra(EXTRA_KEY_ACTION));
        editText = getIntent().getStringExtra(EXTRA_KEY_EDIT_TEXT);

        bookmarkView = (PhoneBookmarkView)findViewById(R.id.phone_bookmark_view);
        bookmarkView.initializePage(action, editText);

        bookmarkManager = AppStudioCore.getInstance().getBookmarkManager();

        // getBookmarkAdapter replaces this list for the three known actions; the empty list stays
        // only for any other code.
        bookmarkItemInterfaceList = new ArrayList<BookmarkItemInterface>();
        adapter = getBookmarkAdapter();
        this.setListAdapter(adapter);

        // Single choice lets a bookmark sit in at most one folder, while the two folder modes tick
        // any number of bookmarks.
        if (action == EDIT_BOOKMARK_ACTION) {
            this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        // Without this, focusable child views in the rows would take the clicks and the rows would
        // not toggle their check state.
        this.getListView().setItemsCanFocus(false);

        // This must run after setListAdapter so that positions match adapter rows; it copies each
        // item's selected flag into the list view's check state.
        for (int i = 0; i < bookmarkItemInterfaceList.size(); i++) {
            BookmarkItemInterface itemInterface = bookmarkItemInterfaceList.get(i);
            this.getListView().setItemChecked(i, itemInterface.isSelected());
        }
    }

    /**
     * The adapter wraps this same list, so a list view position is also an index into
     * bookmarkItemInterfaceList.
     */
    public PhoneBookmarkAdapter getBookmarkAdapter() {

        switch (action) {
            case Add_NEW_FOLDER_ACTION:
                // Root-folder bookmarks are offered as candidates; the flags they carry decide
                // which start ticked.
                bookmarkItemInterfaceList = bookmarkManager.getRootFolderBookmarks();
                break;
            case EDIT_BOOKMARK_ACTION:
                bookmarkItemInterfaceList = new ArrayList<BookmarkItemInterface>();
                // A synthetic first row stands for "no folder"; updateBookmarks maps its label
                // back to a null path.
                BookmarkItemInterface noFolderItem = new BookmarkFolderItem(getString(R.string.no_folder_selected));
                bookmarkItemInterfaceList.add(noFolderItem);

                BookMarks currentBookmark = bookmarkManager.getBookmarkByTitle(editText);
                String folderName = currentBookmark.getBookmarkPath();

                // A bookmark with a null or empty path starts with the "no folder" row ticked.
                if (folderName == null || "".equals(folderName)) {
                    noFolderItem.setSelected(true);
                }

                bookmarkItemInterfaceList.addAll(bookmarkManager.getBookmarkFolders());

                for (BookmarkItemInterface item:bookmarkItemInterfaceList) {
                    // Only a folder whose label equals the bookmark's path is ticked; when the
                    // path is null, equals never matches, so only the synthetic row can be
                    // selected.
                    if (item.getLabel().equals(folderName)) {
                        item.setSelected(true);
                    }
                }
                break;
            case EDIT_FOLDER_ACTION:
                bookmarkItemInterfaceList = new ArrayList<BookmarkItemInterface>();
                // The folder's current members are ticked and placed first. For example, with
                // members A and B and one root bookmark C, rows are A, B and C, and only A and B
                // start checked.
                List<BookmarkItemInterface> list = bookmarkManager.getBookmarksWithinOneFolder(editText);
                for (BookmarkItemInterface itemInterface:list) {
                    itemInterface.setSelected(true);
                }

                bookmarkItemInterfaceList.addAll(list);
                bookmarkItemInterfaceList.addAll(bookmarkManager.getRootFolderBookmarks());
                break;
        }

        return new PhoneBookmarkAdapter(this, R.layout.phone_bookmark_row, bookmarkItemInterfaceList);
    }

    public void saveAction (View view) {
        // The text checked here is the new folder name, or the new title in bookmark mode; an
        // empty value keeps the screen open with a toast.
        if ((bookmarkView.getEditText() == null) ||
                "".equals(bookmarkView.getEditText())) {
            Toast.makeText(this,  getString(R.string.empty_folder_name), Toast.LENGTH_SHORT).show();
        } else {
            switch (action) {
                case Add_NEW_FOLDER_ACTION:
                    saveNewFolder();
                    break;
                case EDIT_BOOKMARK_ACTION:
                    updateBookmarks();
                    break;
                case EDIT_FOLDER_ACTION:
                    updateFolder();
                    break;
            }
            this.finish();
        }
    }

    public void cancelAction (View view) {
        this.finish();
    }

    public void deleteAction (View view) {
        // Add-folder mode has no case, so the delete button does nothing there.
        switch (action) {
            case EDIT_BOOKMARK_ACTION:
                showDeleteBookmarkConfirmDialog();
                break;
            case EDIT_FOLDER_ACTION:
                showDeleteFolderConfirmDialog();
                break;
        }
    }

    public void showDeleteBookmarkConfirmDialog(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.remove_bookmark_text)
                .setMessage(R.string.phone_remove_bookmark_confirm_text)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bookmark is found by its label, the title held in editText; the
                        // screen closes only on confirmation, and Cancel just dismisses the
                        // dialog.
                        bookmarkManager.deleteBookmarkByLabel(editText);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showDeleteFolderConfirmDialog(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.remove_bookmark_folder_text)
                .setMessage(R.string.remove_bookmark_folder_confirm_text)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder is removed by its path, which is the original folder name
                        // held in editText.
                        bookmarkManager.deleteBookmarkByPath(editText);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Ticked bookmarks get the new name as their path and are saved one by one, so the folder
     * comes into being through its members; an empty selection instead saves a bare folder record.
     * Each checked item must be a BookMarks instance for the cast to succeed.
     */
    public void saveNewFolder() {
        List<BookmarkItemInterface> list = getSelectedItem();
        if (list.size() > 0) {
            for (BookmarkItemInterface item : list) {
                ((BookMarks) item).setBookmarkPath(bookmarkView.getEditText());
                bookmarkManager.saveBookmark((BookMarks) item);
            }
        } else {
            bookmarkManager.saveBookmarkFolder(bookmarkView.getEditText());
        }
    }

    public List<BookmarkItemInterface> getSelectedItem() {
        List<BookmarkItemInterface> bookmarkItemList = new ArrayList<BookmarkItemInterface>();
        // getCheckedItemPositions can keep entries whose value is false for rows that were
        // unticked, so the value is tested as well as the key. For example, ticking rows 0 and 2
        // and then unticking 2 gives keys {0,2} with values {true,false}, which returns only row
        // 0.
        SparseBooleanArray checked = this.getListView().getCheckedItemPositions();
        int checkedItemsCount = checked.size();
        for (int i=0; i<checkedItemsCount; i++){
            int position = checked.keyAt(i);
            boolean isChecked = checked.valueAt(i);
            if (isChecked){
                bookmarkItemList.add(adapter.getItem(position));
            }
        }

        return bookmarkItemList;
    }

    public void updateBookmarks() {
        // The bookmark is found by its old title before the new title replaces it.
        BookMarks bookMarks = bookmarkManager.getBookmarkByTitle(editText);
        bookMarks.setPageTitle(bookmarkView.getEditText());

        if (getSelectedItem().size() > 0) {
            // In single-choice mode, at most the first checked row matters; the "no folder" row
            // and an empty selection both clear the path.
            String label = getSelectedItem().get(0).getLabel();
            if (label.equals(getString(R.string.no_folder_selected))) {
                label = null;
            }
            bookMarks.setBookmarkPath(label);
        } else {
            bookMarks.setBookmarkPath(null);
        }

        bookmarkManager.saveBookmark(bookMarks);
    }

    public void updateFolder() {
        String folderName = bookmarkView.getEditText();
        if (folderName != null) {
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            int checkedItemsCount = checkedItems.size();
            // Each row with a recorded check state is rewritten: ticked rows move into folderName,
            // and unticked rows lose their path. For example, with rows A, B and C, if the user
            // unticks B and ticks C, then A and C get folderName and B is cleared.
            for (int i = 0; i < checkedItemsCount; i++) {
                int position = checkedItems.keyAt(i);
                BookMarks bookMarks = (BookMarks)adapter.getItem(position);

                boolean isChecked = checkedItems.valueAt(i);
                if (isChecked) {
                    bookMarks.setBookmarkPath(folderName);
                } else {
                    bookMarks.setBookmarkPath(null);
                }

                bookmarkManager.saveBookmark(bookMarks);
            }

            // On rename, the delete by the old name runs only after the ticked members already
            // carry the new name.
            if(!folderName.equals(editText)) {
                bookmarkManager.deleteBookmarkByPath(editText);
            }
            // With no members left, a bare folder record is saved so the renamed or emptied folder
            // still exists.
            if (getSelectedItem().size() == 0) {
                bookmarkManager.saveBookmarkFolder(folderName);
            }
        } else {
            // With no name, every listed bookmark, including root ones, has its path cleared and
            // is saved.
            for (BookmarkItemInterface item:bookmarkItemInterfaceList) {
                BookMarks bookMarks = (BookMarks)item;
                bookMarks.setBookmarkPath(null);
                bookmarkManager.saveBookmark(bookMarks);
            }
        }
    }
}
