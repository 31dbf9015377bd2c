/*
 * Base for the tablet item fragments, giving each a grid with an empty-state text, a readable
 * database and the host activity as refresh listener. Subclasses provide the adapter and the empty
 * message. showEmptyView toggles the grid and the text, then asks the subclass to set the message.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

public abstract class TabletItemBaseFragment extends AppStudioV4Fragment {
	
	protected GridView mainGridView;
	/**
	 * Fetched when the fragment is constructed, before it is attached.
	 */
	protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
	protected OnRefreshViewListener refreshViewListener;
	protected TextView emptyTextView;
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnRefreshViewListener, or this cast throws
		// ClassCastException at attach time.
		refreshViewListener = (OnRefreshViewListener)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.tablet_item_base_page, container, false);
		mainGridView = (GridView)contentView.findViewById(R.id.item_grid_view);
		emptyTextView = (TextView)contentView.findViewById(R.id.empty_text);
		return contentView;
	}
	
	protected abstract ArrayAdapter getAdapter();
	
	protected abstract void setEmptyTextView(UserTag tag);

    /**
     * Hides the grid only when an adapter exists and has no rows; it never shows the grid again
     * and leaves that to showEmptyView.
     */
    public void refreshView(UserTag tag){
    	if (getAdapter() != null && getAdapter().isEmpty()){
			emptyTextView.setVisibility(View.VISIBLE);
			mainGridView.setVisibility(View.GONE);
		}
    }
	
	public void showEmptyView(boolean isShow, UserTag userTag){
		if (isShow){
			emptyTextView.setVisibility(View.VISIBLE);
			mainGridView.setVisibility(View.GONE);
		}else{
			emptyTextView.setVisibility(View.GONE);
			mainGridView.setVisibility(View.VISIBLE);
		}
		setEmptyTextView(userTag);
	}
	
    /**
     * Implemented by host activities and handed to adapters, so a change to a tag can reload both
     * the tag list and the items.
     */
    public interface OnRefreshViewListener{
		
		public void notifyRefreshView(UserTag userTag);
		
	}
    
    /**
     * Lets a fragment ask its host to put another fragment in its container; TabletNoteActivity
     * treats null as a request for a new notes fragment.
     */
    public interface OnSwitchFragmentListener{

		public void notifySwitchFragment(AppStudioV4Fragment fragment);

	}
}
