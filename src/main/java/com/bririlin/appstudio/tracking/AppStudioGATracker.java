package com.bririlin.appstudio.tracking;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Google analytic tracker
 */
public class AppStudioGATracker {
	
    protected Context context;

    private GoogleAnalyticsTracker mTracker;
    
    /**
     * Read once in the constructor. Later changes to the resource or to the constant are not seen
     * by this instance.
     */
    protected boolean mGAEnabled;
    protected Executor executor;
    
    /**
     * Present a low priority thread factory when we creating a executor for common AsyncTask
     * Executor. It perhaps not suitable for GA tracker request. So we use low prio executor for GA tracker.
     */
    protected ThreadFactory minimalPriorityThreadFactory = new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// Lowest priority, so analytics work yields to UI and content threads.
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	};

    public AppStudioGATracker(Context context){
        this.context = context;
        mGAEnabled = isGAEnabled();
    }
    
    public Executor getExecutor() {
        // Created lazily on first use. With a single thread, queued page-view tasks run one at a
        // time in submission order.
        if (executor == null) {
        	// common thread pool that running in background which not block UI thread
			executor = Executors.newFixedThreadPool(1, minimalPriorityThreadFactory);
		}
		return executor;
	}
    
    @SuppressWarnings("deprecation")
	private void startTracker(){
        
        Resources res = context.getResources();
        // Started only on the first hit, so a disabled or unused tracker never touches the
        // analytics library.
        mTracker = GoogleAnalyticsTracker.getInstance();
        // dispatch interval of 60 seconds
        mTracker.start(res.getString(R.string.UAcode), 60, context);
    }
    
    /**
     * Check GA tracking is enabled or not.
     * It's only enabled when GOOGLE_ANALYTICS_SITE not none, and the UA code is not null and not empty.
     * 
     * @return
     */
    public boolean isGAEnabled() {
    	String uaCode = context.getResources().getString(R.string.UAcode); 
		if(!"none".equals(Constants.GOOGLE_ANALYTICS_SITE) && uaCode != null && uaCode.length() > 0) {
    		// enable GA tracking
    		return true;
    	}
		return false;
    }
    
    /**
     * Monitors the usability for the application
     * 
     * @param str2trace Name of the page to tracking
     */
    public void trackPageView(String str2trace) {
    	// When tracking is disabled, nothing is started or sent.
    	if (mGAEnabled) {
    		if (mTracker == null) {
            	startTracker();   	
    		}
            
            // is null protection is necessary
            if (context != null && mTracker != null) {
            	// A NullPointerException from the custom variable hook or the library is logged
            	// and swallowed, so a tracking call never fails its caller.
            	try {
            	  // set custom variables
            		setPageViewCustomVariables(mTracker);
            	
            	// Sends a "pageview" hit to Google Analytics with the specified page path.
            	mTracker.trackPageView(str2trace);
            	}catch (NullPointerException e){
            		Log.w(AppStudioGATracker.class.getSimpleName()," GA track page view "+e);
            	}
            }
    	}
    }
   
    /**
     * Set page view custom variables. 
     * 
     * Subclass can override this function to add custom variables 
     */
    protected void setPageViewCustomVariables(GoogleAnalyticsTracker tracker) {
    	// do nothing
    }
    
    /**
     * Calls the Google analytics trackEvent() method.
     *
     * @param category indicate a page or publication
     * @param action is the first item of data and would be how the analytics were pulled by context
     * @param label is the second level of detail in the data.
     * @param value is the value of the metric or other parameter to outcome
     */
    public void trackEvent(String category, String action, String label, int value) {
    	if (mGAEnabled) {
    		if (mTracker == null) {
            	startTracker();   	
    		}
            
            // is null protection is necessary
            if (context != null && mTracker != null) {
            	try {
            	  // set custom variables
            		setEventCustomVariables(mTracker);
            	
            	// Sends an "event" hit to Google Analytics with the specified category,
            	// action, label and optional value
            	mTracker.trackEvent(category, action, label, value);
            	}catch (NullPointerException e){
            		Log.w(AppStudioGATracker.class.getSimpleName()," GA track event "+e);
            	}
            }
    	}
    }
    
    /**
     * Set event custom variables
     *
     * Subclass can override this function to add custom variables 
     */
    protected void setEventCustomVariables(GoogleAnalyticsTracker tracker) {
    	// do nothing
    }
    
    public void stop() {
    	// Stops only if an earlier hit already started the tracker.
    	if (mTracker != null) {
    		mTracker.stop();
    	}
    }
    
    // following methods represents all the behaviors i want to track in the application
    /**
     * Track the issues library page in the GA tracker
     */
    public void trackIssuesLibraryPage() {
    	trackPageView("Common/Common/Common/Library");    	
    }  
    
    /**
     * Track the contents page of an issue in the GA tracker
     */
    public void trackContentsPage(String id) {
    	trackPageView(id + "/Common/Common/Contents");    	
    }  
    
    /**
     * Track an article or advert page view in the background.
     * 
     * @param currentIssueId
     * @param currentPage
     * @param pageNumber
     */
    public void trackArticleAndAdvertPage(String currentIssueId, Page currentPage, String pageNumber){
    	// Checked here so no database work is queued when tracking is off. The label lookups run
    	// on the low-priority executor instead of the caller's thread.
    	if (mGAEnabled) {	
    		GAContentsPageViewTrack task = new GAContentsPageViewTrack(
    			currentPage,  currentIssueId, pageNumber);
    		
    		task.executeOnExecutor(getExecutor());
    	}
    }
    
    public void trackHelpPage(){
    	  
    	trackPageView("Common/Common/Common/Help");
    
    }
    /** 
     * Launch event:
     * Category: Launch
     * Action: online/offline
     * Label: the Android OS version the application was started on
     */
    public void trackLaunchEvent() {
        if (mGAEnabled) {
            // Connectivity is sampled once, at the moment the launch event is sent.
            boolean connected = AppStudioCore.getInstance().isConnected();
    		  String onlineOffline = connected?"Online":"Offline";
            String platformVersion = Build.VERSION.RELEASE;
        
    		
    		// Value 0 is used for events that carry no metric. Only the video event sends a real
    		// value, the duration.
    		this.trackEvent("Launch", onlineOffline, platformVersion, 0);
    	}
    }
    
    /** 
     * view issue event:
     * Category: Issue
     * Action: View
     * Label: IssueID
     */
    public void trackViewIssueEvent(String onlineIssueId) {
    	this.trackEvent("Issue", "View", onlineIssueId, 0);
    }
    
    /** 
     * Audio event:
     * Category: Audio
     * Action: Playing
     * Label: IssueID/ArticleID/audio source
     */
    public void trackPlayAudioEvent(Issue currentIssue, String audioSrc) {
    	// Checked before building the label because getStandardLabel queries the database. The
    	// events that take a plain ID rely on the check inside trackEvent instead.
    	if ( mGAEnabled ) {
    		this.trackEvent("Audio", "Playing", getStandardLabel(currentIssue) + "/" + audioSrc, 0);
    	}
    }
    
    /** 
     * Video event:
     * Category: Video
     * Action: PlayDuration
     * Label: IssueID/ArticleID/video source
     * Value: duration
     */
    public void trackPlayVideoEvent(Issue currentIssue, String videoSrc, int duration) {
    	if ( mGAEnabled ) {
    		this.trackEvent("Video", "PlayDuration", getStandardLabel(currentIssue) + "/" + videoSrc, duration);
    	}
    }                                               
      
    /** 
     * Search event:
     * Category: Search
     * Action: Search
     * Label: Search Key word
     *
     */
    public void trackSearchEvent(String keyWords) {
    	this.trackEvent("Search", "Search", keyWords, 0);
    }
    
    /** 
     * Bookmark add event:
     * Category: Bookmark
     * Action: Add
     * Label:  IssueID/ArticleID
     */
    public void trackAddBookmarkEvent(Issue currentIssue) {
    	if ( mGAEnabled ) {
    		this.trackEvent("Bookmark", "Add", getStandardLabel(currentIssue), 0);
    	}
    }
    
    /** 
     * Bookmark add event:
     * Category: Bookmark
     * Action: Add
     * Label:  IssueID/ArticleID
     */
    public void trackAddBookmarkEvent(String pageId) {
    	if ( mGAEnabled ) {
    		this.trackEvent("Bookmark", "Add", getStandardLabel(pageId), 0);
    	}
    }
    
    /** 
     * Email event:
     * Category: Email
     * Action: Interact
     * Label:  IssueID/ArticleID
     */
    public void trackEmailEvent(Issue currentIssue) {
    	if ( mGAEnabled ) {
    		this.trackEvent("Email", 
    				"Interact", 
    				getStandardLabel(currentIssue), 0);
    	}
    }
    
    /** 
     * External Web Link event:
     * Category: ExternalLink
     * Action: Interact
     * Label:  IssueID/ArticleID/url
     */
    public void trackExternalWebLinkEvent(Issue currentIssue, String url) {
    	if ( mGAEnabled ) {
    		this.trackEvent("ExternalLink", "Interact", 
    				getStandardLabel(currentIssue) + "/" + url, 0);
    	}
    }
    
    /** 
     * Manual download start event:
     * Category: Download
     * Action: Manual
     * Label: IssueID
     */
    public void trackManualDownloadStartEvent(String issueId) {
		this.trackEvent("Download", "Manual", issueId, 0);
    }
    
    /** 
     * Auto download start event:
     * Category: Download
     * Action: Automatic
     * Label: IssueID
     */
    public void trackAutoDownloadStartEvent(String issueId) {
		this.trackEvent("Download", "Automatic", issueId, 0);
    }
    
    /** 
     * Download complete event:
     * Category: DownloadComplete
     * Action: DownloadComplete
     * Label: IssueID
     */
    public void trackDownloadCompleteEvent(String issueId) {
		this.trackEvent("DownloadComplete", "DownloadComplete", issueId, 0);
    }
    
    /** 
     * Download failed event:
     * Category: DownloadFailed
     * Action: No internet
     * Label: IssueID
     */
    public void trackDownloadFailedEvent(String issueId) {
		this.trackEvent("DownloadFailed", "No internet", issueId, 0);
    }
    
    /** 
     * email share event:
     * Category: Share
     * Action: Email
     * Label: IssueID/ArticleID
     */
    public void trackShareEvent(Issue currentIssue) {
    	if ( mGAEnabled ) {
    		this.trackEvent("Share", "Email", getStandardLabel(currentIssue),
    				0);
    	}
    }
    
    /** 
     * Start purchase event:
     * Category: StartPurchase
     * Action: StartPurchase
     * Label: IssueID
     */
    public void trackStartPurchaseEvent(String issueId) {
		this.trackEvent("StartPurchase", "StartPurchase", issueId, 0);
    }
    
    /** 
     * Google purchased event:
     * Category: PurchaseComplete
     * Action: GooglePurchased
     * Label: IssueID
     */
    public void trackGooglePurchasedEvent(String issueId) {
		this.trackEvent("PurchaseComplete", "GooglePurchased", issueId, 0);
    }
    
    /** 
     * Google purchase cancelled event:
     * Category: PurchaseComplete
     * Action: GoogleCancelled
     * Label: IssueID
     */
    public void trackGooglePurchaseCancelledEvent(String issueId) {
		this.trackEvent("PurchaseComplete", "GoogleCancelled", issueId, 0);
    }
    
    /** 
     * Subscription purchased event:
     * Category: PurchaseComplete
     * Action: SubscriptionSucceeded
     * Label: IssueID
     */
    public void trackSubscriptionPurchasedEvent(String issueId) {
		this.trackEvent("PurchaseComplete", "SubscriptionSucceeded", issueId, 0);
    }
    
    /** 
     * Subscription purchase failed event:
     * Category: PurchaseComplete
     * Action: SubscriptionFailed
     * Label: IssueID
     */
    public void trackSubscriptionPurchaseFailedEvent(String issueId) {
		this.trackEvent("PurchaseComplete", "SubscriptionFailed", issueId, 0);
    }
    
    /** 
     * Third-Party account login event:
     * Category: ThirdPartySubscription
     * Action: Login
     * Label: null
     */
    public void trackThirdPartyLogin() {
		// Sent with a null label, so the category and action alone identify the login.
		this.trackEvent("ThirdPartySubscription", "Login", null, 0);
    }
    

    /**
     * Returns a label with the format of: IssueId / Article ID
     *
     * @param pageId identifier of the page
     * @return the label
     */
    public String getStandardLabel(String pageId) {
    	// Runs the page and issue queries on the calling thread.
    	AppStudioGAHelper appStudioGAHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
    	// The page must exist, because getIssueIdByPage does not handle a null page. A missing
    	// article ID gives e.g. "I1/null" for issue "I1".
    	Page page = appStudioGAHelper.getPage(pageId);
    	String bookmarkString = appStudioGAHelper.getIssueIdByPage(page)  + "/" 
    	    + appStudioGAHelper.getArticleId(page);
    	    
    	return bookmarkString;
    }

    /**
     * A null issue gives a null label. The issue ID comes from the Issue itself, so an unknown
     * last-viewed page only yields e.g. "I1/null" and never an exception.
     */
    public String getStandardLabel(Issue currentIssue) {
    	String label = null;
    	
    	if (currentIssue != null) {
    		AppStudioGAHelper appStudioGAHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
    		Page page = appStudioGAHelper.getPage(currentIssue.getLastViewedPageId());
    		label = currentIssue.getIdentifier() + "/" + appStudioGAHelper.getArticleId(page);
    	}
    	
    	return label;
    }
    
    /**
     * Builds the article or advert page path off the caller's thread. It keeps the Page reference
     * until the task runs.
     */
    private class GAContentsPageViewTrack extends AsyncTaskCompat<Void, Void, Void> {

		private String currentIssueId;
		private Page currentPage;
		private String pageNumber;
		
		public GAContentsPageViewTrack(Page currentPage, String currentIssueId, String pageNumber) {
			this.currentIssueId = currentIssueId;
			this.currentPage = currentPage;
			this.pageNumber = pageNumber;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
    	String trackStatement = null;
    	AppStudioGAHelper appStudioGAHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
        
        
        
        // Example: issue "I1", type "Article", section "News", article "A7" and page "3" give
        // "I1/Article/News/A7/3". A missing section appears as "na" and a missing type or article
        // as "null".
        trackStatement =  currentIssueId  + "/" 
        + appStudioGAHelper.getContentType(currentPage) + "/"
        + appStudioGAHelper.getPageSection(currentPage)  + "/"
        + appStudioGAHelper.getArticleId(currentPage) + "/"
        + pageNumber;
     
        // Dispatches to a subclass override when one exists, so the hit is sent from the executor
        // thread.
        trackPageView(trackStatement);
        
        return null;
		}
	}
}
