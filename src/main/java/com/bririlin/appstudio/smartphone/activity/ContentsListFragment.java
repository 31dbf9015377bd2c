/*
 * Lists the contents entries of the current issue and reports a tapped entry's page to the host
 * activity's OnPageSelectedListener. refreshView works out which page to mark and fits it to the
 * orientation of the page set now shown. It then builds a ContentsListAdapter over that issue's
 * contents for that orientation and scrolls to the selected row. The adapter reuses
 * SideNavigatorAdapter rows, stretches each row's background image to the row height after layout,
 * and draws its own selected look.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.smartphone.util.OnPageSelectedListener;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.SideNavigatorAdapter;

import java.util.List;

public class ContentsListFragment extends ListFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = ContentsListFragment.class.getSimpleName();
	
	public static final String EXTRA_KEY_PAGE_IDENTIFIER = "com.bririlin.appstudio.smartphone.activity.ContentsListFragment.pageIdentifier";

	private String mCurrentPageIdentifier;
	private ContentsListAdapter mAdapter;
	private OnPageSelectedListener mOnPageSelectedListener;
	
	public static ContentsListFragment newInstance(String curPageIdentifier) {
		ContentsListFragment fragment = new ContentsListFragment();
		
		Bundle args = new Bundle();
		args.putString(EXTRA_KEY_PAGE_IDENTIFIER, curPageIdentifier);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnPageSelectedListener, or this cast throws
		// ClassCastException.
		mOnPageSelectedListener = (OnPageSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.smartphone_contents_list_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String curPageIdentifier = getArguments().getString(EXTRA_KEY_PAGE_IDENTIFIER);
		// Runs here because refreshView needs the list view, which exists once onCreateView has
		// returned.
		refreshView(curPageIdentifier);
	}
	
	public void refreshView(String pageIdentifier){
		Page[] pages = AppStudioCore.getInstance().getCurrentPageSet();

		// A missing page set becomes empty, so the length checks below need no null tests.
		if (pages == null) 
			pages = new Page[0];

		// Without an identifier the first page of the set is used; with an empty set as well,
		// nothing is shown.
		if (pageIdentifier == null && pages.length > 0) {
			pageIdentifier = pages[0].getIdentifier();
		}

		if (pageIdentifier != null) {
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			Page currentPage = Page.pageForIdentifier(db, pageIdentifier);

			if (currentPage != null) {
				boolean pageInPageSet = false;
				for (int i = 0; i < pages.length && !pageInPageSet; i++) {
					pageInPageSet = pages[i]._id.equals(currentPage._id);
				}

				// When the page is not in the shown set, it is swapped for its counterpart in the
				// orientation of pages[0]. If that lookup throws, the original page is kept and
				// the list is built for its orientation.
				if (!pageInPageSet && pages.length > 0) {
					try {
						currentPage = currentPage.getPageForVariation(db, pages[0].getOrientation());
					} catch (Throwable t) {
						Log.w(TAG, "Failed to get page for orientation", t);
					}
				}

				// Checked again because the variation lookup may return null, in which case the
				// list is left as it was.
				if (currentPage != null) {
					List<PageContent> pageContents = PageContent.getPageContentForIssueInOrientation(currentPage.issue, currentPage.getOrientation());
					mAdapter = new ContentsListAdapter(getActivity(), pageContents);
					// setSelectedPage also returns the row index to scroll to.
					int selectedItem = mAdapter.setSelectedPage(currentPage);

					setListAdapter(mAdapter);
					ListView listView = getListView();
					listView.setSelection(selectedItem);
					listView.setOnItemClickListener(this);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOnPageSelectedListener != null) {
			// refreshIfLazy is tried before the identifier is read; a failure is only logged, and
			// the identifier is read anyway.
			Page page = mAdapter.getPageForSelection(position);
			
			try{
				SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
				page.refreshIfLazy(db);
			}catch(Throwable e){
				Log.w(TAG,"Failed to refresh page for contents list.");
			}
			
			// No issue identifier is passed here, unlike in the bookmarks list.
			mOnPageSelectedListener.onPageSelected(null, page.getIdentifier());
		}
	}

	private class ContentsListAdapter extends SideNavigatorAdapter {

		public ContentsListAdapter(Context context, List<PageContent> pageContents) {
			super(context, pageContents);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.smartphone_contents_list_child_row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final View result = super.getView(position, convertView, parent);

			// Try to adjust the background sizing to fit the content view

			ViewTreeObserver vto = result.getViewTreeObserver();

			// One-shot listener: on the first layout pass it unregisters itself, then sets the
			// container_layout image's height to the row's measured height so the background
			// covers the whole row.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver vtoLocal = result.getViewTreeObserver();
					if (vtoLocal.isAlive()) {
						// removeOnGlobalLayoutListener exists from API 16 on; older releases only
						// have removeGlobalOnLayoutListener.
						if (Build.VERSION.SDK_INT >= 16) {
							vtoLocal.removeOnGlobalLayoutListener(this);
						} else {
							vtoLocal.removeGlobalOnLayoutListener(this); 
						} 
					}

					ImageView layout = (ImageView) result.findViewById(R.id.container_layout); 
					ViewGroup.LayoutParams params = layout.getLayoutParams();
					params.height = result.getHeight();
					layout.setLayoutParams(params);
				} 
			});

			return result;
		}

		@Override
		protected void drawSelectedState(View view, SideNavigatorAdapter.ViewHolder viewHolder, boolean selected) {
			ImageView layout = (ImageView) view.findViewById(R.id.container_layout); 
			// The row background and the container image both switch between selected and normal
			// drawables.
			if (selected) {
				view.setBackgroundResource(R.drawable.grey_cell_pressed);
				layout.setImageResource(R.drawable.side_nav_background_selected_drawable);
			} else {
				view.setBackgroundResource(R.drawable.content_list_page_state_list);
				layout.setImageResource(R.drawable.phone_content_list_page_state_list);
			}

			viewHolder.contentTitle.setTextColor(mTextSelectedColor);
			viewHolder.contentSubTitle.setTextColor(mTextSelectedColor);
		}

	}
}
