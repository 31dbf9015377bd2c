/*
 * Shows bookmarks as an expandable list and turns taps into page navigation through the host
 * activity's OnPageSelectedListener. Each refreshView builds a fresh BookmarksListAdapter. Its
 * constructor loads root bookmarks as childless groups and folders as groups whose children are
 * their sub-bookmarks, and it writes the group and child positions of the current page's bookmark
 * into this fragment's fields. Clicks go through handleItemClickAction, which either navigates at
 * once or asks before changing issue, then records the new selection so the rows redraw their
 * highlight. Long presses open PhoneBookmarkActivity with an action code and the item's label.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BookmarkItemInterface;
import com.bririlin.appstudio.activities.BookmarkManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.smartphone.util.OnPageSelectedListener;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BookmarksListFragment extends ExpandableListFragment{
	
	private static final String TAG = "BookmarksListFragment";
	/**
	 * Argument key under which newInstance stores the page whose bookmark is highlighted;
	 * onCreateView reads it back.
	 */
	public static final String EXTRA_KEY_PAGE_IDENTIFIER = "com.bririlin.appstudio.smartphone.activity.BookmarksListFragment.pageIdentifier";

	private String currentPageIdentifier;
	private BookmarksListAdapter adapter;
	/**
	 * Both positions are -1 when nothing is selected. The adapter constructor and
	 * notifyAdapterChanged set them, and the row views compare against them to choose the
	 * highlighted background.
	 */
	private int selectedChildPosition = -1;
	private int selectedGroupPosition = -1;

	private OnPageSelectedListener mOnPageSelectedListener;
	
	public static BookmarksListFragment newInstance( String curPageIdentifier){
		BookmarksListFragment fragment = new BookmarksListFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_KEY_PAGE_IDENTIFIER, curPageIdentifier);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement OnPageSelectedListener, or this cast throws
		// ClassCastException at attach time.
		mOnPageSelectedListener = (OnPageSelectedListener) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read here so the identifier is set before onResume calls refreshView.
		currentPageIdentifier = getArguments().getString(EXTRA_KEY_PAGE_IDENTIFIER);
		return inflater.inflate(R.layout.smartphone_bookmarks_list_fragment, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshView(currentPageIdentifier);
	}
	
	/**
	 * Rebuilds the list for a page. Example: with the page's bookmark at child 3 of group 2, the
	 * child is selected, group 2 is expanded and the list scrolls to 2 + 3 + 1 = 6; a root
	 * bookmark at group 4 gives 4 + -1 + 1 = 4.
	 */
	public void refreshView(String pageIdentifier){
		currentPageIdentifier = pageIdentifier;
		// Reset before the adapter is built, because its constructor only writes these when it
		// finds the current page's bookmark; without the reset, values from an earlier page would
		// survive.
		selectedChildPosition = -1;		
		selectedGroupPosition = -1;
		adapter = new BookmarksListAdapter();
		setListAdapter(adapter);
		// Only a match inside a folder sets the child position, so a root bookmark match skips
		// selecting and expanding.
		if(selectedChildPosition != -1){
			getExpandableListView().setSelectedChild(selectedGroupPosition, selectedChildPosition, true);
			getExpandableListView().expandGroup(selectedGroupPosition);
		}
		
		// Scroll toward the selected entry.
		getExpandableListView().setSelection(selectedGroupPosition + selectedChildPosition + 1);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ExpandableListView listView = getExpandableListView(); 
		// The fragment itself handles child clicks through onChildClick below.
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long arg3) {
				// Only root entries that are BookMarks navigate; folders do not, and the -1 child
				// position marks a group-level selection.
				BookmarkItemInterface bookmarkItem = (BookmarkItemInterface) adapter.getGroup(groupPosition);
				if( bookmarkItem instanceof BookMarks){
					handleItemClickAction( (BookMarks)bookmarkItem, groupPosition, -1);
				}
				// Returning false leaves the click unconsumed, so the list still expands or
				// collapses the group as usual.
				return false;
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The packed id tells child rows from group rows; each branch unpacks its own
				// positions from it.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
				    int childPosition = ExpandableListView.getPackedPositionChild(id);
				    // Get the data
				    BookmarkItemInterface itemInterface = (BookmarkItemInterface) adapter.getChild(groupPosition, childPosition);
				    // Children open PhoneBookmarkActivity with action "2" and the child's label.
				    setItemLongClickAction("2", itemInterface.getLabel()); 
				}
				
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				{
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
				    // Get the data
				    BookmarkItemInterface itemInterface = (BookmarkItemInterface) adapter.getGroup(groupPosition);
				    // Root bookmarks get the same action "2" as children; any other group, such as
				    // a folder, gets "3".
				    if( itemInterface instanceof BookMarks){
				    	setItemLongClickAction("2", itemInterface.getLabel());
					} else {
						setItemLongClickAction("3", itemInterface.getLabel()); 						
					}
				}
			    
				// Returning false does not consume the long click.
				return false;
			}
		});
	}

	/**
	 * Passes the action code and the text to prefill as two string extras for
	 * PhoneBookmarkActivity.
	 */
	public void setItemLongClickAction(String  action,  String editText){
		
		Intent intent = new Intent(getActivity(), PhoneBookmarkActivity.class);
		intent.putExtra( "com.bririlin.appstudio.activities.action.id", action);
		intent.putExtra("com.bririlin.appstudio.activities.action.edit.text", editText);
		startActivity(intent);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		// Assumes every child is a BookMarks; any other BookmarkItemInterface type in a folder
		// would throw ClassCastException here.
		BookMarks bookmarkItem = (BookMarks) adapter.getChild(groupPosition, childPosition);
		handleItemClickAction( bookmarkItem, groupPosition, childPosition);
		return false;
	}

	//View Refresh according to selected.
	public void notifyAdapterChanged(int groupPosition, int childPosition){
		// notify adapter that selection has changed
		selectedChildPosition = childPosition;
		selectedGroupPosition = groupPosition;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Navigates at once when Constants.BOOKMARK_CONFIRM_CHANGE_ISSUE is off or both pages belong
	 * to the same issue; otherwise the user confirms in a dialog first. When the target page's
	 * issue cannot be found (null), the dialog is shown whenever the flag is on.
	 */
	public void handleItemClickAction(BookMarks bookmarkItem, int groupPosition, int childPosition) {
		String pageIdentifier = bookmarkItem.getPageIdentifier();
		String currentIssueIdentifier = getIssueIdByPage(currentPageIdentifier);

		String newIssueIdentifier = getIssueIdByPage( pageIdentifier );
		if( !Constants.BOOKMARK_CONFIRM_CHANGE_ISSUE || (newIssueIdentifier != null && newIssueIdentifier.equals(currentIssueIdentifier)) ) {
			setActivityResult(bookmarkItem);
			// The highlight moves only after the listener has been told, so it follows completed
			// navigations only.
			notifyAdapterChanged(groupPosition, childPosition);
		}else{
			showIssueChangedDialog(bookmarkItem, groupPosition, childPosition );
		}
	}
	
	/**
	 * Looks up the chosen page's issue again and hands both identifiers to the host activity.
	 */
	public void setActivityResult(final BookMarks bookmarkItem) {
		String pageIdentifier = bookmarkItem.getPageIdentifier();
		mOnPageSelectedListener.onPageSelected( getIssueIdByPage(pageIdentifier), pageIdentifier);
	}

	public void showIssueChangedDialog( final BookMarks bookmarkItem, final int groupPosition, final int childPosition ){
		// The negative button has no listener, so declining only dismisses the dialog and leaves
		// the selection unchanged.
		new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.change_issue).setMessage(R.string.change_issue_message)
			.setPositiveButton(R.string.yes_please,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setActivityResult(bookmarkItem);
					notifyAdapterChanged(groupPosition, childPosition);
				}
			}).setNegativeButton(R.string.no_thanks, null).show();
	}

	/**
	 * Returns the identifier of the issue that owns the page, or null when no page matches. A
	 * failed lazy refresh is only logged, and the identifier is still read from the issue object
	 * as it stands.
	 */
	public String getIssueIdByPage(String pageId){
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Page page = Page.pageForIdentifier(db, pageId);
		String identifier = null;
		if( page != null ){ 
			Issue issue = page.getIssue();
			try{
				issue.refreshIfLazy(db);
			}catch(DatabaseException e){
				Log.e(TAG, "fail to get issue by page "+e );
			}
			identifier = issue.getIdentifier();
		}
		return identifier;
	}

	/**
	 * groups lists root bookmarks first, then folders. children holds one entry per group at the
	 * same index: null for a root bookmark, the folder's sub-bookmarks otherwise.
	 */
	private class BookmarksListAdapter extends BaseExpandableListAdapter {

		private List<BookmarkItemInterface> groups =  new ArrayList<BookmarkItemInterface>();
		private List<List<BookmarkItemInterface>> children = new ArrayList<List<BookmarkItemInterface>>();
		/**
		 * Index of the first folder group; getGroupType and getGroupView use it to tell the two
		 * kinds apart.
		 */
		private int rootBookmarkSize = 0;

		public BookmarksListAdapter(){
			try {
				BookmarkManager bookmarkManager = new BookmarkManager();
				// Bookmark for the fragment's current page, if any; it decides the selected
				// positions.
				BookMarks currentBookMarks =   bookmarkManager.getBookmarkByPageIdentifier(currentPageIdentifier);
				List<BookmarkItemInterface> rootBookmark =  bookmarkManager.getRootFolderBookmarks();
				rootBookmarkSize = rootBookmark.size();
				for (BookmarkItemInterface bookmarkItemInterface : rootBookmark) {
					groups.add(bookmarkItemInterface);
					// The null placeholder keeps children aligned with groups; getChildrenCount
					// treats it as zero children.
					children.add(null);
				}
				//Get group position of selected root bookmark
				if( currentBookMarks != null){
					// indexOf uses equals; with no match it stores -1.
					selectedGroupPosition = groups.indexOf( currentBookMarks );
				}
				
				List<BookmarkItemInterface> folderList = bookmarkManager.getBookmarkFolders();
				for (BookmarkItemInterface bookmarkItemInterface : folderList) {
					groups.add(bookmarkItemInterface);
					List<BookmarkItemInterface> subBookmarks = bookmarkItemInterface.getSubBookmarks();
					children.add(subBookmarks);
					
					// A folder match overrides any root match, and a later folder that contains
					// the bookmark overrides an earlier one.
					if( currentBookMarks != null && subBookmarks.contains(currentBookMarks)){
						selectedChildPosition = subBookmarks.indexOf(currentBookMarks);
						selectedGroupPosition = groups.indexOf(bookmarkItemInterface);
					}
				}
			} catch (Exception e ){
				// A failure leaves the adapter with whatever groups were added before it, possibly
				// none, and the selection as last set.
				Log.w(TAG, "Failed to initialize bookmarks adapter.");
			}
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Callers must pass a folder group; root groups hold null here.
			List<BookmarkItemInterface> pageGroup = children.get(groupPosition); 
			return pageGroup.get( childPosition ); 
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions within the group, so they change whenever the lists change.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			// Positions past the end and the null root placeholders both give 0.
			if (groupPosition < children.size()) {
				List<BookmarkItemInterface> pageGroup = children.get(groupPosition); 
				if (pageGroup != null) {
					count = pageGroup.size();
				}
			}
			return count;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			BookmarkItemInterface page = (BookmarkItemInterface) getChild(groupPosition, childPosition);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
				convertView = inflater.inflate(R.layout.smartphone_bookmarks_list_child_row, parent, false);
			} 

			TextView textView = (TextView) convertView.findViewById(R.id.textView);
			textView.setText(page.getLabel());

			RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.container_layout);
			if( layout != null ) {
				// A child is highlighted only when both positions match the fragment's selection.
				if( groupPosition == selectedGroupPosition && childPosition == selectedChildPosition ) {
					convertView.setBackgroundResource(R.drawable.grey_cell_pressed);
					layout.setBackgroundResource(R.drawable.contents_list_item_highlight);
				} else {
					convertView.setBackgroundResource(R.drawable.content_list_page_state_list);
					layout.setBackgroundResource(R.drawable.content_list_page_highlight_state_list);
				}
			}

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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) { 
			BookmarkItemInterface section =  (BookmarkItemInterface) getGroup(groupPosition);
			String title = section.getLabel();

			LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
			if (convertView == null) {
				// Folders use the group row layout; root bookmarks reuse the child row layout.
				// getGroupType keeps the two kinds separate, so a recycled convertView has the
				// matching layout.
				if( groupPosition >= rootBookmarkSize ) {
					convertView = inflater.inflate(R.layout.smartphone_bookmarks_list_row, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.smartphone_bookmarks_list_child_row, parent, false);
				} 
			} 
			TextView textView = (TextView) convertView.findViewById(R.id.textView);
			textView.setText(title);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.group_indicator);
			// Only layouts that contain a group_indicator show the expanded state.
			if( imageView != null ){ 
				if( isExpanded ){
					imageView.setImageResource(R.drawable.expander_close_holo_dark);
				}else{
					imageView.setImageResource(R.drawable.expander_open_holo_dark);
				}
			}
			
			RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.container_layout);
			if( layout != null ) {
				// A group match alone is enough here, so a folder that contains the selected child
				// is highlighted along with that child.
				if(groupPosition == selectedGroupPosition) {
					convertView.setBackgroundResource(R.drawable.grey_cell_pressed);
					layout.setBackgroundResource(R.drawable.contents_list_item_highlight);
				} else {
					convertView.setBackgroundResource(R.drawable.content_list_page_state_list);
					layout.setBackgroundResource(R.drawable.content_list_page_highlight_state_list);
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
			// 0 for root bookmarks and 1 for folders, matching the two layouts chosen in
			// getGroupView.
			return (groupPosition >= rootBookmarkSize)?1:0;
		}
		
		@Override
		public int getGroupTypeCount() {
			return 2;
		}
		
	}
}
