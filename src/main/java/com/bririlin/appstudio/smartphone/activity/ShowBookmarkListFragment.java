/*
 * Lists bookmarks in an expandable list: bookmarks outside any folder come first as childless
 * groups, then each folder is a group whose children are its bookmarks. Picking a bookmark sets
 * the host activity's result to the bookmark's page and issue and finishes the host. When the
 * bookmark's issue differs from the issue of currentPageIdentifier, a confirmation dialog may come
 * first. The adapter is rebuilt in onResume, and its constructor writes selectedGroupPosition and
 * selectedChildPosition, which onResume then uses to select and expand the current page's
 * bookmark. Long presses open PhoneBookmarkActivity with an action id and the item's label.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ExpandableListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BookmarkItemInterface;
import com.bririlin.appstudio.activities.BookmarkManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShowBookmarkListFragment extends ExpandableListFragment {
    private final static String TAG = "BookmarksListFragment";

    /**
     * Page shown by the host, used to find its bookmark for the initial selection and its issue
     * for the change-issue check; it must be set before onResume, because the adapter constructor
     * reads it.
     */
    private String currentPageIdentifier;
    /**
     * -1 means nothing is selected; both fields are written by the adapter constructor and by
     * notifyAdapterChanged.
     */
    private int selectedGroupPosition = -1;
    private int selectedChildPosition = -1;

    private BookmarksListAdapter adapter;

    public void setCurrentPageIdentifier(String pageIdentifier) {
        this.currentPageIdentifier = pageIdentifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smartphone_show_bookmarks_list_fragment,
                container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter on each resume re-reads the bookmarks and recomputes the selection from
        // the current page.
        adapter = new BookmarksListAdapter();
        setListAdapter(adapter);

        // A match among root bookmarks sets only the group index, so with the child index still at
        // -1 it falls into the reset branch below.
        if (selectedChildPosition != -1 && adapter.hasChildAt(selectedGroupPosition, selectedChildPosition)) {
            getExpandableListView().setSelectedChild(selectedGroupPosition, selectedChildPosition, true);
            getExpandableListView().expandGroup(selectedGroupPosition);
        } else {
            selectedChildPosition = selectedGroupPosition = -1;
        }

        // The flat position is group plus child plus one, e.g. group 2 and child 3 gives 6; after
        // the reset both are -1 and the sum is -1.
        getExpandableListView().setSelection(selectedGroupPosition + selectedChildPosition + 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExpandableListView listView = getExpandableListView();
        // Child clicks go to this fragment's own onChildClick below.
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent,
                    View v, int groupPosition,
                    long id) {
                // Group items that are BookMarks are opened with child position -1; other groups
                // do nothing here, and returning false keeps the list's default expand or
                // collapse.
                BookmarkItemInterface item = (BookmarkItemInterface)adapter.getGroup(groupPosition);
                if (item instanceof BookMarks) {
                    handleItemClickAction((BookMarks)item, groupPosition, -1);
                }
                return false;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                BookmarkItemInterface item = null;
                // The id is decoded as a packed position. A child press always sends action "2"; a
                // group press sends "2" for a BookMarks item and "3" otherwise, each with the
                // item's label. Returning false leaves the event unconsumed.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    item = (BookmarkItemInterface)adapter.getChild(groupPosition, childPosition);
                    setItemLongClickAction("2", item.getLabel());
                }

                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    item = (BookmarkItemInterface)adapter.getGroup(groupPosition);
                    if (item instanceof BookMarks) {

                        setItemLongClickAction("2", item.getLabel());
                    } else {
                        setItemLongClickAction("3", item.getLabel());
                    }
                }

                return false;
            }
        });
    }

    /**
     * Starts PhoneBookmarkActivity with the action id and label as string extras; no result is
     * awaited.
     */
    public void setItemLongClickAction(String actionId, String editText) {
        Intent intent = new Intent(getActivity(), PhoneBookmarkActivity.class);
        intent.putExtra("com.bririlin.appstudio.activities.action.id", actionId);
        intent.putExtra("com.bririlin.appstudio.activities.action.edit.text", editText);
        startActivity(intent);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent,
            View v, int groupPosition, int childPosition,
            long id) {
        // Children come only from folder lists, and the cast requires every folder entry to be a
        // BookMarks.
        BookMarks item = (BookMarks)adapter.getChild(groupPosition, childPosition);
        handleItemClickAction(item, groupPosition, childPosition);
        return false;
    }

    /**
     * Records the clicked row so the selection fields point at it, then makes the adapter redraw
     * its rows.
     */
    public void notifyAdapterChanged(int groupPosition, int childPosition) {
        selectedChildPosition = childPosition;
        selectedGroupPosition = groupPosition;
        adapter.notifyDataSetChanged();
    }

    public void handleItemClickAction(BookMarks bookmark, int groupPosition, int childPosition) {
        String pageIdentifier = bookmark.getPageIdentifier();

        String lastViewedIssueId = getIssueIdByPage(currentPageIdentifier);
        String itemIssueId = getIssueIdByPage(pageIdentifier);

        // With the confirmation flag off, the bookmark opens at once. With it on, the two issue
        // ids must be equal and non-null, so a bookmark whose page has no issue also gets the
        // dialog. Example: current page in issue A and bookmark in issue B leads to the dialog.
        if (!Constants.BOOKMARK_CONFIRM_CHANGE_ISSUE || (itemIssueId != null && itemIssueId.equals(lastViewedIssueId))) {
            // The result is set and the host finished before the clicked position is recorded.
            setActivityResult(bookmark);
            notifyAdapterChanged(groupPosition, childPosition);
        } else {
            showIssueChangedDialog(bookmark, groupPosition,
                    childPosition);
        }
    }

    public void setActivityResult(BookMarks bookmark) {
        Intent intent = new Intent();

        String pageIdentifier = bookmark.getPageIdentifier();
        intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageIdentifier);
        // The issue is looked up again from the page, so this extra is null when the page is not
        // found.
        intent.putExtra("page_view_activity_extra_issue", getIssueIdByPage(pageIdentifier));

        Activity parent = getActivity();
        // The result goes on the host activity, which is then finished, so whoever started the
        // host receives the page and issue extras.
        parent.setResult(Activity.RESULT_OK, intent);
        parent.finish();
    }

    public void showIssueChangedDialog(final BookMarks bookmark, final int groupPosition, final int childPosition) {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.change_issue)
                .setMessage(R.string.change_issue_message)
                .setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        setActivityResult(bookmark);
                        notifyAdapterChanged(groupPosition, childPosition);
                    }

                })
                .setNegativeButton(R.string.no_thanks, null)
                .show();
    }

    /**
     * Returns null when no page matches pageId; if refreshing a lazily loaded issue fails, the
     * error is logged and the identifier is read anyway.
     */
    public String getIssueIdByPage(String pageId) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(db, pageId);
        String issueIdentifier = null;
        if (page != null) {
            Issue issue = page.getIssue();
            try {
                issue.refreshIfLazy(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "fail to get issue by page " + e);
            }
            issueIdentifier = issue.getIdentifier();
        }
        return issueIdentifier;
    }

    private class BookmarksListAdapter extends BaseExpandableListAdapter {

        /**
         * groups and children are parallel lists: children.get(i) holds the bookmarks of
         * groups.get(i), or null for a root bookmark.
         */
        private List<BookmarkItemInterface> groups = new ArrayList<BookmarkItemInterface>();
        private List<List<BookmarkItemInterface>> children = new ArrayList<List<BookmarkItemInterface>>();
        /**
         * Count of leading root bookmark groups; any group index at or above it is a folder, which
         * decides both the row type and the layout.
         */
        private int rootBookmarkSize = 0;

        /**
         * Construct bookmark adapter, and initialize groups, children data
         */
        public BookmarksListAdapter() {
            // Any exception leaves the lists as filled so far and is only logged, so the list may
            // show fewer groups or none.
            try {
                BookmarkManager bookmarkManager = new BookmarkManager();
                BookMarks currentBookMarks = bookmarkManager.getBookmarkByPageIdentifier(currentPageIdentifier);

                // add root bookmarks
                List<BookmarkItemInterface> rootBookmark = bookmarkManager.getRootFolderBookmarks();
                rootBookmarkSize = rootBookmark.size();
                for (BookmarkItemInterface bookmark : rootBookmark) {
                    groups.add(bookmark);
                    children.add(null);
                }
                if (currentBookMarks != null) {
                    // indexOf gives -1 when the current bookmark is not among the root bookmarks.
                    selectedGroupPosition = groups.indexOf(currentBookMarks);
                }

                // add folder's bookmarks
                List<BookmarkItemInterface> folderList = bookmarkManager.getBookmarkFolders();
                for (BookmarkItemInterface item : folderList) {
                    groups.add(item);

                    List<BookmarkItemInterface> subBookmarks = item.getSubBookmarks();
                    children.add(subBookmarks);

                    if (currentBookMarks != null && subBookmarks.contains(currentBookMarks)) {
                        selectedChildPosition = subBookmarks.indexOf(currentBookMarks);
                        // A match inside a folder overrides a root match, and the group index
                        // counts the root groups first, e.g. with 3 root bookmarks the first
                        // folder is group 3.
                        selectedGroupPosition = groups.indexOf(item);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to initialize bookmarks adapter.");
            }
        }

        public boolean hasChildAt(int groupPosition, int childPosition) {
            boolean hasChild = false;

            // Returns false for out-of-range groups, root bookmark groups and child indexes past
            // the folder's end, so onResume can check before selecting.
            if (children.size() > groupPosition) {
                List<BookmarkItemInterface> pageGroup = children.get(groupPosition);
                // a bookmark outside the folders is a group without children
                if (pageGroup != null && pageGroup.size() > childPosition) {
                    hasChild = true;
                }
            }

            return hasChild;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // A root bookmark group has a null entry here; getChildrenCount reports 0 for it, so
            // the list never asks for its children.
            List<BookmarkItemInterface> pageGroup = children.get(groupPosition);
            return pageGroup.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child and group ids are simply positions.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<BookmarkItemInterface> pageGroup = children.get(groupPosition);
            int count = 0;
            if (pageGroup != null) {
                count = pageGroup.size();
            }
            return count;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            BookmarkItemInterface page = (BookmarkItemInterface)getChild(groupPosition, childPosition);
            // Inflates a row only when no recycled view is passed, then sets just the label text.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                convertView = inflater.inflate(R.layout.smartphone_show_bookmarks_list_child_row, parent, false);
            }

            TextView textView = (TextView)convertView.findViewById(R.id.textView);
            textView.setText(page.getLabel());

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * A bookmark group has two types, root bookmark and folder;
         * each type uses its own row layout.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            BookmarkItemInterface section = ( BookmarkItemInterface)getGroup(groupPosition);
            String title = section.getLabel();
            LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
            if (convertView == null) {
                // Folder groups use the group row layout and root bookmarks reuse the child row
                // layout, matching getGroupType so recycled views keep the right layout.
                if (groupPosition >= rootBookmarkSize) {
                    convertView = inflater.inflate(R.layout.smartphone_show_bookmarks_list_row, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.smartphone_show_bookmarks_list_child_row, parent, false);
                }
            }

            TextView textView = (TextView)convertView.findViewById(R.id.textView);
            textView.setText(title);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.group_indicator);
            // Only layouts that contain a group_indicator view get the arrow, which shows the
            // close icon when expanded and the open icon when collapsed.
            if (imageView != null) {
                if (isExpanded) {
                    imageView.setImageResource(R.drawable.expander_close_holo_dark);
                } else {
                    imageView.setImageResource(R.drawable.expander_open_holo_dark);
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getGroupType(int groupPosition) {
            int groupType = 0;
            // Type 0 for root bookmarks and 1 for folders; getGroupTypeCount returns 2 to match.
            if (groupPosition >= rootBookmarkSize) {
                groupType = 1;
            }
            return groupType;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

    }

}
