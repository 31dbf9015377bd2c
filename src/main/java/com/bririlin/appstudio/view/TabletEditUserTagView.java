/*
 * Applies one tag choice to a batch of bookmarks and notes at once. After inflation,
 * initializeView must run first: it fills a multi-choice list from allTagList and wires the
 * buttons, the no-tag checkbox and row clicks. setSelectedBookmarkList and setSelectedNoteList
 * then read each item's tags and pre-check the tags every item shares, or tick the no-tag box when
 * they share none. Saving replaces each item's tags with the checked set, notifies
 * finishEditTagListener, then closes through closeViewListener, so both listeners have to be set
 * before the buttons are used. The no-tag box and the list exclude each other: ticking the box
 * clears every row, and clicking a row unticks the box.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;

import java.util.ArrayList;
import java.util.List;

public class TabletEditUserTagView extends RelativeLayout {

    protected CheckBox noTagCheckBox;
    /**
     * Only ticking clears the list; requestLayout makes the rows redraw without checks. Unticking
     * leaves the list as it is, so no earlier choice comes back.
     */
    private transient CompoundButton.OnCheckedChangeListener noTagCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                tagListView.clearChoices();
                tagListView.requestLayout();
            }
        }
    };
    protected ListView tagListView;
    protected Button saveButton;
    protected Button cancelButton;
    protected TagListAdapter tagListAdapter;
    protected RelativeLayout checkBoxContainer;
    protected CloseViewListener closeViewListener;
    protected OnFinishEditTagListener finishEditTagListener;
    protected List<UserTag> allTagList;
    /**
     * Replaced by the setters; save walks both lists, so every item set here gets its tags
     * rewritten.
     */
    protected List<UserBookmark> selectedBookmarkList = new ArrayList<UserBookmark>();
    protected List<UserNote> selectedNoteList = new ArrayList<UserNote>();
    /**
     * Holds the shared tags of the last list set; for several items this is the first fetched list
     * after retainAll has changed it.
     */
    private List<UserTag> preSelectedUserTags = new ArrayList<UserTag>();
    /**
     * Taken once when the view is built and used both for reads and for the tag writes in save.
     */
    protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

    public TabletEditUserTagView(Context context) {
        super(context);
    }

    public TabletEditUserTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletEditUserTagView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagListView = (ListView) findViewById(R.id.tag_list_view);
        saveButton = (Button) findViewById(R.id.save_action);
        cancelButton = (Button) findViewById(R.id.cancel_action);
        noTagCheckBox = (CheckBox) findViewById(R.id.no_tag_check_box);
        checkBoxContainer = (RelativeLayout) findViewById(R.id.no_category_row);
    }
    
    public interface OnFinishEditTagListener {
        public void notifyEditTagFinished();
    }

    public void initializeView(List<UserTag> tagList) {
        tagListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // With focusable children off, row clicks reach the list, so its item listener and checked
        // state both update.
        tagListView.setItemsCanFocus(false);
        allTagList = tagList;
        // The adapter is backed by allTagList itself, so list positions and allTagList indexes
        // line up.
        tagListAdapter = new TagListAdapter(getContext(), R.layout.tablet_tag_selected_row, allTagList);
        tagListView.setAdapter(tagListAdapter);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // save fires the finish listener before the view is closed.
                TabletEditUserTagView.this.save();
                TabletEditUserTagView.this.closeViewListener.notifyViewClose();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                TabletEditUserTagView.this.closeViewListener.notifyViewClose();
            }
        });
        
        noTagCheckBox.setOnCheckedChangeListener(noTagCheckChangedListener);
        // Lets the whole no-tag row toggle the box, which in turn runs noTagCheckChangedListener.
        checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                noTagCheckBox.setChecked(!noTagCheckBox.isChecked());
            }
        });
        
        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row click unticks the box, so a checked row and a ticked box never show
                // together.
                noTagCheckBox.setChecked(false);                
            }
        });

    }
    
    /**
     * For each item, tags it has that are not checked are removed, then checked tags it lacks are
     * added. Item tags {A, B} with {B, C} checked remove A and add C; with nothing checked every
     * tag of the item is removed.
     */
    public void save() {
        //Remove old tag and add new tag (include 0 tag)
        List<UserTag> selectedTags = getSelectedItems();
        for (UserBookmark userBookmark : selectedBookmarkList) {
            // Current tags are read per item, since items in one batch can carry different tags.
            List<UserTag> currentTagList = userBookmark.getUserTags(db);
            for (UserTag userTag : currentTagList) {
                if (!selectedTags.contains(userTag)) {
                    userBookmark.removeTag(db, userTag);
                }
            }
            for (UserTag userTag : selectedTags) {
                if (!currentTagList.contains(userTag)) {
                    userBookmark.addTag(db, userTag);
                }
            }
        }
        for (UserNote userNote : selectedNoteList) {
            List<UserTag> currentTagList = userNote.getUserTags(db);
            for (UserTag userTag : currentTagList) {
                if (!selectedTags.contains(userTag)) {
                    userNote.removeTag(db, userTag);
                }
            }
            for (UserTag userTag : selectedTags) {
                if (!currentTagList.contains(userTag)) {
                    userNote.addTag(db, userTag);
                }
            }
        }
        finishEditTagListener.notifyEditTagFinished();
    }

    public void setCloseViewListener(CloseViewListener listener) {
        closeViewListener = listener;
    }

    public void setOnFinishEditTagListener(OnFinishEditTagListener listener) {
        finishEditTagListener = listener;
    }

    public void setSelectedBookmarkList(List<UserBookmark> userBookmarkList) {
        selectedBookmarkList = userBookmarkList;
        // One tag list per bookmark, in the order given, is passed on for intersection.
        List<List<UserTag>> tagListList = new ArrayList<List<UserTag>>(); 
        for (UserBookmark bookmark : userBookmarkList) {
            tagListList.add(bookmark.getUserTags(db));
        }
        setCheckedItemInListView(tagListList);
    }
    
    public void setSelectedNoteList(List<UserNote> userNoteList) {
        selectedNoteList = userNoteList;
        List<List<UserTag>> tagListList = new ArrayList<List<UserTag>>(); 
        for (UserNote userNote : userNoteList) {
            tagListList.add(userNote.getUserTags(db));
        }
        setCheckedItemInListView(tagListList);
    }
    
    public void setCheckedItemInListView(List<List<UserTag>> tagListList) {
        //Find intersection between these UserTag list
        int size = tagListList.size();
        // The intersection is folded pairwise: lists {A, B, C}, {B, C}, {C, D} give {B, C} after
        // the first two, then {C} once the third list is filtered against that result.
        if (size > 1) {
            preSelectedUserTags = getIntersection(tagListList.get(0), tagListList.get(1));
            for (int i = 2; i < size; i++) {
                preSelectedUserTags = getIntersection(tagListList.get(i), preSelectedUserTags);
            }
        } else {
            // A single item's own tag list is used directly as the pre-selected set.
            preSelectedUserTags = tagListList.get(0);
        }

        //Set check true when showing list of tag, if a tag contained in the intersection above list.
        for (UserTag tag : preSelectedUserTags) {
            int position = allTagList.indexOf(tag);
            // Checks are only added here, never cleared, so calling both setters leaves the union
            // of both results checked.
            tagListView.setItemChecked(position, true);
        }
        
        if (preSelectedUserTags.size() == 0) {
            // Ticking the box also runs its listener, which clears any checked rows.
            noTagCheckBox.setChecked(true);
        }
    }

    public List<UserTag> getIntersection(List<UserTag> userTags1, List<UserTag> userTags2) {
        // retainAll changes userTags1 in place and returns that same list, so the caller's first
        // argument loses every tag not in the second.
        userTags1.retainAll(userTags2);
        return userTags1;
    }

    public List<UserTag> getSelectedItems() {
        List<UserTag> selectedTags = new ArrayList<UserTag>();
        // The array can keep false entries for rows checked and then unchecked, hence the valueAt
        // test below.
        SparseBooleanArray checkedItems = tagListView.getCheckedItemPositions();
        int checkedItemsCount = checkedItems.size();
        for (int i = 0; i < checkedItemsCount; i++) {
            int position = checkedItems.keyAt(i);
            boolean isChecked = checkedItems.valueAt(i);
            if (isChecked) {
                // Positions index the adapter, which is backed by allTagList.
                selectedTags.add(tagListAdapter.getItem(position));
            }
        }
        return selectedTags;
    }

    /**
     * Shows each tag's name in a row inflated from the given layout; a ViewHolder kept in the
     * row's tag caches the title view, so recycled rows skip findViewById.
     */
    public class TagListAdapter extends ArrayAdapter<UserTag> {

        private int resourceId;
        private List<UserTag> tagList;

        public TagListAdapter(Context context, int textViewResourceId, List<UserTag> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
            tagList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(resourceId, parent, false);
                viewHolder.tagTitle = (TextView) convertView.findViewById(R.id.tag_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            UserTag userTag = tagList.get(position);
            viewHolder.tagTitle.setText(userTag.name);
            return convertView;
        }

        private class ViewHolder {

            TextView tagTitle;
        }
    }
}
