/*
 * Base layout for picking tags from a multiple-choice list, with an inline tag-creation view and
 * save and cancel buttons. onFinishInflate binds the child views by id, and initializeView must be
 * called afterwards; it first runs the initializeTagList hook, which has to fill allTagList before
 * the adapter is built on it. A newly created tag is appended, scrolled to and checked. save and
 * initializeTagList are empty hooks here, while cancel reports to closeViewListener, which must be
 * set first. getSelectedItems maps the list's checked positions back to tags.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserTag;

import java.util.ArrayList;
import java.util.List;

public class BookmarkNoteBaseView extends RelativeLayout{
	protected CloseViewListener closeViewListener;

	protected TabletCreateTagView tagCreatedView;
	protected ListView tagListView;
	protected Button saveButton;
	protected Button cancelButton;
	protected TagListAdapter tagListAdapter;
	protected List<UserTag> allTagList;
	
	protected Page currentPage;
	
	
	public BookmarkNoteBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookmarkNoteBaseView(Context context) {
		super(context);
	}

	public BookmarkNoteBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected void onFinishInflate(){  
        super.onFinishInflate();  
        
        // Runs once the children exist, so these lookups succeed; the fields stay null until then.
        tagCreatedView = (TabletCreateTagView)findViewById(R.id.tag_created_view);
        tagListView = (ListView)findViewById(R.id.tag_list_view);
        saveButton = (Button)findViewById(R.id.save_action);
        cancelButton = (Button)findViewById(R.id.cancel_action);
    }
	
	public void initializeView(){
		// Must come first, since the adapter wraps allTagList as this hook leaves it.
		initializeTagList();
		
		tagListAdapter = new TagListAdapter(getContext(), R.layout.tablet_tag_selected_row, allTagList);
    	tagListView.setAdapter(tagListAdapter);
    	tagListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	// Keeps row children from taking focus, so a row click toggles its checked state.
    	tagListView.setItemsCanFocus(false);
    	
    	tagCreatedView.setTagCreatedListener(new TabletCreateTagView.TagCreatedListener(){
			@Override
			public void notifyTagCreated(UserTag newTag) {
				tagListAdapter.add(newTag);
				tagListAdapter.notifyDataSetChanged();
				// getPosition finds the tag by equality; with four tags listed and no equal one,
				// the new tag lands at position 4, which is scrolled to and checked.
				int position = tagListAdapter.getPosition(newTag);
				tagListView.smoothScrollToPosition(position);
				tagListView.setItemChecked(position, true);
			}
		});
    	
    	saveButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View view) {
    			tagCreatedView.ensureSavedTag();
    			save();
    		}
    	});
    	
    	cancelButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View view) {
    			cancel();
    		}
    	});
	}
	
	/**
	 * Empty hook for subclasses to persist the chosen tags.
	 */
	public void save(){}
	
	public void cancel(){
		closeViewListener.notifyViewClose();
	}
	
	public void initializeTagList(){}
	
	public void setCloseViewListener(CloseViewListener listener){
		closeViewListener = listener;
	}
	
	public void setCurrentPage(Page page){
		currentPage = page;
	}
	
	public List<UserTag> getSelectedItems(){
		List<UserTag> list = new ArrayList<UserTag>();
		
		// Positions ever toggled stay in the array with false once unchecked, so each value is
		// tested; checking 0 and 2 and then unchecking 0 gives {0:false, 2:true} and returns only
		// the tag at 2.
		SparseBooleanArray checked = tagListView.getCheckedItemPositions();
        int checkedItemsCount = checked.size();
        for (int loop = 0; loop < checkedItemsCount; loop++) {
            int position = checked.keyAt(loop);
            boolean value = checked.valueAt(loop);
            
            if(value){
            	UserTag item = tagListAdapter.getItem(position);
            	list.add(item);
            }
        }
        return list;
	}
	
	/**
	 * Draws only each tag's name; the checked state comes from the list's multiple-choice mode.
	 */
	public class TagListAdapter extends ArrayAdapter<UserTag> {
		private int resourceId;
        private List<UserTag> tagList;
        
		public TagListAdapter(Context context, int textViewResourceId,
				List<UserTag> objects) {
			super(context, textViewResourceId, objects);
			this.resourceId = textViewResourceId;
			this.tagList = objects;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
        	
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                
                // Passing the parent with false gives the row its layout params without attaching
                // it.
                convertView = inflater.inflate(resourceId, parent, false);
                holder.tagTitle = (TextView)convertView.findViewById(R.id.tag_title);
                
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Reads the same list given to the ArrayAdapter, so tags added through add() show up
            // here.
            UserTag userTag = tagList.get(position);
            // setup the data on your views
            holder.tagTitle.setText(userTag.name);
            
            return convertView;
		}
		
		private class ViewHolder {
            TextView tagTitle;
        }
	}
}
