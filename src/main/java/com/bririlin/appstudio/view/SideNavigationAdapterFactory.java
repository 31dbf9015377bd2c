package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SideNavigationAdapterFactory implements SideNavigatorView.AdapterFactory {

   @Override
   public SideNavigatorAdapter getAdapter(Context context, List<Page> pages, Uri[] thumbnailsUris, PageOrientation orientation) {

      SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
      List<PageContent> pageContents = null;

      // Get a list of PageContent instances in the given orientation.
      try {
         // Only the first page is used, to reach its issue. Contents are then loaded for the whole
         // issue in this orientation. An empty pages list skips the lookup and yields an empty
         // adapter.
         if (pages.size() > 0) {
            Page first = pages.get(0);
            // Load this page if it hasn't already been so that we can access the issue.
            first.refreshIfLazy(db);
            Issue issue = first.issue;
            pageContents = PageContent.getPageContentForIssueInOrientation(issue, orientation);
         }
      } catch (Throwable t) {
         Log.w("Failed to populate side bar adapter", t);
      }

      // If we couldn't get any data for this orientation we should return an empty list.
      if (pageContents == null) {
         pageContents = new ArrayList<PageContent>();
      }

      return new SideNavigatorAdapter(context, pageContents);
   }

   /**
    * Keeps the pageContents entries whose page id appears in pages, in pageContents order.
    * Duplicate ids in pages have no effect because of the set.
    */
   private List<PageContent> filteredForPageSet(List<PageContent> pageContents, List<Page> pages) {
      List<PageContent> results = new ArrayList<PageContent>();
      HashSet<Long> pageIds = new HashSet<Long>();

      for (Page page : pages) {
         pageIds.add(page._id);
      }

      for (PageContent pageContent: pageContents) {
         if (pageIds.contains(pageContent.page._id)) {
            results.add(pageContent);
         }
      }

      return results;
   }
}
