package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class SideNavigatorAdapter extends BaseAdapter {

   public static final String TAG = SideNavigatorAdapter.class.getSimpleName();

   // The view tag key under which instantiated views store the content index
   // that a view represents.
   protected static final int INDEX_TAG = R.id.home_icon;

   // A map from page id to its position in mContents list.
   protected HashMap<Long, Integer> mContentIndexForPages = new HashMap<Long, Integer>();

   // A map from page id to its absolute position in mPages list.
   protected HashMap<Long, Integer> mPageIndexForPages = new HashMap<Long, Integer>();

   // A map from page id to the Content it belongs to.
   protected HashMap<Long, Content> mContentForPage = new HashMap<Long, Content>();

   // Mapping from content index to the first Page that contains an article
   protected SparseArray<Page> mFirstPageForContentIndex = new SparseArray<Page>();

   protected List<Content> mContents;

   protected List<Page> mPages;

   // Views that have been instantiated by this adapter
   protected WeakHashMap<View, Integer> mChildViews = new WeakHashMap<View, Integer>();

   protected Context mContext;

   protected int mBgColor;

   protected int mBgSelectedColor;

   protected int mTextColor;

   protected int mTextSelectedColor;

   protected int mSelectedIndex = -1;

   protected String mDefaultArticleName;

   public SideNavigatorAdapter(Context context, List<PageContent> pageContents) {
      super();
      mContext = context;

      Resources resources = mContext.getResources();
      mBgColor = resources.getColor(R.color.side_nav_background);
      mBgSelectedColor = resources.getColor(R.color.side_nav_background_selected);
      mTextColor = resources.getColor(R.color.side_nav_text);
      mTextSelectedColor = resources.getColor(R.color.side_nav_text_selected);

      mDefaultArticleName = mContext.getString(R.string.default_article_name);

      // mContents and mPages are effectively the same list but just containing
      // a different kind of object:

      // mContents contains the Content instances to which pages will be mapped
      mContents = new ArrayList<Content>();

      // mPages contains the Page instances mapped to contents. Each Page
      // instance effectively pairs a Content instance with a page identifier.
      mPages = new ArrayList<Page>();

      long currentContentId = -1L;
      Content currentContent = null;
      int contentIndex = -1;

      for (int i = 0; i < pageContents.size(); i++) {
         PageContent pageContent = pageContents.get(i);
         Page page = pageContent.getPage();
         mPages.add(page);

         Content content = pageContent.getContent();

         // Whenever we encounter a new content (not necessarily unique), we add
         // it to the list of contents:
         if (content._id.longValue() != currentContentId) {
            contentIndex++;
            mContents.add(content);
            currentContent = content;
            currentContentId = currentContent._id;
         }

         // We should add the page to the output lists:
         mContentIndexForPages.put(page._id, contentIndex);
         mPageIndexForPages.put(page._id, i);
         mContentForPage.put(page._id, currentContent);

         // Add the first page (or the first listed page) as the default page for the content.
         if (pageContent.pageOfContent == 1 || mFirstPageForContentIndex.get(contentIndex) == null) {
            mFirstPageForContentIndex.put(contentIndex, page);
         }
      }
   }

   @Override
   public int getCount() {
      return mContents.size();
   }

   @Override
   public Object getItem(int position) {
      return mContents.get(position);
   }

   @Override
   public long getItemId(int position) {
      return mContents.get(position)._id;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
         convertView = newView(parent);
      }
      ViewHolder viewHolder = (ViewHolder)convertView.getTag();

      // Tag the view with the position that it was created for. We can update
      // this later (See SideNavigatorAdapter.setSelectedPage()) to indicate which
      // page is selected.
      convertView.setTag(INDEX_TAG, position);

      // The weak reference will keep a reference to the view until it is
      // garbage collected:
      mChildViews.put(convertView, position);

      Content content = mContents.get(position);
      // Since the list view doesn't know when a new content has been pulled onto the device
      // we need to reload it here if its data has changed.
      try {
         SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
         content.refreshIfLazy(db);
      } catch (Throwable t) {
         Log.w(TAG, "Failed to refresh content.", t);
      }

      // 1. Set the contents title
      String title = content.getTitle();
      if (title == null || title.length() == 0) {
         title = mDefaultArticleName;
      }
      viewHolder.contentTitle.setText(title);

      // 2a. The content sub-title is listed as the content's 'abstract'
      String subtitle = content.getArticleAbstract();
      if (subtitle != null && subtitle.length() != 0 && !"null".equals(subtitle)) {
         // 2b. There is a sub-title defined so show the text view.
         viewHolder.contentSubTitle.setVisibility(View.VISIBLE);
         viewHolder.contentSubTitle.setText(subtitle);
      } else {
         // 2c. There is no sub-title so hide the text view.
         viewHolder.contentSubTitle.setVisibility(View.GONE);
      }

      drawSelectedState(convertView, viewHolder, position == mSelectedIndex);

      return convertView;
   }

   protected View newView(ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(mContext);

      View result = inflater.inflate(getLayoutId(), parent, false);

      ViewHolder viewHolder = new ViewHolder();

      viewHolder.contentTitle = (TextView)result.findViewById(R.id.navigation_list_member_title);
      viewHolder.contentSubTitle = (TextView)result.findViewById(R.id.navigation_list_member_subtitle);

      result.setTag(viewHolder);

      return result;
   }

   protected int getLayoutId() {
      return R.layout.tablet_expandable_list_member;
   }

   public Page getPageForPageIndex(int pageIndex) {
      return mPages.get(pageIndex);
   }

   public int getPageIndexForSelection(int position) {
      Page page = mFirstPageForContentIndex.get(position);
      return mPageIndexForPages.get(page._id);
   }

   public Page getPageForSelection(int position) {
      return mFirstPageForContentIndex.get(position);
   }

   public void setSelectedPageIndex(int pageIndex) {
      Page page = mPages.get(pageIndex);
      setSelectedPage(page);
   }

   public int setSelectedPage(Page page) {
      // A page that no listed content holds selects no row
      int index = mContentIndexForPages.containsKey(page._id) ? mContentIndexForPages.get(page._id) : -1;
      setSelectedPage(page, index);
      return index;
   }

   public void setSelectedPage(Page page, int pageIndex) {
      mSelectedIndex = pageIndex;
      Content contentToMatch = mContentForPage.get(page._id);
      int contentIndex = -1;
      for (int i = 0; i < mContents.size() && contentIndex == -1; i++) {
         Content content = mContents.get(i);
         if (contentToMatch != null && content._id.equals(contentToMatch._id)) {
            contentIndex = i;
         }
      }

      Set<View> viewSet = mChildViews.keySet();
      for (View view : viewSet) {
         if (view != null) {
            Integer indexTag = (Integer)view.getTag(INDEX_TAG);
            if (indexTag == null || indexTag.intValue() != contentIndex) {
               drawSelectedState(view, false);
            } else {
               drawSelectedState(view, true);
            }
         }
      }
   }

   protected void drawSelectedState(View view, boolean selected) {
      ViewHolder viewHolder = (ViewHolder)view.getTag();
      drawSelectedState(view, viewHolder, selected);
   }

   protected void drawSelectedState(View view, ViewHolder viewHolder, boolean selected) {
      view.setBackgroundColor(selected ? mBgSelectedColor : mBgColor);
      viewHolder.contentTitle.setTextColor(selected ? mTextSelectedColor : mTextColor);
      viewHolder.contentSubTitle.setTextColor(selected ? mTextSelectedColor : mTextColor);
   }


   public static class ViewHolder {
      public TextView contentTitle;

      public TextView contentSubTitle;
   }
}
