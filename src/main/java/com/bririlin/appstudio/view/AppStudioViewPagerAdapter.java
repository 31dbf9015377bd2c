package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Custom pager adapter used in AppStudioViewPager. This class listens to page
 * load changes and altering the views as necessary. It relies upon the
 * pager view factory (specialized for either phone or tablet) to create the
 * routed version of the web view. This adapter has to handle all the idiosyncrasies
 * of a reused view pager.
 */
public class AppStudioViewPagerAdapter extends PagerAdapter 
{
	private static final String TAG = AppStudioViewPagerAdapter.class.getSimpleName();
	private static final int UNSET_FEATURE_INDEX = -1;
	
	
	
    private PhoneViewPageFactory mPageViewFactory;
    
    /**
     * Width is a fraction of the pager width. The factory gets the total page count, so the width
     * can depend on position relative to the ends of the issue.
     */
    public float getPageWidth(int position) {
    	return mPageViewFactory.getPageWidth(position, mPages.length);
    }
    
    
    /**
     * Starts at -1, the same value as UNSET_FEATURE_INDEX, until setPrimaryItem first reports a
     * position. While it is -1, setCurrentPage jumps without animation and getCurrentPage returns
     * null.
     */
    private int mIndex = -1;
    private Page[] mPages;
    private long[] mPageIds;
    private HashMap<String, Page> mPageMap;
    private SQLiteDatabase mDb;
    private Issue mIssue;
    
    private AppStudioViewPager mPager;
    /**
     * Set by setCurrentPage, which has already stopped interactive elements, so the onPageSelected
     * that follows skips a second stop. It is cleared on every selection.
     */
    private boolean mJumpingToPage = false;
    
    public AppStudioViewPagerAdapter(AppStudioViewPager pager, Issue issue, SQLiteDatabase db)
    {
    	mDb = db;
        mPager = pager;
        mIssue = issue;

        mPageMap = new HashMap<String, Page>();

        initializePagerListener();
        
        PageOrientation orientation = PageOrientation.getPageOrientation(mPager);
        if (AppStudioCore.getInstance().isSmartPhone()) {
        	mPageViewFactory = new PhoneViewPageFactory(mPager, orientation);
        } else {
        	mPageViewFactory = new TabletViewPageFactory(mPager, orientation);
        }
        
        // On any failure the adapter falls back to empty arrays, so getCount returns 0 and the
        // shared current page set is emptied rather than left stale.
        try {
	        Cursor pages = Page.pagesForIssue(mDb, mIssue, orientation);
	        List<Page> pageList = AppStudioCore.getInstance().filterIssuePages(pages, 0, pages.getCount());
	        
	        // Handle rtl (reverse) languages by reversing order of pages.
	        if ("rtl".equals(mIssue.getDirection())) {
	        	// Reversal happens before the next links are built, so each page's next follows
	        	// display order, not issue order.
	        	Collections.reverse(pageList);
	        }
	        
	        mPages = new Page[pageList.size()];
	        mPageIds = new long[pageList.size()];
	
	        for (int i = 0; i < pageList.size(); ++i) {
	            Page page = pageList.get(i);
	            mPages[i] = page;
	            // mPageIds runs parallel to mPages. setCurrentPage searches it by id to find the
	            // pager position.
	            mPageIds[i] = page.getId();

	            // The last page gets no next link here.
	            if (i < (pageList.size()-1)) {
	                page.setNext(pageList.get(i+1));
	            }
	            // If two pages share an identifier, the later one replaces the earlier in the map.
	            mPageMap.put(page.getIdentifier(), page);
	        }
	        
	        AppStudioCore.getInstance().setCurrentPageSet(mPages);
        } catch (Exception e) {
        	Log.e(TAG, "Failed to get the issue data.", e);
        	
        	mPages = new Page[0];
            mPageIds = new long[0];
            mPageMap = new HashMap<String, Page>();

	        AppStudioCore.getInstance().setCurrentPageSet(mPages);
        }
    }
    
    
    /**
     * Setup the view pager listener.
     */
    private void initializePagerListener() {
    	mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int pageIndex) {
				// A user swipe stops the outgoing page's interactive elements here. A programmatic
				// jump has already done so.
				if(!mJumpingToPage){
					stopInteractiveElements();
				}
				
				mJumpingToPage = false;
				
				// Alert any listeners that we scrolled to page.
				mPager.onPageSelected(mIndex, pageIndex);
			}
        });
    }
    
    
    /**
     * Returns the current page index.
     * @return Current page index.
     */
    public int getCurrentPageIndex() {
    	return mIndex;
    }
    
    
    /**
     * Returns the current page.
     * @return Current page.
     */
    public Page getCurrentPage() {
    	return getPage(mIndex);
    }
    
    
    /**
     * Returns a page in this issue.
     * @param index Index of the page.
     * @return The page object at index, or null if index is invalid.
     */
    public Page getPage(int index) {
    	Page target = null;
        
        if (mPages.length > 0 && index >= 0 && index < mPages.length) {
            target = mPages[index];
        }
        
        return target;
    }
    
    
    /**
     * Sets the current page by the page's identifier.
     * @param identifier
     * @throws Exception
     */
    public void setCurrentPageByIdentifier(String identifier, boolean pushHistory, boolean invokedByHistory) throws Exception {
        Page page = mPageMap.get(identifier);
        
        if (page == null) {
            // A page outside this adapter's set is loaded from the database and resolved to the
            // variation for the pager's current orientation.
            page = Page.pageForIdentifier(mDb, identifier);
            page = page.getPageForVariation(mDb, PageOrientation.getPageOrientation(mPager));
        }
        
        setCurrentPage(page, pushHistory, invokedByHistory);
    }
    
    
    /**
     * Sets the page to the target page. See setCurrentPageByIdentifier for
     * jumping to a page; this assumes the page object is already properly
     * set.
     * @param target Target page to view.
     * @throws Exception
     */
    public void setCurrentPage(Page target, boolean pushHistory, boolean invokedByHistory) throws Exception {
    	if (target == null) {
    		Log.w(TAG, "Cannot set pager to a null page.");
    		return;
    	}
    	
    	// This must be set before setCurrentItem, because that call can trigger onPageSelected.
    	mJumpingToPage = true;
    	
    	stopInteractiveElements();
    	// The page is refreshed before its id is read for the index search below.
    	target.refreshIfLazy(mDb);
        
    	int targetIndex = UNSET_FEATURE_INDEX;
    	
        long targetId = target.getId();
        for (int i = 0; i < mPageIds.length && targetIndex == UNSET_FEATURE_INDEX; i++) {
            if (mPageIds[i] == targetId) {
            	targetIndex = i;
            }
        }
        
        // The request carries the history flags until setPrimaryItem reaches targetIndex. Requests
        // whose index is never reached stay in the list.
        HistoryRequest request = new HistoryRequest();
        request.pageIndex = targetIndex;
        request.pushHistory = pushHistory;
        request.invokedByHistory = invokedByHistory;
        historyRequests.add(request);
        
        // For example, with mIndex 4, a target of 5 gives a difference of 1 and scrolls animated.
        // A target of 7 gives 3 and jumps directly.
        int pageDiff = targetIndex - mIndex;
        // Only animate when the target page is adjacent to the current one.
        if ((mIndex == UNSET_FEATURE_INDEX) || pageDiff > 1|| pageDiff < -1) {
            mPager.setCurrentItem(targetIndex, false);
        } else {
            mPager.setCurrentItem(targetIndex, true);
        }
    }
    
    

    
    
    /**
     * Returns the current web view in the adapter's view.
     * @return Current web view of the view pager, or null if none.
     */
    public AppStudioWebView currentWebView() {
        AppStudioWebView webView = null;
        
        // This stays null until setPrimaryItem first records a position, so no web view is found
        // before then.
        if (mCurrentContainer != null) {
            String identifier = identifierForIndex(mIndex);
            
            if(identifier!=null)
            {
            	// The lookup works because the page view is tagged with its identifier. That same
            	// string is the key object returned by instantiateItem.
            	AppStudioWebViewPage rptWebViewPage = (AppStudioWebViewPage)mCurrentContainer.findViewWithTag(identifier);
            	if (rptWebViewPage != null) {
            		webView = rptWebViewPage.getWebView(); 
            	}
            }
            
            
        }
        
        return webView;
    }
    
    
	private String identifierForIndex(int index) {
		String identifier = null;
        
        if (mPages.length > 0 && index >= 0 && index < mPages.length){
        	Page p = mPages[index];
        	
        	identifier = p.identifier;
        }
        
        return identifier;
	}
    
    
    
    
    public void stopInteractiveElements() {
        AppStudioWebView webpage = currentWebView();
        
        if (webpage != null) {
            webpage.finishInteractiveElements();
        }
    }
    
    
    public void startInteractiveElements() {
        AppStudioWebView webpage = currentWebView();
    	
        if (webpage != null) {
            webpage.scheduleInteractiveElements();
        } else {
            Log.i(TAG, "no current WebView so cannot start interactive elements");
        }

    }
    
   /**
    * If there's a pending jumpToPage request, set this as the target item
    * so that we lower the priority of updating items along the way.
    * @param index
    */
    private int mTargetItem = -1;
    /**
     * Recorded so instantiateItem can stagger loads by distance from this index. setPrimaryItem
     * clears it once any new page is shown.
     */
    public void noteTargetItem(int index) {
        mTargetItem = index;
    }
	
	 @Override
	 public Object instantiateItem(final ViewGroup container, final int position) {
	        Context ctx = container.getContext();
	        
	        final Page page = mPages[position];
	        // With no target every page loads after 1 ms. With target 10, position 7 waits 300 ms
	        // and position 10 itself waits 1 ms.
	        int delay = 1;
	        
	        // Check to see if we're animating to a target page.
	        if (mTargetItem != -1) {
	            // Make the load hierarchical, so that the closer items load sooner.
	            // We also add a tiny delay to avoid flooding the WebView thread with
	            // work before the animation is complete.
	            int distance = Math.abs(mTargetItem - position);
	            if (distance != 0) {
	                delay = distance * 100;
	            }
	        }
	        
	        final int finalDelay = delay;
	        
	        String identifier = identifierForIndex(position);
	        
	        
	        AppStudioWebViewPage webViewPage = mPageViewFactory.instantiateWebViewPage(ctx, container, identifier,
	        		mPager, position, mPages.length);
	        
	        final AppStudioWebView webView = webViewPage.getWebView();
	        // We don't want to load the page preemptively until we know the device
	        // pixel density of the WebView, so wait until this is determined.
	        if (webView.getDevicePixelRatio() == -1.0F) {
	            AppStudioWebView.WebViewScaleListener scaleListener = new AppStudioWebView.WebViewScaleListener() {
					@Override
					public void scaleDetermined(float scale) {
						doLoadPageDelayed(page, webView, finalDelay);
					}
	            };
	            webView.setWebViewScaleListener(scaleListener);
	        } else {
	        	doLoadPageDelayed(page, webView, finalDelay);
	        }
	        
	        // The detector only observes touches. Returning false leaves the event to the web
	        // view, so scrolling and links keep working.
	        final GestureDetector tapGestureDetector = new GestureDetector(container.getContext(), new TapGestureListener());
	        webView.setOnTouchListener(new View.OnTouchListener() {
	        	@Override
	        	public boolean onTouch(View v, MotionEvent event) {
	        		tapGestureDetector.onTouchEvent(event);
	        		
	        		return false;
	        	}
	        });
	        
	        // The identifier string is the page key. isViewFromObject matches it against the view
	        // tag, and destroyItem finds the view by it.
	        return identifier;
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object view) {
	        // This only detaches the view found by the tag. No other cleanup happens here.
	        ViewGroup page = (ViewGroup) container.findViewWithTag(view);
	        
	        ViewGroup parent = (ViewGroup) page.getParent();
	        if (parent != null) {
	            parent.removeView(page);
	        } 
	    }
	    
	    @Override
        public int getCount() {
            return (mPages != null ? mPages.length : 0);
        }
	    
	    @Override
        public boolean isViewFromObject(View view, Object object) {
	        Object viewTag = view.getTag();
	        
	        return (object != null && object.equals(viewTag));
	    }

	    private ViewGroup mCurrentContainer;
	    
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
	        super.setPrimaryItem(container, position, object);
	        
	        if(position>=0 && position<mPages.length)
	        {
	        	 // setPrimaryItem is called on every pager populate, so all the work runs only
	        	 // when the position actually changes.
	        	 if (mIndex != position) {

	 	            // We clear the target item as soon as any page is viewed
	 	            // It isn't a perfect solution (i.e., prefetching a remote adjacent
	 	            // page might beat out a local requested page) but it is a decent
	 	            // compromise for the moment.
	 	            mTargetItem = -1;
	 	            
	 	            mIndex = position;
	 	            
	 	            // Store the current view container, so query methods like
	 	            // currentWebView can work appropriately.
	 	            mCurrentContainer = container;
	 	            
	 	            // These defaults apply to user swipes. A matching queued request overrides
	 	            // them.
	 	            boolean pushHistory = true;
	 	            boolean invokedByHistory = false;
	 	            
	 	            // Check to see if we have programmatically jumped to a page.
	 	            // If we have, then the push history status should be stored
	 	            // with the HistoryRequest.
	 	            HistoryRequest request = null;
	 	            int requestIndex = -1;
	 	            // The first queued request for this index wins, and only that one is removed.
	 	            for (int i = 0; i < historyRequests.size() && request == null; i++) {
	 	            	HistoryRequest req = historyRequests.get(i);
	 	            	if (req.pageIndex == mIndex) {
	 	            		request = req;
	 	            		requestIndex = i;
	 	            	}
	 	            }
	 	            // If a history request was found, then store the push history
	 	            // status and remove the request from the list.
	 	            if (request != null) {
	 	            	historyRequests.remove(requestIndex);
	 	            	
	 	            	invokedByHistory = request.invokedByHistory;
	 	            	pushHistory = request.pushHistory;
	 	            }
	 	           
	 	            
	 	            mPager.finishUpdate(mPages[mIndex], mIndex, invokedByHistory, pushHistory);
	 	            
	 	            startInteractiveElements();
	 	        }
	        }
	        else
	        {
	        	Log.w(TAG, "Attempted to set pager position to " + position + " but the size is " + mPages.length);
	        }
	       

	    }
		
	
	    private List<HistoryRequest> historyRequests = new ArrayList<HistoryRequest>();
	    
	    private static class HistoryRequest {
	    	public int pageIndex;
	    	public boolean pushHistory;
	    	public boolean invokedByHistory;
	    }
	    
	    
	    /**
	     * Helper method for loading page, since the location changes based on
	     * the way that we handle the device pixel ratio.
	     * @param page Page to load.
	     * @param webView WebView for that page.
	     * @param delay Delay until this load happens.
	     */
	    private void doLoadPageDelayed(final Page page, final AppStudioWebView webView, int delay) {
	        // The load runs later on the pager's UI thread. Its exceptions are logged here and
	        // never reach the caller.
	        mPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						webView.loadPage(page, mIssue, mDb);
					} catch (Exception e) {
						Log.w(TAG, "Failed to load a page web view", e);
					}
				}
	        }, delay);
	    }
	    
	    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener  {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// This fires only once a double tap has been ruled out, so it lags the touch
				// slightly.
				mPager.handleSimpleTap();
				return true;
			}
	    }
	 
}
