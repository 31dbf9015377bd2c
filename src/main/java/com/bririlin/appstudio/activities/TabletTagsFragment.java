/*
 * Lists tags for a tablet screen, with two fixed rows above the list, "no category" and
 * "favourites", and reports the chosen tag to the host through `OnTagSelectedListener`. Subclasses
 * supply the tags and the counts. This class handles highlighting, creating tags and deleting
 * several tags at once. The selection is kept in `selectedRowIndex`: -2 for no category, -1 for
 * favourites, and the adapter position otherwise. Both `getView` and the fixed containers colour
 * themselves from this value. `onCreateView` finds the views, and `onActivityCreated` then builds
 * the adapter, attaches the listeners and calls the `setTagProperty` hook, in that order.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.view.TabletCreateTagView;

import java.util.ArrayList;
import java.util.List;

public abstract class TabletTagsFragment extends AppStudioV4Fragment {

  protected TagListAdapter tagListAdapter;

  private ListView tagListView;

  protected TabletCreateTagView tagCreatedView;

  protected TextView noCategoryNumber;

  protected TextView favoritesNumber;

  protected RelativeLayout noCategoryTagContainer;

  protected RelativeLayout favoritesTagContainer;

  private OnTagSelectedListener selectedListener;

  protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

  /**
   * Starts at `NO_CATEGORY_INDEX`. Adapter positions are never negative, so at first no list row
   * matches and none is highlighted.
   */
  protected int selectedRowIndex = -2;

  /**
   * Both special indexes are negative so they cannot equal a list position, which lets
   * `selectedRowIndex` hold either kind.
   */
  public static final int NO_CATEGORY_INDEX = -2;

  public static final int FAVOURITES_INDEX = -1;

  protected View.OnClickListener itemClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // `getView` stores the row's position on the row view under `R.id.positionId`, so the click
      // can be mapped back to its tag.
      int position = (Integer) v.getTag(R.id.positionId);
      UserTag tag = tagListAdapter.getItem(position);
      handleOnTagItemClick(tag, position);
    }
  };

  protected CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // The checkbox's plain tag holds its position, set in `getView`. The check skips checkboxes
      // that were never given one.
      if (buttonView.getTag() != null && buttonView.getTag() instanceof Integer) {
        int position = (Integer) buttonView.getTag();
        UserTag tag = tagListAdapter.getItem(position);
        // The selection is stored on the `UserTag` itself, not on the view, so it survives row
        // recycling and is what `getSelectedTags` reads.
        tag.isSelected = isChecked;
        // The first checked box starts the contextual action mode, whose `onPrepareActionMode`
        // sets the title. Later checks, and any unchecks, only update the count in the title.
        if (isChecked) {
          if (mActionMode != null) {
            mActionMode.setTitle(tagListAdapter.getSelectedTags().size() + " "
                + getResources().getString(R.string.selected));
          } else {
            mActionMode = getActivity().startActionMode(mActionModeCallback);
          }
        } else {
          if (mActionMode != null) {
            mActionMode.setTitle(tagListAdapter.getSelectedTags().size() + " "
                + getResources().getString(R.string.selected));
          }
        }
      }
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement `OnTagSelectedListener`, or attaching throws
    // `ClassCastException`.
    selectedListener = (OnTagSelectedListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.tablet_tag_list_page, container, false);
    tagListView = (ListView) view.findViewById(R.id.tag_list_view);
    tagCreatedView = (TabletCreateTagView) view.findViewById(R.id.tag_created_view);
    noCategoryNumber = (TextView) view.findViewById(R.id.no_category_tag_number);
    favoritesNumber = (TextView) view.findViewById(R.id.favorites_tag_number);
    noCategoryTagContainer = (RelativeLayout) view.findViewById(R.id.no_category_tag);
    favoritesTagContainer = (RelativeLayout) view.findViewById(R.id.favourites_tag);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter must exist before the listeners run, because their handlers read
    // `tagListAdapter`. `setTagProperty` comes last, so subclasses can adjust a view that is fully
    // set up.
    initializeView();
    setUpListeners();
    setTagProperty();
  }

  /**
   * An empty hook that subclasses may override. It runs once, at the end of `onActivityCreated`.
   */
  public void setTagProperty() {
  }

  public void notifySelectedRowIndexChanged(UserTag tag) {
    // Maps a tag to its row index. Null means no category. A tag whose name equals the favourites
    // string gets -1, which is `FAVOURITES_INDEX`. Any other tag gets its position in the adapter,
    // found with `getPosition`, which compares with `equals`.
    int index = NO_CATEGORY_INDEX;
    if (tag != null) {
      if (getString(R.string.favourites_tag).equals(tag.name)) {
        index = -1;
      } else {
        index = tagListAdapter.getPosition(tag);
      }
    }
    notifySelectedRowIndexChanged(index);
  }

  public void setUpListeners() {
    tagCreatedView.setTagCreatedListener(new TabletCreateTagView.TagCreatedListener() {

      @Override
      public void notifyTagCreated(UserTag createdTag) {
        handleOnTagCreatedClick(createdTag);
      }
    });
    noCategoryTagContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        handleOnNoCategoryClick();
      }
    });
    favoritesTagContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        handleOnFavoriteClick();
      }
    });
  }

  public void handleOnTagCreatedClick(UserTag createdTag) {
    // `ArrayAdapter` appends to the list passed to its constructor, so `userTagList` and
    // `getSelectedTags` also see the new tag.
    tagListAdapter.add(createdTag);
    tagListAdapter.notifyDataSetChanged();
    int index = tagListAdapter.getPosition(createdTag);
    tagListView.smoothScrollToPosition(index);
  }

  public void handleOnNoCategoryClick() {
    handleOnTagItemClick(null, NO_CATEGORY_INDEX);
  }

  public void handleOnFavoriteClick() {
    // The favourites tag is looked up by the localized favourites name and created with an empty
    // second argument if it does not exist yet.
    UserTag tag = UserTag.getOrCreateTag(db, getString(R.string.favourites_tag), "");
    handleOnTagItemClick(tag, FAVOURITES_INDEX);
  }

  public void initializeView() {
    // A new adapter is built from a fresh subclass query each time, so `refreshView` also discards
    // the old adapter and its redraw state.
    tagListAdapter = new TagListAdapter(getActivity(), R.layout.tablet_bookmark_tag_row,
        getAllUserDefinedTags());
    tagListView.setAdapter(tagListAdapter);
    // Prepending "" turns the int count into text, so `setText(int)` does not treat the count as a
    // resource id.
    noCategoryNumber.setText("" + getNoCategoryNumber());
    favoritesNumber.setText("" + getFavoritesNumber());
  }

  public void handleOnTagItemClick(UserTag tag, int selectedIndex) {
    // The highlight is updated before the host is told, so the list already shows the new
    // selection when the host reacts.
    notifySelectedRowIndexChanged(selectedIndex);
    selectedListener.notifyTagSelected(tag);
  }

  public void notifySelectedRowIndexChanged(int selectedIndex) {
    selectedRowIndex = selectedIndex;
    if (tagListAdapter != null) {
      // The redraw makes `getView` call `updateSelectedRow` again for each visible row, moving the
      // list highlight.
      tagListAdapter.notifyDataSetChanged();
    }
    if (selectedIndex == NO_CATEGORY_INDEX) {
      // The colour resource is read through `getString`, which gives its text form, and then
      // parsed. The fixed row that is not selected is cleared to transparent.
      noCategoryTagContainer.setBackgroundColor(Color.parseColor(getString(R.color.blue)));
      favoritesTagContainer.setBackgroundColor(Color.TRANSPARENT);
    } else if (selectedIndex == FAVOURITES_INDEX) {
      favoritesTagContainer.setBackgroundColor(Color.parseColor(getString(R.color.blue)));
      noCategoryTagContainer.setBackgroundColor(Color.TRANSPARENT);
    } else {
      favoritesTagContainer.setBackgroundColor(Color.TRANSPARENT);
      noCategoryTagContainer.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public void refreshView() {
    // Rebuilds the adapter and both counts from new subclass queries. The current value of
    // `selectedRowIndex` is kept.
    initializeView();
  }

  /**
   * Non-null only while the contextual action mode is shown. `onDestroyActionMode` resets it, so
   * the next checked box starts a new mode.
   */
  private ActionMode mActionMode;

  protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.tablet_tag_menu, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      mode.setTitle(tagListAdapter.getSelectedTags().size() + " Selected");
      // Returns false because the menu itself is not changed here, only the title.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.menu_tag_delete) {
        showDeleteConfirmDialog();
      }
      // Every item is reported as handled. Only the delete item does anything.
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clears the `isSelected` flags and redraws, so all checkboxes show unchecked once the mode
      // ends.
      tagListAdapter.clearSelectedTag();
      mActionMode = null;
    }
  };

  public void showDeleteConfirmDialog() {
    new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.delete_tag).setMessage(R.string.delete_tag_confirm)
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Finishing the mode after deletion runs `onDestroyActionMode`, which clears
            // selections and the `mActionMode` reference.
            deleteSelectedTag();
            mActionMode.finish();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Cancelling also ends the mode, so the checked tags are unchecked rather than left
            // selected.
            mActionMode.finish();
          }
        }).show();
  }

  public void deleteSelectedTag() {
    // The selected tags are collected into a new list first, so deleting from the database does
    // not disturb the loop.
    List<UserTag> tagList = tagListAdapter.getSelectedTags();
    for (UserTag tag : tagList) {
      tag.deleteUserTag(db);
    }
    // The list is reloaded without the deleted tags. No category is then selected, and the host is
    // notified with a null tag.
    refreshView();
    handleOnTagItemClick(null, NO_CATEGORY_INDEX);
  }

  public void updateSelectedRow(TagListAdapter.ViewHolder holder, int position) {
    // Only a position equal to `selectedRowIndex` is coloured. With -2 or -1 stored, every list
    // row is transparent.
    if (position == selectedRowIndex) {
      holder.tagContainer.setBackgroundColor(Color.parseColor(getString(R.color.blue)));
    } else {
      holder.tagContainer.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public class TagListAdapter extends ArrayAdapter<UserTag> {
    private int resourceId;

    /**
     * The same list given to the `ArrayAdapter` base. `getView` and `getSelectedTags` read it
     * directly.
     */
    private List<UserTag> userTagList;

    public class ViewHolder {
      CheckBox tagCheckBox;

      public TextView number;

      public TextView tagTitle;

      public RelativeLayout tagContainer;
    }

    public void clearSelectedTag() {
      List<UserTag> selectedTags = getSelectedTags();
      for (UserTag tag : selectedTags) {
        tag.isSelected = false;
      }
      notifyDataSetChanged();
    }

    public List<UserTag> getSelectedTags() {
      List<UserTag> selectedTags = new ArrayList<UserTag>();
      for (UserTag tag : userTagList) {
        if (tag.isSelected) {
          selectedTags.add(tag);
        }
      }
      return selectedTags;
    }

    public TagListAdapter(Context context, int textViewResourceId, List<UserTag> objects) {
      super(context, textViewResourceId, objects);
      resourceId = textViewResourceId;
      userTagList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(resourceId, parent, false);
        holder.tagCheckBox = (CheckBox) convertView.findViewById(R.id.tag_item_checkbox);
        holder.tagTitle = (TextView) convertView.findViewById(R.id.tag_title);
        holder.number = (TextView) convertView.findViewById(R.id.tag_number);
        holder.tagContainer = (RelativeLayout) convertView.findViewById(R.id.tag_container);
        // The holder is kept under `R.id.viewHolderId` so it does not collide with the position
        // stored under `R.id.positionId` on the same view.
        convertView.setTag(R.id.viewHolderId, holder);
      } else {
        holder = (ViewHolder) convertView.getTag(R.id.viewHolderId);
      }
      UserTag tag = userTagList.get(position);
      holder.tagTitle.setText(tag.name);
      int number = getTagNumber(tag);
      // A count of zero hides the number instead of showing "0".
      if (number != 0) {
        holder.number.setText("" + number);
        holder.number.setVisibility(View.VISIBLE);
      } else {
        holder.number.setVisibility(View.GONE);
      }
      updateSelectedRow(holder, position);
      convertView.setTag(R.id.positionId, position);
      convertView.setOnClickListener(itemClickListener);
      // The position tag is set before `setChecked`. If the listener left from an earlier binding
      // fires, it then writes the tag's own `isSelected` value back to that same tag.
      holder.tagCheckBox.setTag(position);
      holder.tagCheckBox.setChecked(tag.isSelected);
      holder.tagCheckBox.setOnCheckedChangeListener(checkedChangeListener);
      return convertView;
    }
  }

  protected abstract List<UserTag> getAllUserDefinedTags();

  protected abstract int getNoCategoryNumber();

  protected abstract int getFavoritesNumber();

  protected abstract int getTagNumber(UserTag tag);

  public interface OnTagSelectedListener {
    public void notifyTagSelected(UserTag tag);
  }
}
