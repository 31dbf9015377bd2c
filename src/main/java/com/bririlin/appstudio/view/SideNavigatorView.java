/*
 * Shows a list of article contents as a page scrubber. initializeWithPages builds a
 * SideNavigatorAdapter through the adapter factory and attaches it to the list. The
 * PageViewScrubber calls then translate between the page indexes that callers use and the content
 * rows the list shows. onFinishInflate must run before initializeWithPages or the listener
 * setters, because they use the list it sets up. Page-change and selection calls also need the
 * adapter built by initializeWithPages.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class SideNavigatorView extends RelativeLayout implements PageViewScrubber {

   public interface AdapterFactory {
      SideNavigatorAdapter getAdapter(Context context, List<Page> pages, Uri[] thumbnailsUris, PageOrientation orientation);
   }

   public interface ListViewFactory {
      ListView getListView(Context context);
   }

   private static final String TAG = SideNavigatorView.class.getSimpleName();

   protected final AdapterFactory mAdapterFactory = new SideNavigationAdapterFactory();

   protected ListViewFactory mListViewFactory = new ListViewFactory() {
      @Override
      public ListView getListView(Context context) {
         return new ListView(context);
      }
   };

   protected ListView mList;

   protected SideNavigatorAdapter mAdapter;

   protected PageViewScrubber.OnItemClickListener mPageViewScrubberOnItemClickListener;

   public SideNavigatorView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   protected AdapterFactory getAdapterFactory() {
      return mAdapterFactory;
   }

   protected ListViewFactory getListViewFactory() {
      return mListViewFactory;
   }

   @Override
   protected void onFinishInflate() {

      // The first inflated child serves as the list when the layout supplies one; otherwise the
      // list factory creates a list and adds it.
      mList = (ListView)getChildAt(0);

      if (mList == null) {
         mList = getListViewFactory().getListView(getContext());
         addView(mList);
      }

      mList.setOnItemClickListener(mListViewOnItemClickListener);
   }

   protected AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Rows are contents, so the clicked row position becomes the index of that content's
         // first page before the listener sees it. For example, row 2 whose first page sits at
         // page index 7 is reported as 7.
         if (mPageViewScrubberOnItemClickListener != null) {

            // The adapter to this view references contents not pages although the event is raised
            // from the content. Find the first page of the content clicked.
            int pageIndex = mAdapter.getPageIndexForSelection(position);
            mPageViewScrubberOnItemClickListener.onItemClick(SideNavigatorView.this, view, pageIndex, id);
         }
      }
   };

   @Override
   public void initializeWithPages(List<Page> pages, Uri[] thumbnailUris, PageOrientation orientation) {
      // If the adapter build throws, the error is logged and any earlier adapter stays attached.
      try {
         mAdapter = getAdapterFactory().getAdapter(getContext(), pages, thumbnailUris, orientation);
         mList.setAdapter(mAdapter);
      } catch (Throwable e) {
         Log.e(TAG, "initializeWithPages " + e.getMessage());
      }
   }

   @Override
   public void notifyPageChange(Page newPage) {
      // setSelectedPage returns the content row that holds the new page, and the list scrolls to
      // that row.
      int selected = mAdapter.setSelectedPage(newPage);
      mList.setSelection(selected);
   }

   @Override
   public void setSelection(int pageIndex) {
      // Highlights the content of the page at this index without scrolling the list.
      mAdapter.setSelectedPageIndex(pageIndex);
   }

   @Override
   public Object getItemAtPosition(int position) {
      return mAdapter.getPageForPageIndex(position);
   }

   @Override
   public void setOnItemClickListener(PageViewScrubber.OnItemClickListener onItemClickListener) {
      mPageViewScrubberOnItemClickListener = onItemClickListener;
   }

   @Override
   public void setOnItemSelectedListener(PageViewScrubber.OnItemSelectedListener spinnerListener) {
      mList.setOnItemSelectedListener(spinnerListener);
   }

   @Override
   public ScrubberDelegate createCustomScrubberDelegate() {
      return new ScrubberDelegate();
   }
}
